/*
 * Reacts to each AuditEvent with two independent, configuration-controlled outputs. When
 * application.log.sql is on (the default), it prints a boxed block with the SQL, its parameters
 * and elapsed time to standard output. When application.log.sql.audit is on, it inserts a row into
 * audit_log_sql with the request URL, IP, user, table, SQL, parameters and time. getParamText
 * formats parameters for the console, getParamTextLog formats them for the stored row, and
 * isAuditTable decides which tables are recorded.
 */
package cn.dralevia.core.listener;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.data.RuntimeUser;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.listener.event.AuditEvent;
import cn.dralevia.core.meta.table.MetaTable;
import cn.dralevia.core.meta.table.TableStore;
import cn.dralevia.core.service.MetaConfigService;
import cn.dralevia.core.util.HttpUtil;
import cn.dralevia.core.util.StrUtil;

import jakarta.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

/**
* 审计事件
*/
@Slf4j
public class AuditEventListener {

    /**
     * Because this may run on another thread, request details come from the request carried by the
     * event rather than from the current thread.
     */
    @Async()
    @EventListener()
    public void handlerAuditEvent(AuditEvent event) {
        if (MetaConfigService.getBool("application.log.sql",true)) {
            String sqlInfo = "\n+========================================= SQL Start ==========================================\n" +
                "| Execute SQL        : " + event.getSql() + "\n" + getParamText(event) +
                "| Execute Time       : " + event.getElapsedTime() + "ms\n" +
                "+========================================== SQL End  ==========================================\n";
            System.out.println(sqlInfo);
        }
        // 是否开启表数据审计
        if (MetaConfigService.getBool("application.log.sql.audit",false)) {
            // Events with a blank table are recorded too. isAuditTable also returns true for blank
            // names, so both checks agree.
            if (StrUtil.isBlank(event.getTable()) || isAuditTable(event.getTable())){
                Row values = Row.create();
                HttpServletRequest request = event.getRequest();
                // Events raised outside an HTTP request carry no request, and their rows are saved
                // without url, ip or user.
                if (request != null){
                    // 请求的方法
                    values.set("url", request.getMethod() + " " + request.getRequestURI());
                    // 请求的 IP
                    values.set("ip", HttpUtil.getRemoteIpAddress(request));
                    // 如果有用户
                    RuntimeUser user = (RuntimeUser)request.getAttribute(RuntimeUser.KEY);
                    // The user name is recorded only if something stored a RuntimeUser on the
                    // request under RuntimeUser.KEY.
                    if (user != null) values.set("user", user.getName());
                }
                values.set("table", event.getTable());
                values.set("sql", event.getSql());
                values.set("params", getParamTextLog(event));
                values.set("elapsed_time", event.getElapsedTime());
                Query.of("audit_log_sql").insert(values);
            }
        }

    }

    /**
     * Builds the console parameter lines. The values are printed whole when non-empty, and the
     * params are joined with commas with nulls skipped. Both lines appear when both are present.
     * Example: params [1, null, "a"] print as "1,a".
     */
    public String getParamText(AuditEvent auditEvent) {
        String paramText = "";
        if (auditEvent.getValues() != null && !auditEvent.getValues().isEmpty()) {
            paramText += "| Execute Param      : " + auditEvent.getValues() + "\n";
        }
        if (auditEvent.getParams() != null && !auditEvent.getParams().isEmpty()) {
            StringBuilder params = new StringBuilder();
            int i = 0;
            for (Object param : auditEvent.getParams()) {
                if (param != null) {
                    // i counts only appended non-null params, so no leading comma appears when the
                    // first entries are null.
                    if (i > 0) {
                        params.append(",");
                    }
                    params.append(param);
                    i++;
                }
            }
            paramText += "| Execute Param      : " + params + "\n";
        }
        return paramText;
    }

    /**
     * Builds the stored parameter text. The values' string form is appended whenever they are
     * non-null, even if empty, and the params follow on a new line only if text already precedes
     * them. Example: values null with params [5, 6] gives "5,6"; with values present the result is
     * the values' string form, a newline, then "5,6".
     */
    public String getParamTextLog(AuditEvent auditEvent) {
        String paramText = "";
        if (auditEvent.getValues() != null) {
            paramText += auditEvent.getValues();
        }
        if (auditEvent.getParams() != null && !auditEvent.getParams().isEmpty()) {
            StringBuilder params = new StringBuilder();
            int i = 0;
            for (Object param : auditEvent.getParams()) {
                if (param != null) {
                    if (i > 0) {
                        params.append(",");
                    }
                    params.append(param);
                    i++;
                }
            }
            paramText += (StrUtil.notBlank(paramText) ? "\n" : "") + params;
        }
        return paramText;
    }

    /**
     * 判断表是否需要启用数据审计 (系统 audit_log_sql / audit_log_web 除外)
     * @param table 表名
     * @return 是否审计
     */
    public boolean isAuditTable(String table){
        // A blank name is audited.
        if(StrUtil.isBlank(table)) return true;
        // The two audit tables are excluded, so the rows written by this listener are not audited
        // in turn.
        if("audit_log_sql".equals(table) || "audit_log_web".equals(table)) {
            return false;
        } else {
            MetaTable mt = TableStore.getTable(table);
            if (mt != null){
                // Auditing is switched off only by an explicit false flag. A null flag, or a table
                // unknown to TableStore, stays audited.
                if (mt.getAudit() != null && !mt.getAudit()){
                    return false;
                }
            }
            return true;
        }
    }

}
