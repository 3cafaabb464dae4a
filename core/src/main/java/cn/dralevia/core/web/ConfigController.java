/*
 * Reads and writes the key/value rows of meta_config. app() renders the public entries as a
 * JavaScript object assigned to window.app and needs no login. loadData copies each entry's value
 * onto a response attribute named by its key. saveData writes each context entry back to the
 * table, then calls initConfig so later reads see the new values.
 */
package cn.dralevia.core.web;

import cn.dralevia.core.annoation.NoNeedLogin;
import cn.dralevia.core.data.Row;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.rpc.ActionRequest;
import cn.dralevia.core.rpc.ActionResponse;
import cn.dralevia.core.service.MetaConfigService;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Objects;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.JavaScriptUtils;

@org.springframework.web.bind.annotation.RestController
@RequestMapping("/api/config")
public class ConfigController {

    @Resource
    private MetaConfigService metaConfigService;


    @NoNeedLogin
    @GetMapping(value = "app.js", produces = "application/javascript")
    @ResponseBody
    public String app() {
        List<Row> configList = metaConfigService.findList("is_public = true");
        StringBuilder js = new StringBuilder("window.app = {\r\n");
        for (Row config : configList) {
            Object value = config.getObj("value");
            // For example, key title with value Demo gives 'title' : 'Demo', and a Boolean true
            // gives 'debug' : true, unquoted. A null value becomes the quoted text 'null'. Every
            // entry, including the last, ends with a comma.
            js.append(String.format("'%s' : %s,\r\n", JavaScriptUtils.javaScriptEscape(config.getStr("key")),
                    value instanceof Boolean ? value : "'" + JavaScriptUtils.javaScriptEscape(String.valueOf(value)) + "'"));
        }
        js.append("}");
        return js.toString();
    }

    public void loadData(ActionRequest request, ActionResponse response) {

        List<Row> configList = metaConfigService.findList();

        for (Row row : configList) {
            Object value = row.getObj("value");
            response.setAttr(row.getStr("key"), "value", value);
        }
    }

    public void saveData(ActionRequest request, ActionResponse response) {
        request.getContext().asRow().forEach((key, value) -> {

            // One UPDATE runs per context key. A key with no matching row changes nothing, and a
            // null value is stored as an empty string.
            Query.of("meta_config").execute("UPDATE meta_config SET `value` = ? where `key` = ?", Objects.toString(value, ""), key);
        });

        // This reload runs only after all updates, so the cached configuration is refreshed once
        // per save.
        metaConfigService.initConfig();

        response.setInfo("保存成功");
    }

}
