/*
 * Checks that /cpanel/ answers an HTML page with status 200 that holds the login element and
 * references to the captcha, login and menu endpoints.
 */
package cn.dralevia.core.web;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.ApiTestBase;

import org.junit.jupiter.api.Test;

class CpanelTest extends ApiTestBase {

    @Test
    void cpanelAnswersThePage() throws Exception {
        Client client = new Client();
        var page = client.send(client.request("/cpanel/").GET());
        assertThat(page.statusCode()).isEqualTo(200);
        assertThat(page.headers().firstValue("Content-Type").orElse("")).startsWith("text/html");
        assertThat(new String(page.body())).contains("id=\"login\"", "sso/kaptcha", "sso/login", "runtime/menu/all");
    }
}
