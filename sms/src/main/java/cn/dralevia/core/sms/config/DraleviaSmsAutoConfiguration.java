/*
 * Enables binding of the dralevia.sms settings and declares one IAliyunService bean, built
 * directly as an AliyunServiceImpl with no constructor arguments.
 */
package cn.dralevia.core.sms.config;

import cn.dralevia.core.sms.properties.DraleviaSmsProperties;
import cn.dralevia.core.sms.service.IAliyunService;
import cn.dralevia.core.sms.service.impl.AliyunServiceImpl;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers DraleviaSmsProperties as a bean bound to the dralevia.sms prefix.
 */
@Configuration
@EnableConfigurationProperties(DraleviaSmsProperties.class)
public class DraleviaSmsAutoConfiguration {

	/**
	 * The method name, aliyunService, becomes the bean's name in the Spring context.
	 */
	@Bean
	public IAliyunService aliyunService(){
		return new AliyunServiceImpl();
	}
	
}
