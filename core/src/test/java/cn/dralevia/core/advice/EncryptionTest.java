/*
 * Checks, against the running app, that switching the setting on makes response bodies hex SM4
 * text and makes encrypted request bodies accepted.
 */
package cn.dralevia.core.advice;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.ApiTestBase;
import cn.dralevia.core.util.SmUtil;

import java.util.Map;

import org.junit.jupiter.api.Test;

class EncryptionTest extends ApiTestBase {

    @Test
    void bodiesAreEncryptedBothWaysWhenAsked() throws Exception {
        Client admin = admin();
        // The old value is restored in finally, so a failed assertion cannot leave encryption on
        // for later tests.
        String old = setting("application.data.encrypt", "true");
        try {
            String data = admin.get("/api/runtime/profile").path("data").asText();
            assertThat(data).matches("[0-9a-f]+");
            assertThat(mapper.readTree(SmUtil.decrypt(data)).path("nickname").asText()).isNotBlank();
            // An encrypted request puts the SM4 hex text under "data".
            var body = Map.of("data", SmUtil.encrypt("{\"oldPassword\":\"admin\"}"));
            var answer = admin.post("/api/runtime/change_password", body).path("data").asText();
            assertThat(SmUtil.decrypt(answer)).isEqualTo("\"请输入新密码\"");
        } finally {
            setting("application.data.encrypt", old);
        }
        // After the restore, the same call answers plain JSON again.
        assertThat(admin.get("/api/runtime/profile").at("/data/nickname").asText()).isNotBlank();
    }
}
