/*
 * Checks that web request logging into audit_log_web follows the application.log.web setting. With
 * the setting on, a GET is recorded with its path, query string, method, address and signed-in
 * user, and a posted password field is stored masked. After the setting is put back, a request
 * with a fresh marker leaves no row.
 */
package cn.dralevia.core.aspect;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.ApiTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;

class WebLogAspectTest extends ApiTestBase {

    @Test
    void webRequestsAreRecordedWhenAsked() throws Exception {
        Client admin = admin();
        // The value returned here is written back in finally, so later tests see the setting as it
        // was.
        String old = setting("application.log.web", "true");
        try {
            admin.get("/api/runtime/profile?t3b=1");
            // The unique query marker t3b=1 picks out this request's row among rows left by other
            // tests.
            var row = jdbc.queryForMap("SELECT * FROM audit_log_web WHERE params = 't3b=1'");
            assertThat(row).containsEntry("url", "/api/runtime/profile").containsEntry("method", "GET")
                    .containsEntry("ip", "127.0.0.1").containsEntry("user_id",
                    jdbc.queryForObject("SELECT id FROM auth_user WHERE code = 'admin'", Long.class));
            // Only the stored body is checked, so the endpoint's own answer to this short body
            // does not matter.
            admin.post("/api/runtime/change_password", Map.of("oldPassword", "t3b-secret"));
            assertThat(jdbc.queryForObject("SELECT body FROM audit_log_web WHERE url = '/api/runtime/change_password'"
                    + " ORDER BY id DESC LIMIT 1", String.class)).isEqualTo("{\"oldPassword\":\"***\"}");
        } finally {
            setting("application.log.web", old);
        }
        admin.get("/api/runtime/profile?t3b=2");
        assertThat(jdbc.queryForObject("SELECT count(*) FROM audit_log_web WHERE params = 't3b=2'", Integer.class))
                .isZero();
    }
}
