/*
 * Starts the SMS configuration in a Spring test context, checking that the client carries the
 * configured region and key pair, is the same instance on repeat calls, and that the context
 * starts with no keys.
 */
package cn.dralevia.core.sms;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.sms.config.DraleviaSmsAutoConfiguration;
import cn.dralevia.core.sms.service.IAliyunService;
import com.aliyuncs.DefaultAcsClient;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class AliyunServiceTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(DraleviaSmsAutoConfiguration.class);

    @Test
    void clientFollowsConfiguredRegionAndKeys() {
        runner.withPropertyValues("dralevia.sms.alisms.region-id=cn-hangzhou",
                "dralevia.sms.alisms.access-key-id=ak-test", "dralevia.sms.alisms.access-key-secret=sk-test")
                .run(context -> {
                    IAliyunService service = context.getBean(IAliyunService.class);
                    // The cast reaches getProfile on the concrete client to inspect region and
                    // credentials.
                    DefaultAcsClient client = (DefaultAcsClient) service.getAcsClient();
                    assertThat(client.getProfile().getRegionId()).isEqualTo("cn-hangzhou");
                    assertThat(client.getProfile().getCredential().getAccessKeyId()).isEqualTo("ak-test");
                    assertThat(client.getProfile().getCredential().getAccessSecret()).isEqualTo("sk-test");
                    // A second call must return the very same instance, showing the client is
                    // cached after first creation.
                    assertThat(service.getAcsClient()).isSameAs(client);
                });
    }

    @Test
    void startsWithoutKeys() {
        // Starts cleanly because no client is built until getAcsClient is called.
        runner.run(context -> assertThat(context).hasNotFailed().hasSingleBean(IAliyunService.class));
    }

}
