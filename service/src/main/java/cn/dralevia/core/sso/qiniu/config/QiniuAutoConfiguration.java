/*
 * Registers the Qiniu upload service as a bean and binds QiniuProperties so the service's injected
 * field gets the dralevia.qiniu settings.
 */
package cn.dralevia.core.sso.qiniu.config;

import cn.dralevia.core.sso.qiniu.properties.QiniuProperties;
import cn.dralevia.core.sso.qiniu.service.IQiniuService;
import cn.dralevia.core.sso.qiniu.service.impl.QiniuServiceImpl;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 七牛自动配置类
 */
@Configuration
@EnableConfigurationProperties(QiniuProperties.class)
public class QiniuAutoConfiguration {

    /**
     * Built without arguments; keys are read only when a token is first requested, so startup
     * needs no keys.
     */
    @Bean
    public IQiniuService qiniuService() {
        return new QiniuServiceImpl();
    }

}
