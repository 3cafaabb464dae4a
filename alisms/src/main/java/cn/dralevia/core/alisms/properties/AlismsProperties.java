/*
 * Binds the dralevia.alisms region and access key pair, which AliyunServiceImpl passes to
 * DefaultProfile.
 */
package cn.dralevia.core.alisms.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 阿里云短信配置
 */
@Data
@ConfigurationProperties("dralevia.alisms")
public class AlismsProperties {

    private String regionId;

    private String accessKeyId;

    private String accessKeySecret;

}
