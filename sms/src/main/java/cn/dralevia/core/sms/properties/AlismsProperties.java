/*
 * Holds the region and access key pair for the Aliyun SMS client.
 */
package cn.dralevia.core.sms.properties;

import lombok.Data;

/**
 * 阿里云短信配置，位于 dralevia.sms.alisms 下
 */
@Data
public class AlismsProperties {

    private String regionId;

    private String accessKeyId;

    private String accessKeySecret;

}
