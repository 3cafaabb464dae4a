/*
 * Checks the POST token check while application.data.csrf is on. A post needs the XSRF-TOKEN
 * cookie value from the latest answer in its header, a changed token is refused with 401, and one
 * token serves one post only. It also checks that a cross-origin preflight gets an allowed origin
 * but no credentials header.
 */
package cn.dralevia.core.interceptor;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.ApiTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpRequest;

import org.junit.jupiter.api.Test;

class CsrfInterceptorTest extends ApiTestBase {

    private JsonNode post(Client client, String token) throws Exception {
        // Posts an empty JSON body to the password change endpoint. Its validation message shows
        // the post got past the token check, while a 401 code shows it did not.
        var request = client.request("/api/runtime/change_password").header("Content-Type", "application/json");
        // The header is added only when a token is given, so a null token tests a post without
        // one.
        if (token != null) {
            request.header("X-XSRF-TOKEN", token);
        }
        return mapper.readTree(client.send(request.POST(HttpRequest.BodyPublishers.ofString("{}"))).body());
    }

    @Test
    void postsNeedTheTokenOfTheLastAnswer() throws Exception {
        Client admin = admin();
        String old = setting("application.data.csrf", "true");
        try {
            assertThat(post(admin, null).path("code").asInt()).isEqualTo(401);
            admin.get("/api/runtime/profile");
            String token = admin.cookie("XSRF-TOKEN");
            // A token with one extra leading character must fail.
            assertThat(post(admin, "x" + token).path("code").asInt()).isEqualTo(401);
            // A token is fetched again before the valid post, since the check wants the token of
            // the latest answer.
            admin.get("/api/runtime/profile");
            token = admin.cookie("XSRF-TOKEN");
            assertThat(post(admin, token).path("data").asText()).isEqualTo("请输入旧密码");
            // Sending the same token a second time fails, so each token is good for one post.
            assertThat(post(admin, token).path("code").asInt()).isEqualTo(401);
        } finally {
            setting("application.data.csrf", old);
        }
        // With the setting put back, the same tokenless post reaches the endpoint again.
        assertThat(post(admin, null).path("data").asText()).isEqualTo("请输入旧密码");
    }

    @Test
    void crossOriginAnswersCarryNoCredentials() throws Exception {
        Client client = new Client();
        // A preflight OPTIONS from another origin, asking to send a POST.
        var answer = client.send(client.request("/api/runtime/profile").header("Origin", "http://other.example")
                .header("Access-Control-Request-Method", "POST").method("OPTIONS", HttpRequest.BodyPublishers.noBody()));
        assertThat(answer.headers().firstValue("Access-Control-Allow-Origin")).isPresent();
        assertThat(answer.headers().firstValue("Access-Control-Allow-Credentials")).isEmpty();
    }
}
