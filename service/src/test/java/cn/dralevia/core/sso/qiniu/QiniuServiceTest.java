/*
 * Runs the Qiniu configuration in a Spring test context, checking that tokens are signed with the
 * configured keys and carry the expected scope, deadline and extra policy fields, and that the
 * context starts with no keys at all.
 */
package cn.dralevia.core.sso.qiniu;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.sso.qiniu.config.QiniuAutoConfiguration;
import cn.dralevia.core.sso.qiniu.service.IQiniuService;
import com.qiniu.util.Json;
import com.qiniu.util.StringMap;
import com.qiniu.util.UrlSafeBase64;
import java.nio.charset.StandardCharsets;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class QiniuServiceTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(QiniuAutoConfiguration.class);

    /**
     * Derived from runner, which stays without properties for the startup test.
     */
    private final ApplicationContextRunner configured = runner.withPropertyValues(
            "dralevia.qiniu.access-key=ak-test", "dralevia.qiniu.secret-key=sk-test", "dralevia.qiniu.bucket=my-bucket");

    /**
     * 校验凭证 ak:sign:policy 的密钥与 HMAC-SHA1 签名，返回解码后的上传策略
     */
    private static StringMap verify(String token) throws Exception {
        // A token has three colon-separated parts: access key, signature and encoded policy.
        String[] parts = token.split(":");
        assertThat(parts).hasSize(3);
        assertThat(parts[0]).isEqualTo("ak-test");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("sk-test".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The HMAC-SHA1 is computed over the still-encoded policy text, not the decoded JSON, then
        // URL-safe Base64 encoded to match the middle part.
        assertThat(parts[1]).isEqualTo(UrlSafeBase64.encodeToString(mac.doFinal(parts[2].getBytes(StandardCharsets.UTF_8))));
        // Decoding the third part yields the upload policy JSON as a StringMap.
        return Json.decode(new String(UrlSafeBase64.decode(parts[2]), StandardCharsets.UTF_8));
    }

    @Test
    void uploadTokenForBucket() {
        configured.run(context -> {
            StringMap policy = verify(context.getBean(IQiniuService.class).getUploadToken());
            assertThat(policy.get("scope")).isEqualTo("my-bucket");
            // Deadline is in epoch seconds, hence milliseconds divided by 1000; a fresh token must
            // expire in the future.
            assertThat(((Number) policy.get("deadline")).longValue()).isGreaterThan(System.currentTimeMillis() / 1000);
        });
    }

    @Test
    void uploadTokenForKeyAndPolicy() {
        configured.run(context -> {
            IQiniuService service = context.getBean(IQiniuService.class);
            // Passing a key narrows scope to bucket:key, e.g. my-bucket:a.png.
            assertThat(verify(service.getUploadToken("a.png")).get("scope")).isEqualTo("my-bucket:a.png");
            StringMap policy = verify(service.getUploadToken("b.png", new StringMap().put("fsizeLimit", 1024)));
            assertThat(policy.get("scope")).isEqualTo("my-bucket:b.png");
            // Decoded JSON numbers come back as a generic Number, so the value goes through
            // intValue before comparing.
            assertThat(((Number) policy.get("fsizeLimit")).intValue()).isEqualTo(1024);
        });
    }

    @Test
    void startsWithoutKeys() {
        // Starts cleanly because no Auth is built until a token is requested.
        runner.run(context -> assertThat(context).hasNotFailed().hasSingleBean(IQiniuService.class));
    }

}
