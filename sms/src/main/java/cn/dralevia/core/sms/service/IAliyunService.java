/*
 * Contract for obtaining an Aliyun SDK IAcsClient, through which requests are sent.
 */
package cn.dralevia.core.sms.service;

import com.aliyuncs.IAcsClient;

public interface IAliyunService {

	IAcsClient getAcsClient();

}
