/*
 * Turns rate-limit rows into rules and selects those that apply to a request path. Each row yields
 * up to two rules sharing its id, a one-second rule and a rule over its own window length, both
 * carrying the row's action. Rows of type "all" become rules under the pattern GLOBAL; the rest
 * use their url as an Ant-style pattern matched by getRulesForUrl.
 */
package cn.dralevia.core.waf;

import cn.dralevia.core.data.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.Setter;

import org.springframework.util.AntPathMatcher;

/**
 * 速率限制配置管理
 * 主要负责加载和管理系统中所有限流相关的配置规则
 */
public class RateLimitConfig {
    // 存储所有限流规则的列表，使用线程安全的集合
    private final List<RateLimitRule> rules = new CopyOnWriteArrayList<>();

    // Spring提供的路径匹配器，用于URL模式匹配
    private final AntPathMatcher antPathMatcher = new AntPathMatcher();

    public RateLimitConfig(List<Row> rows) {
        for (Row row : rows) {
            //只有一个全局规则的取“GLOBAL”作为ruleId
            String ruleId = "all".equals(row.getStr("type")) ? "GLOBAL" : row.getStr("url");
            //单次时间请求
            if (row.getBool("second_req")) {
                // The per-second rule has duration 1 and limit second_req_num.
                rules.add(new RateLimitRule(
                        row.getId(),
                        ruleId,
                        1,
                        row.getInt("second_req_num"),
                        "fixed",
                        row.getStr("action")
                ));
            }
            //时间段内请求
            if (row.getBool("count_req")) {
                // count_req_time becomes the duration, which the counter built from this rule
                // treats as seconds.
                rules.add(new RateLimitRule(
                        row.getId(),
                        ruleId,
                        row.getInt("count_req_time"),
                        row.getInt("count_req_num"),
                        "fixed",
                        row.getStr("action")
                ));
            }
        }
    }

    /**
     * 获取适用于特定请求URL的限流规则
     */
    public List<RateLimitRule> getRulesForUrl(String requestUrl) {
        List<RateLimitRule> matchedRules = new ArrayList<>();

        // 1. 首先添加全局规则（优先级最高）
        rules.stream().filter(rule -> "GLOBAL".equals(rule.getUrlPattern())).forEach(matchedRules::add);

        // 2. 再添加URL模式匹配的规则，模式越长越靠前
        rules.stream().filter(rule -> !"GLOBAL".equals(rule.getUrlPattern()))
                .filter(rule -> antPathMatcher.match(rule.getUrlPattern(), requestUrl))
                .sorted((a, b) -> Integer.compare(b.getUrlPattern().length(), a.getUrlPattern().length()))
                .forEach(matchedRules::add);

        // Global rules always come first; a path no pattern matches still gets them, and with
        // neither the list is empty.
        return matchedRules;
    }

    /**
     * 限流规则内部类
     */
    @Getter
    @Setter
    public class RateLimitRule {
        //规则ID
        private Long id;
        //规则对应的url连接
        private String urlPattern;
        //限流时间窗口 -- 体现 X 秒内
        private int duration;
        //时间窗口内最大请求数 -- 体现 默认 Y 次
        private int limit;
        //限流类型
        private String type;
        //处理类型
        private String action;

        /**
         * RateLimitRule is a non-static inner class, so each rule holds a reference to the
         * RateLimitConfig that built it; every constructor call in this class sets type to
         * "fixed".
         */
        public RateLimitRule(Long id, String urlPattern, int duration, int limit, String type, String action) {
            this.id = id;
            this.urlPattern = urlPattern;
            this.duration = duration;
            this.limit = limit;
            this.type = type;
            this.action = action;
        }
    }

}
