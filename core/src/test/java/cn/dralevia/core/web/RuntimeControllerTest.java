/*
 * Checks the runtime endpoints for a signed-in user: the profile, the message list and password
 * change. The token is read from the cookie or from a token query parameter; with neither, or with
 * an unknown token, the reply code is 401. The password test creates a user that is forced to
 * change its password, runs each failing input and then the success case, and finally proves that
 * only the new password signs in.
 */
package cn.dralevia.core.web;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.ApiTestBase;
import cn.dralevia.core.util.PasswordUtil;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RuntimeControllerTest extends ApiTestBase {

    @Test
    void profileAndMessagesNeedTheToken() throws Exception {
        Client admin = admin();
        var profile = admin.get("/api/runtime/profile").path("data");
        var row = jdbc.queryForMap("SELECT id, name FROM auth_user WHERE code = 'admin'");
        // userId and nickname come from the admin row's id and name.
        assertThat(profile.path("userId").asLong()).isEqualTo(row.get("id"));
        assertThat(profile.path("nickname").asText()).isEqualTo(row.get("name"));
        assertThat(admin.get("/api/runtime/message/all").path("data").path("todo").isArray()).isTrue();
        Client anonymous = new Client();
        assertThat(anonymous.get("/api/runtime/message/all").path("code").asInt()).isEqualTo(401);
        assertThat(anonymous.get("/api/runtime/profile?token=nope").path("code").asInt()).isEqualTo(401);
        assertThat(anonymous.get("/api/runtime/profile?token=" + admin.cookie("token")).at("/data/userId").asLong())
                .isEqualTo(row.get("id"));
    }

    @Test
    void changePasswordChecksAndTheNewPasswordSignsIn() throws Exception {
        // The old password is hashed with a fresh salt through the same PasswordUtil the server
        // checks against.
        String salt = PasswordUtil.generateSalt();
        // force_password_change is set, so the profile reports true until a change succeeds;
        // blocked is 0 so the login works.
        jdbc.update("INSERT INTO auth_user (code, name, password, password_salt, force_password_change, blocked)"
                + " VALUES ('t3b-pw', 'T3b', ?, ?, 1, 0)", PasswordUtil.hashPassword("Old-pass1", salt), salt);
        try {
            Client client = new Client();
            assertThat(client.login("t3b-pw", "Old-pass1").path("code").asInt()).isEqualTo(200);
            assertThat(client.get("/api/runtime/profile").at("/data/force_password_change").asBoolean()).isTrue();
            // Each case reads old|new|confirm|expected. The cases run in order and only the last
            // one succeeds, so every earlier case meets the old password still in place.
            for (String check : List.of("|New-pass2|New-pass2|请输入旧密码", "Old-pass1||New-pass2|请输入新密码",
                    "Old-pass1|New-pass2||请输入确认密码", "Old-pass1|New-pass2|New-pass3|新密码和确认密码不一致",
                    "Old-pass1|newpass22|newpass22|" + PasswordUtil.PASSWORD_ERROR_MESSAGE,
                    "Old-pass9|New-pass2|New-pass2|旧密码不正确", "Old-pass1|New-pass2|New-pass2|")) {
                // The limit of -1 keeps trailing empty fields, so the last case expects an empty
                // data value.
                String[] p = check.split("\\|", -1);
                var body = Map.of("oldPassword", p[0], "newPassword", p[1], "chkPassword", p[2]);
                assertThat(client.post("/api/runtime/change_password", body).path("data").asText()).isEqualTo(p[3]);
            }
            assertThat(client.get("/api/runtime/profile").at("/data/force_password_change").asBoolean()).isFalse();
            // After the change, the old password no longer signs in.
            assertThat(new Client().login("t3b-pw", "Old-pass1").path("data").asText()).isEqualTo("用户名或密码错误");
            Client next = new Client();
            assertThat(next.login("t3b-pw", "New-pass2").path("code").asInt()).isEqualTo(200);
            assertThat(next.get("/api/runtime/profile").at("/data/nickname").asText()).isEqualTo("T3b");
        } finally {
            // Removes the user and calls the base class's unlock() whether or not the assertions
            // passed.
            jdbc.update("DELETE FROM auth_user WHERE code = 't3b-pw'");
            unlock();
        }
    }
}
