/*
 * Checks that a transientPassword field, sent when a user is created or updated through the REST
 * API, is stored in auth_user as a hash with the row's salt and lets the user sign in. After an
 * update, only the new password works.
 */
package cn.dralevia.core.logic;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.ApiTestBase;
import cn.dralevia.core.util.PasswordUtil;

import java.util.Map;

import org.junit.jupiter.api.Test;

class AuthUserLogicTest extends ApiTestBase {

    static final String USER = "/api/rest/cn.dralevia.core.auth.db.AuthUser";

    @Test
    void transientPasswordIsStoredSaltedAndSignsIn() throws Exception {
        String code = "tp" + System.nanoTime() % 100000;
        Client admin = admin();
        // The new id is read from the first record of the answer's data array.
        long id = admin.post(USER, Map.of("data", Map.of("code", code, "name", code, "transientPassword", "Abc!1234")))
                .at("/data/0/id").asLong();
        Map<String, Object> row = jdbc.queryForMap("SELECT password, password_salt FROM auth_user WHERE id = ?", id);
        assertThat(row.get("password")).isEqualTo(PasswordUtil.hashPassword("Abc!1234", (String) row.get("password_salt")));
        assertThat(new Client().login(code, "Abc!1234").path("code").asInt()).isEqualTo(200);

        admin.send("PUT", USER, Map.of("data", Map.of("id", id, "transientPassword", "Xyz!5678")));
        try {
            // The old password is now refused with the wrong-credentials message.
            assertThat(new Client().login(code, "Abc!1234").path("data").asText()).isEqualTo("用户名或密码错误");
            Client client = new Client();
            assertThat(client.login(code, "Xyz!5678").path("code").asInt()).isEqualTo(200);
            // A successful login leaves a token cookie on the client.
            assertThat(client.cookie("token")).isNotBlank();
        } finally {
            // unlock runs whether or not the checks pass, after the deliberately failed login
            // above.
            unlock();
        }
    }
}
