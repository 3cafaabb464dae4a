/*
 * Registers a Spring bean of type IAliyunService, backed by AliyunServiceImpl, and enables binding
 * of AlismsProperties so those settings exist as a bean too.
 */
package cn.dralevia.core.alisms.config;

import cn.dralevia.core.alisms.properties.AlismsProperties;
import cn.dralevia.core.alisms.service.IAliyunService;
import cn.dralevia.core.alisms.service.impl.AliyunServiceImpl;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 
 * <b>方法说明</b>：aliSms自动配置类
 */
@Configuration
@EnableConfigurationProperties(AlismsProperties.class)
public class DraleviaSmsAutoConfiguration {

	/**
	 * The bean name comes from the method name, aliyunService, and default singleton scope means
	 * one shared instance.
	 */
	@Bean
	public IAliyunService aliyunService() {
		// The container calls this once and reuses the result.
		return new AliyunServiceImpl();
	}
}
