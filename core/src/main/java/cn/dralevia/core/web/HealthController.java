/*
 * Answers health probes with "UP", with no login needed, after inserting the caller's IP as a new
 * row in meta_check_health. Every probe adds one row, and if the insert throws, no "UP" is
 * returned.
 */
package cn.dralevia.core.web;

import cn.dralevia.core.annoation.NoNeedLogin;
import cn.dralevia.core.data.Row;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.util.HttpUtil;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@org.springframework.web.bind.annotation.RestController
@RequestMapping("/api/health")
public class HealthController {

    @GetMapping
    @NoNeedLogin
    public String check() {
        Row values = Row.create().set("ip", HttpUtil.getRemoteIpAddress());
        Query.of("meta_check_health").insert(values);
        return "UP";
    }

}
