/*
 * Decides per request whether any rate-limit rule is exceeded for a source IP. Rules are reloaded
 * from the audit_waf_limit table on every call, while fixed-window counters live in a Guava cache
 * keyed by rule id, IP, window and limit, evicted after an hour without access.
 */
package cn.dralevia.core.waf;

import cn.dralevia.core.db.Query;
import cn.dralevia.core.waf.RateLimitConfig.RateLimitRule;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class RateLimitService {

    private final LoadingCache<String, FixedWindowCounter> fixedWindowCounters;

    public RateLimitService() {
        this.fixedWindowCounters = CacheBuilder.newBuilder()
                .expireAfterAccess(1, TimeUnit.HOURS)
                .build(CacheLoader.from(key -> loadCounter(key)));
    }

    public RateLimitRule allowRequest(String url, String sourceIp) {
        //查询最新规则
        RateLimitConfig config = new RateLimitConfig(Query.of("audit_waf_limit").fetch());
        List<RateLimitRule> rules = config.getRulesForUrl(url);
        RateLimitRule limitRule = null;
        //判断每一条符合的规则是否允许访问
        for (RateLimitRule rule : rules) {
            // Editing a rule's duration or limit changes the key, so a fresh counter starts at
            // zero.
            String counterKey = buildRuleKey(rule, sourceIp);
            try {
                // 使用固定时间窗口算法
                FixedWindowCounter counter = fixedWindowCounters.get(counterKey);
                // Stops at the first refusal and returns that rule; rules checked before it have
                // already counted this request, later ones have not. A null result means every
                // rule allowed it.
                if (!counter.tryAcquire()) {
                    limitRule = rule;
                    break;
                }
            } catch (ExecutionException ignored) {
                // 忽略异常
            }
        }
        return limitRule;
    }

    private String buildRuleKey(RateLimitRule r, String sourceIp) {
        return String.join("_", r.getId().toString(), sourceIp, String.valueOf(r.getDuration()),
                String.valueOf(r.getLimit()));
    }

    private FixedWindowCounter createFixedCounter(String key) {
        String[] parts = key.split("_");
        int windowSec = Integer.parseInt(parts[2]);
        int max = Integer.parseInt(parts[3]);
        return new FixedWindowCounter(max, windowSec);
    }

    private FixedWindowCounter loadCounter(String key) {
        return key != null ? createFixedCounter(key) : null;
    }
}
