/*
 * Supplies one Aliyun ACS client, built on first request from the alisms section of the SMS
 * properties and reused for every later call.
 */
package cn.dralevia.core.sms.service.impl;

import cn.dralevia.core.sms.properties.AlismsProperties;
import cn.dralevia.core.sms.properties.DraleviaSmsProperties;
import cn.dralevia.core.sms.service.IAliyunService;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.profile.DefaultProfile;
import jakarta.annotation.Resource;

public class AliyunServiceImpl implements IAliyunService {

    @Resource
    private DraleviaSmsProperties draleviaSmsProperties;

    private IAcsClient acsClient;

    /**
     * 首次调用时按配置创建客户端
     */
    @Override
    public synchronized IAcsClient getAcsClient() {
        // Synchronized lazy creation lets the context start without keys and makes concurrent
        // first callers share one client.
        if (acsClient == null) {
            AlismsProperties alisms = draleviaSmsProperties.getAlisms();
            acsClient = new DefaultAcsClient(DefaultProfile.getProfile(alisms.getRegionId(),
                    alisms.getAccessKeyId(), alisms.getAccessKeySecret()));
        }
        return acsClient;
    }

}
