/*
 * Builds one Aliyun client from AlismsProperties, but only on the first call, and hands that same
 * instance to every later caller.
 */
package cn.dralevia.core.alisms.service.impl;

import cn.dralevia.core.alisms.properties.AlismsProperties;
import cn.dralevia.core.alisms.service.IAliyunService;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.profile.DefaultProfile;
import jakarta.annotation.Resource;

public class AliyunServiceImpl implements IAliyunService {

    @Resource
    private AlismsProperties alismsProperties;

    /**
     * Stays null until the first getAcsClient call and is read and written only under that
     * method's lock.
     */
    private IAcsClient acsClient;

    /**
     * 首次调用时按配置创建客户端
     */
    @Override
    public synchronized IAcsClient getAcsClient() {
        // Because the method is synchronized, concurrent first calls create a single client;
        // properties changed after creation are not seen.
        if (acsClient == null) {
            acsClient = new DefaultAcsClient(DefaultProfile.getProfile(alismsProperties.getRegionId(),
                    alismsProperties.getAccessKeyId(), alismsProperties.getAccessKeySecret()));
        }
        return acsClient;
    }

}
