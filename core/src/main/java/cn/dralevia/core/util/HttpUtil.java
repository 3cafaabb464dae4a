package cn.dralevia.core.util;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.WebUtils;

public class HttpUtil {

    /**
     * The current request, or null outside a request (a job, an @Async listener, the start up).
     */
    public static HttpServletRequest getRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes servlet) {
            return servlet.getRequest();
        }
        return null;
    }

    /**
     * The current request; throws IllegalArgumentException outside a request.
     */
    public static HttpServletRequest getHttpRequest() {
        HttpServletRequest request = getRequest();
        Assert.notNull(request, "当前线程中没有 HTTP 请求");
        return request;
    }

    /**
     * The current response, or null outside a request.
     */
    public static HttpServletResponse getResponse() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes servlet) {
            return servlet.getResponse();
        }
        return null;
    }

    public static String getRemoteIpAddress() {
        return getRemoteIpAddress(getHttpRequest());
    }

    /**
     * The client address as the servlet container sees it.
     */
    public static String getRemoteIpAddress(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    /**
     * The cookie of the current request with that name, or null.
     */
    public static Cookie getCookie(String name) {
        return WebUtils.getCookie(getHttpRequest(), name);
    }

    /**
     * Adds a cookie with path "/" to the current response.
     */
    public static void addCookie(String name, String value, int maxAgeSeconds, boolean httpOnly) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath("/");
        cookie.setMaxAge(maxAgeSeconds);
        cookie.setHttpOnly(httpOnly);
        getResponse().addCookie(cookie);
    }
}
