/*
 * Holds the Qiniu access key, secret key and target bucket bound from configuration.
 */
package cn.dralevia.core.sso.qiniu.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 七牛配置
 */
@Data
@ConfigurationProperties("dralevia.qiniu")
public class QiniuProperties {

    private String accessKey;

    private String secretKey;

    private String bucket;

}
