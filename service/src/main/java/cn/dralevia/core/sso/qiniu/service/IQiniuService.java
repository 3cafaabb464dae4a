/*
 * Declares a Qiniu Auth accessor and three overloads that return upload token strings.
 */
package cn.dralevia.core.sso.qiniu.service;

import com.qiniu.util.Auth;
import com.qiniu.util.StringMap;

/**
 * 七牛服务类
 */
public interface IQiniuService {

	public Auth getAuth();

	public String getUploadToken();

	public String getUploadToken(String key);

	/**
	 * Adds a StringMap policy alongside the key.
	 */
	public String getUploadToken(String key, StringMap policy);

}
