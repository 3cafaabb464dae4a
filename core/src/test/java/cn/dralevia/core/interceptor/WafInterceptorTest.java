/*
 * Checks the address filter and rate limits. Rows in audit_waf_ip_rule block single addresses or
 * ranges until they expire, and a white rule refuses addresses outside it. A row in
 * audit_waf_limit caps requests per address on one path. Each request comes from a new client set
 * to a chosen address, and the rows added are deleted in finally.
 */
package cn.dralevia.core.interceptor;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.ApiTestBase;

import org.junit.jupiter.api.Test;

class WafInterceptorTest extends ApiTestBase {

    private String get(String ip, String path) throws Exception {
        Client client = new Client();
        // The chosen address is set on the client before sending; null leaves it unset.
        client.ip = ip;
        return new String(client.send(client.request(path).GET()).body());
    }

    private String health(String ip) throws Exception {
        return get(ip, "/api/health");
    }

    private void rule(String type, String start, String end, int expireDays) {
        // expire_at is now plus expireDays, so a negative count gives a rule that has already
        // expired.
        jdbc.update("INSERT INTO audit_waf_ip_rule (type, ip_type, start_ip, end_ip, expire_at) VALUES (?, 'ipv4', ?, ?,"
                + " now() + INTERVAL ? DAY)", type, start, end, expireDays);
    }

    @Test
    void ipRulesRefuseTheirAddresses() throws Exception {
        try {
            rule("ip_black", "10.8.0.1", null, 1);
            rule("ip_black", "10.8.1.10", "12", 1);
            rule("ip_black", "10.8.2.1", null, -1);
            assertThat(health("10.8.0.1")).isEqualTo("{\"code\":503}");
            assertThat(health("10.8.1.12")).contains("503");
            assertThat(health("10.8.1.13")).isEqualTo("UP");
            assertThat(health("10.8.2.1")).isEqualTo("UP");
            rule("ip_white", "10.8.3.0/24", null, 1);
            assertThat(health("10.8.3.7")).isEqualTo("UP");
            assertThat(health("10.8.4.7")).contains("503");
            assertThat(health(null)).isEqualTo("UP");
        } finally {
            jdbc.update("DELETE FROM audit_waf_ip_rule WHERE start_ip LIKE '10.8.%'");
        }
    }

    @Test
    void limitRowsLimitTheirPathPerAddress() throws Exception {
        // Allows 2 requests per 60 seconds to /api/health for each address and answers the next
        // one with status_403. So the third request from one address gets 403.
        jdbc.update("INSERT INTO audit_waf_limit (type, url, second_req, count_req, count_req_time, count_req_num, action)"
                + " VALUES ('url', '/api/health', 0, 1, 60, 2, 'status_403')");
        try {
            assertThat(health("10.9.0.1")).isEqualTo("UP");
            assertThat(health("10.9.0.1")).isEqualTo("UP");
            assertThat(health("10.9.0.1")).isEqualTo("{\"code\":403}");
            // Counts are kept per address, so another address still passes.
            assertThat(health("10.9.0.2")).isEqualTo("UP");
            // The limit names one path, so the limited address still reaches a different URL.
            assertThat(get("10.9.0.1", "/api/config/app.js")).startsWith("window.app");
            // Changing the action to drop changes the answer for the already limited address to
            // one containing 503.
            jdbc.update("UPDATE audit_waf_limit SET action = 'drop' WHERE url = '/api/health'");
            assertThat(health("10.9.0.1")).contains("503");
            assertThat(health("10.9.0.1")).contains("503");
        } finally {
            jdbc.update("DELETE FROM audit_waf_limit WHERE url = '/api/health'");
            // Also deletes any address rule rows for the 10.9 addresses used here.
            jdbc.update("DELETE FROM audit_waf_ip_rule WHERE start_ip LIKE '10.9.%'");
        }
    }
}
