/*
 * Checks SQL auditing while application.log.sql.audit is on. Ten logins from one address must
 * write exactly twenty audit_log_sql rows tagged with the login URL and that address: each login
 * adds one login-record insert marked login_success and one user update. The health request sent
 * first must leave no row for meta_check_health.
 */
package cn.dralevia.core.listener;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.ApiTestBase;

import org.junit.jupiter.api.Test;

class AuditEventListenerTest extends ApiTestBase {

    @Test
    void sqlAuditRowsWhenAsked() throws Exception {
        String old = setting("application.log.sql.audit", "true");
        try {
            // Only rows with ids above this mark were made by this test.
            long last = jdbc.queryForObject("SELECT coalesce(max(id), 0) FROM audit_log_sql", Long.class);
            Client client = new Client();
            client.send(client.request("/api/health").GET());
            client.ip = "10.5.0.1";
            for (int i = 0; i < 10; i++) {
                client.login("admin", ADMIN_PASSWORD);
            }
            String sql = "SELECT count(*) FROM audit_log_sql WHERE id > " + last + " AND url = 'POST /api/sso/login'"
                    + " AND ip = '10.5.0.1' AND (`sql` LIKE 'INSERT INTO auth_user_login%' AND params LIKE '%login_success%'"
                    + " OR `table` = 'auth_user' AND `sql` LIKE 'UPDATE auth_user %')";
            // Audit rows may appear after the requests return, so this polls up to 50 times at 100
            // ms, about five seconds, for all twenty.
            for (int i = 0; i < 50 && jdbc.queryForObject(sql, Integer.class) < 20; i++) {
                Thread.sleep(100);
            }
            assertThat(jdbc.queryForObject(sql, Integer.class)).isEqualTo(20);
            assertThat(jdbc.queryForObject("SELECT count(*) FROM audit_log_sql WHERE id > " + last
                    + " AND `table` = 'meta_check_health'", Integer.class)).isZero();
        } finally {
            setting("application.log.sql.audit", old);
        }
    }
}
