package cn.dralevia.core.listener.event;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * 审计事件：一条已执行的 SQL，带位置参数 (params) 或名称参数 (values)
 */
@Getter
public class AuditEvent extends ApplicationEvent {

    /**
     * The request the statement ran in, or null outside a request: a copy of its method, URI, address and attributes,
     * since the @Async listener reads it after the container may have recycled the request. The params and values
     * are copies too (Query puts the new id into its values after publishing).
     */
    private final HttpServletRequest request;
    private final String table;
    private final String sql;
    private final long elapsedTime;
    private final List<Object> params;
    private final Map<String, Object> values;

    public AuditEvent(Object source, HttpServletRequest request, String table, String sql, long elapsedTime, List<Object> params) {
        this(source, request, table, sql, elapsedTime, params, null);
    }

    public AuditEvent(Object source, HttpServletRequest request, String table, String sql, long elapsedTime, Map<String, Object> values) {
        this(source, request, table, sql, elapsedTime, null, values);
    }

    private AuditEvent(Object source, HttpServletRequest request, String table, String sql, long elapsedTime, List<Object> params, Map<String, Object> values) {
        super(source);
        this.request = request == null ? null : new RequestCopy(request);
        this.table = table;
        this.sql = sql;
        this.elapsedTime = elapsedTime;
        this.params = params == null ? null : new ArrayList<>(params);
        this.values = values == null ? null : new LinkedHashMap<>(values);
    }

    private static class RequestCopy extends HttpServletRequestWrapper {

        private final String method;
        private final String uri;
        private final String remoteAddr;
        private final Map<String, Object> attributes = new HashMap<>();

        RequestCopy(HttpServletRequest request) {
            super(request);
            method = request.getMethod();
            uri = request.getRequestURI();
            remoteAddr = request.getRemoteAddr();
            Collections.list(request.getAttributeNames()).forEach(name -> attributes.put(name, request.getAttribute(name)));
        }

        @Override
        public String getMethod() {
            return method;
        }

        @Override
        public String getRequestURI() {
            return uri;
        }

        @Override
        public String getRemoteAddr() {
            return remoteAddr;
        }

        @Override
        public Object getAttribute(String name) {
            return attributes.get(name);
        }
    }
}
