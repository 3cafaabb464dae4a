/*
 * Declares one accessor that returns an Aliyun SDK IAcsClient.
 */
package cn.dralevia.core.alisms.service;

import com.aliyuncs.IAcsClient;

public interface IAliyunService {
	
	public IAcsClient getAcsClient();

}
