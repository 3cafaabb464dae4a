/*
 * Wraps each request once in a ContentCachingRequestWrapper. Body bytes read downstream are then
 * also kept, and WebLogAspect can log them after the handler has run.
 */
package cn.dralevia.core.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingRequestWrapper;

/**
 * 包装请求，读过的请求体留有副本（至多 1 MB），WebLogAspect 之后可再取出记录。
 */
public class CachingRequestBodyFilter extends OncePerRequestFilter {

    /**
     * This is 1048576 bytes. A larger body still reaches the handler whole, but only its first
     * megabyte is kept for logging.
     */
    private static final int CACHE_LIMIT = 1024 * 1024;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        chain.doFilter(new ContentCachingRequestWrapper(request, CACHE_LIMIT), response);
    }
}
