/*
 * Checks that /api/health answers with a body containing UP and that each call adds exactly one
 * row to meta_check_health.
 */
package cn.dralevia.core.web;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.ApiTestBase;

import org.junit.jupiter.api.Test;

class HealthTest extends ApiTestBase {

    @Test
    void healthAnswersUpAndWritesARow() throws Exception {
        Client client = new Client();
        Integer before = jdbc.queryForObject("SELECT count(*) FROM meta_check_health", Integer.class);
        var answer = client.send(client.request("/api/health").GET());
        assertThat(new String(answer.body())).contains("UP");
        assertThat(jdbc.queryForObject("SELECT count(*) FROM meta_check_health", Integer.class)).isEqualTo(before + 1);
    }
}
