package cn.dralevia.core.interceptor;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.exception.WafException;
import cn.dralevia.core.util.HttpUtil;
import cn.dralevia.core.util.SpringUtil;
import cn.dralevia.core.waf.IpChecker;
import cn.dralevia.core.waf.RateLimitConfig;
import cn.dralevia.core.waf.RateLimitService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.servlet.HandlerInterceptor;

/**
* ip 过滤器
*/
@Slf4j
public class WafInterceptor implements HandlerInterceptor {

    /**
     * Status string handed to WafException for every IP-based rejection and for drop bans.
     */
    private final String WAF_ERROR_STATUS = "status_503";

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String remoteIpAddress = HttpUtil.getRemoteIpAddress();
        log.debug("进入到 waf 拦截器 {}", remoteIpAddress);
        if ("127.0.0.1".equals(remoteIpAddress)) {
            return true;
        }
        // 白名单
        List<Row> ipRuleList = Query.of("audit_waf_ip_rule").filter("expire_at is null or expire_at >= ?", new Date()).fetch();
        List<Row> whiteList = ipRuleList.stream().filter(row -> "ip_white".equals(row.getStr("type"))).collect(Collectors.toList());
        // Whitelist rules take precedence. While any exist, blacklist rules are not consulted at
        // all, including the bans that the drop action inserts.
        if (!whiteList.isEmpty()) {
            checkWhiteIp(whiteList, remoteIpAddress);
        } else {
            List<Row> blackList = ipRuleList.stream().filter(row -> "ip_black".equals(row.getStr("type"))).collect(Collectors.toList());
            checkBlackIp(blackList, remoteIpAddress);
        }
        RateLimitService rateLimitService = SpringUtil.getBean(RateLimitService.class);
        String path = request.getRequestURI();
        // A null result means the request is within its limits.
        RateLimitConfig.RateLimitRule rate = rateLimitService.allowRequest(path, remoteIpAddress);
        if (rate != null) {
            log.debug("{} 被限流了 {}秒{}次", remoteIpAddress, rate.getDuration(), rate.getLimit());
            // Any action other than "drop" is passed to the exception unchanged.
            if (!"drop".equals(rate.getAction())){
                throw new WafException(rate.getAction());
            }
            // The ban is stored as a single ipv4 start_ip with no end_ip, so it covers only this
            // address. Its expire_at of now plus 30 minutes lets the expiry filter above drop it
            // automatically.
            Row rule = Row.create().set("type", "ip_black").set("ip_type", "ipv4").set("start_ip", remoteIpAddress);
            rule.set("expire_at", LocalDateTime.now().plusMinutes(30)).set("remarks", "超过流量限制，封锁IP30分钟");
            Query.of("audit_waf_ip_rule").insert(rule);
            throw new WafException(WAF_ERROR_STATUS);
        }
        return true;
    }

    /**
     * 验证IP
     *
     * @param whiteList    白名单 IP 列表
     * @param remoteIpAddr ip
     */
    public void checkWhiteIp(List<Row> whiteList, String remoteIpAddr) {
        // An empty list imposes no restriction here.
        if (whiteList.isEmpty()) return;
        IpChecker checker = getIpChecker(whiteList);
        boolean contains = checker.contains(remoteIpAddr);
        if (!contains) {
            // 白名单不包含拒绝访问
            throw new WafException(WAF_ERROR_STATUS);
        }
    }

    /**
     * 验证IP
     *
     * @param blackList    黑名单 IP 列表
     * @param remoteIpAddr ip
     */
    public void checkBlackIp(List<Row> blackList, String remoteIpAddr) {
        // An empty list blocks nothing.
        if (blackList.isEmpty()) return;
        IpChecker checker = getIpChecker(blackList);
        boolean contains = checker.contains(remoteIpAddr);
        if (contains) {
            // 包函的拒绝访问
            throw new WafException(WAF_ERROR_STATUS);
        }
    }

    private IpChecker getIpChecker(List<Row> ruleList) {
        IpChecker checker = new IpChecker();
        for (Row row : ruleList) {
            if ("ipv4".equals(row.getStr("ip_type"))) {
                String rule = row.getStr("start_ip");
                if (row.notBlank("end_ip")) {
                    rule += "-" + row.getStr("end_ip");
                }
                checker.addRule(rule);
            }
        }
        return checker;
    }
}
