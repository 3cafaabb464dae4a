/*
 * Wraps each request-mapped method and, when application.log.web is on, times the call and inserts
 * a row into audit_log_web. The row holds the URI, method, client IP, query string, elapsed
 * milliseconds, current user id and the request body with password values masked. The body is
 * taken from the ContentCachingRequestWrapper that CachingRequestBodyFilter installs.
 */
package cn.dralevia.core.aspect;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.data.RuntimeUser;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.service.MetaConfigService;
import cn.dralevia.core.util.HttpUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.WebUtils;

/**
 * 开启 application.log.web 时，把每个 web 请求记入 audit_log_web
 */
@Aspect
@Slf4j
public class WebLogAspect {

    /**
     * 只拦截映射了请求的方法，控制器之间的直接调用（如动作方法）不重复记录
     */
    @Around("execution(@(org.springframework.web.bind.annotation.*Mapping) * *(..))")
    public Object around(ProceedingJoinPoint point) throws Throwable {
        HttpServletRequest request = HttpUtil.getRequest();
        // With no current servlet request, or with logging off, the method simply runs and nothing
        // is recorded.
        if (request == null || !MetaConfigService.getBool("application.log.web", false)) {
            return point.proceed();
        }
        // Recording happens in finally, so failed calls are logged too while their exception still
        // propagates.
        long start = System.currentTimeMillis();
        try {
            return point.proceed();
        } finally {
            record(request, System.currentTimeMillis() - start);
        }
    }

    private void record(HttpServletRequest request, long elapsedTime) {
        Row values = Row.create()
                .set("url", request.getRequestURI())
                .set("method", request.getMethod())
                .set("ip", HttpUtil.getRemoteIpAddress(request))
                .set("params", request.getQueryString())
                .set("elapsed_time", elapsedTime);
        // getNativeRequest unwraps request wrappers to find the cache; without
        // CachingRequestBodyFilter in place, no body column is set.
        ContentCachingRequestWrapper wrapper = WebUtils.getNativeRequest(request, ContentCachingRequestWrapper.class);
        // The cache holds only bytes already read, so a handler that never read the body logs an
        // empty one.
        if (wrapper != null) {
            // 密码不入日志
            String body = new String(wrapper.getContentAsByteArray(), StandardCharsets.UTF_8);
            // Any quoted key ending in password, case-insensitively, has its string value
            // replaced. For example {"oldPassword":"x"} becomes {"oldPassword":"***"}; only quoted
            // string values are replaced.
            values.set("body", body.replaceAll("(\"\\w*(?i:password)\"\\s*:\\s*)\"[^\"]*\"", "$1\"***\""));
        }
        RuntimeUser user = RuntimeUser.getUser();
        if (user != null) {
            values.set("user_id", user.getId());
        }
        try {
            // A failed insert is only logged, so auditing never changes the response or the
            // exception.
            Query.of("audit_log_web").insert(values);
        } catch (Exception e) {
            log.warn("记录 web 日志失败: {}", e.getMessage());
        }
    }
}
