/*
 * Checks that /api/config/app.js is served as JavaScript that assigns window.app and lists public
 * settings. A single quote in a value comes out escaped with a backslash, and a non-public setting
 * key does not appear.
 */
package cn.dralevia.core.web;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.ApiTestBase;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ConfigControllerTest extends ApiTestBase {

    @Test
    void appJsListsThePublicSettingsOnly() throws Exception {
        // The doubled quote in the SQL literal stores the value it's, whose quote must come out
        // escaped in the script.
        jdbc.update("INSERT INTO meta_config (`key`, `value`, is_public) VALUES ('t3b.quote', 'it''s', 1)");
        try {
            Client client = new Client();
            var answer = client.send(client.request("/api/config/app.js").GET());
            assertThat(answer.headers().firstValue("Content-Type").orElse("")).startsWith("application/javascript");
            assertThat(new String(answer.body(), StandardCharsets.UTF_8)).startsWith("window.app = {")
                    .contains("'application.title' : '低代码平台'", "'t3b.quote' : 'it\\'s'")
                    .doesNotContain("login.fail.max.times");
        } finally {
            // The inserted setting is removed even when a check fails.
            jdbc.update("DELETE FROM meta_config WHERE `key` = 't3b.quote'");
        }
    }
}
