package cn.dralevia.core.sms.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("dralevia.sms")
public class DraleviaSmsProperties {

	/**
	 * Bound from keys under dralevia.sms.alisms; stays null when none are set.
	 */
	private AlismsProperties alisms;
	
}
