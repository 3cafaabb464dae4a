/*
 * Issues Qiniu upload tokens scoped to the configured bucket, all signed by a single Auth that
 * getAuth builds lazily from the bound keys and then reuses.
 */
package cn.dralevia.core.sso.qiniu.service.impl;

import cn.dralevia.core.sso.qiniu.properties.QiniuProperties;
import cn.dralevia.core.sso.qiniu.service.IQiniuService;
import com.qiniu.util.Auth;
import com.qiniu.util.StringMap;
import jakarta.annotation.Resource;

public class QiniuServiceImpl implements IQiniuService {

    /**
     * 上传凭证有效期（秒），与七牛 SDK 默认值相同
     */
    private static final long EXPIRES = 3600;

    @Resource
    private QiniuProperties qiniuProperties;

    private Auth auth;

    /**
     * 首次调用时按配置创建
     */
    @Override
    public synchronized Auth getAuth() {
        // Synchronized check-then-create stops concurrent first callers from building separate
        // Auth instances; once built, later property changes are not seen.
        if (auth == null) {
            auth = Auth.create(qiniuProperties.getAccessKey(), qiniuProperties.getSecretKey());
        }
        return auth;
    }

    @Override
    public String getUploadToken() {
        return getAuth().uploadToken(qiniuProperties.getBucket());
    }

    @Override
    public String getUploadToken(String key) {
        // Scope becomes bucket:key, so the token only allows that object name.
        return getAuth().uploadToken(qiniuProperties.getBucket(), key);
    }

    @Override
    public String getUploadToken(String key, StringMap policy) {
        // This SDK overload takes the expiry together with the policy, so the fixed lifetime is
        // passed explicitly.
        return getAuth().uploadToken(qiniuProperties.getBucket(), key, EXPIRES, policy);
    }

}
