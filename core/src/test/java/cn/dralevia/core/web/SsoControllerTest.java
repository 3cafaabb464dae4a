/*
 * Tests the sign-in endpoints: the captcha image, login with a captcha code, and the failure
 * messages and address lock. withCode posts the admin credentials with a given code and reads
 * data. Client.captcha and Client.ip come from the shared base class. One test lowers the failure
 * settings and restores them in finally, and the tests call unlock() so lock state doesn't reach
 * other tests.
 */
package cn.dralevia.core.web;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.ApiTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SsoControllerTest extends ApiTestBase {

    private String withCode(Client client, String code) throws Exception {
        var body = Map.of("username", "admin", "password", ADMIN_PASSWORD, "code", code);
        // Jackson's asText with a default returns ok when data is missing or null, so ok marks a
        // login that answered no message.
        return client.post("/api/sso/login", body).path("data").asText("ok");
    }

    @Test
    void kaptchaAnswersAGifAndTheCodeCookie() throws Exception {
        Client client = new Client();
        // A raw GET, so the body arrives as bytes and the headers can be read.
        var answer = client.send(client.request("/api/sso/kaptcha").GET());
        assertThat(answer.headers().firstValue("Content-Type")).hasValue("image/gif");
        // The first four bytes must be the GIF signature.
        assertThat(new String(answer.body(), 0, 4)).isEqualTo("GIF8");
        // The captcha cookie must be exactly 64 characters long.
        assertThat(client.cookie("KCODE")).hasSize(64);
    }

    @Test
    void loginSetsTheTokenAndWritesALoginRow() throws Exception {
        String sql = "SELECT count(*) FROM auth_user_login WHERE code = 'admin' AND type = 'login_success'";
        int before = jdbc.queryForObject(sql, Integer.class);
        Client client = new Client();
        // Sets up a known code. Sending AB12 with a trailing space still passes, so the check
        // ignores letter case and surrounding spaces.
        client.captcha("ab12");
        assertThat(withCode(client, "AB12 ")).isEqualTo("ok");
        // The token cookie must equal the login_token stored on the admin row.
        assertThat(client.cookie("token")).isNotBlank().isEqualTo(
                jdbc.queryForObject("SELECT login_token FROM auth_user WHERE code = 'admin'", String.class));
        assertThat(jdbc.queryForObject(sql, Integer.class)).isEqualTo(before + 1);
        // A code works only once; reusing it answers the expired message.
        assertThat(withCode(client, "ab12")).isEqualTo("验证码已过期");
        // Clearing the cache stands in for the code timing out and gives the same message.
        captchaCodes().invalidateAll(); // as a minute later
        assertThat(withCode(client, "ab12")).isEqualTo("验证码已过期");
        unlock();
    }

    @Test
    void failuresAnswerTheirMessagesAndLockTheAddress() throws Exception {
        // setting returns the previous value, which the finally block restores. The test allows
        // four failures and a one-minute lock.
        String times = setting("login.fail.max.times", "4");
        String minutes = setting("login.fail.lock.minutes", "1");
        try {
            Client client = new Client();
            // A fixed client address, so the failure rows and the lock row can be found by ip.
            client.ip = "10.4.0.1";
            // No captcha has been issued yet, so any code answers the expired message.
            assertThat(withCode(client, "abcd")).isEqualTo("验证码已过期");
            assertThat(client.login(" ", "admin").path("data").asText()).isEqualTo("请输入用户名");
            assertThat(client.login("admin", "").path("data").asText()).isEqualTo("请输入密码");
            assertThat(withCode(client, "")).isEqualTo("请输入验证码");
            client.captcha("abcd");
            assertThat(withCode(client, "abce")).isEqualTo("验证码不正确");
            assertThat(client.login("admin", "wrong").path("data").asText()).isEqualTo("用户名或密码错误");
            assertThat(client.login("t3b-nobody", "x").path("data").asText()).isEqualTo("用户名或密码错误");
            // Only the wrong-password and unknown-user attempts write rows for this address, with
            // these remarks.
            assertThat(jdbc.queryForList("SELECT remarks FROM auth_user_login WHERE ip = '10.4.0.1' ORDER BY id",
                    String.class)).containsExactly("用户密码不正确", "用户账号不存在");
            // After the failures above, even the right password answers the lock message, filled
            // in with the configured 4 and 1, and exactly one lock row records them.
            String locked = "您已连续登录失败4次，已锁定IP，请1分钟后重试";
            assertThat(client.login("admin", ADMIN_PASSWORD).path("data").asText()).isEqualTo(locked);
            assertThat(client.login("admin", ADMIN_PASSWORD).path("data").asText()).isEqualTo(locked);
            assertThat(jdbc.queryForObject("SELECT count(*) FROM auth_user_lock WHERE ip = '10.4.0.1' AND times = 4"
                    + " AND minutes = 1", Integer.class)).isEqualTo(1);
            assertThat(new Client().login("admin", ADMIN_PASSWORD).path("code").asInt()).isEqualTo(200);
        } finally {
            setting("login.fail.max.times", times);
            setting("login.fail.lock.minutes", minutes);
            unlock();
        }
    }
}
