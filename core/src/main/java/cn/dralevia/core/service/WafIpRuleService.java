/*
 * Service whose only own code names its table, audit_waf_ip_rule.
 */
package cn.dralevia.core.service;

public class WafIpRuleService implements BaseService {

	@Override
	public String getTableName() {
		return "audit_waf_ip_rule";
	}

}
