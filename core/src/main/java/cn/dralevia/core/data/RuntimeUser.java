/*
 * Describes the current user (id, avatar, code, name and group) with chainable setters. It stores
 * the user as an attribute of the request returned by HttpUtil under KEY. setUser must run on that
 * request before getUser can return the user.
 */
package cn.dralevia.core.data;

import cn.dralevia.core.app.AppSettings;
import cn.dralevia.core.util.HttpUtil;

import lombok.Getter;

@Getter
public class RuntimeUser {
    public static final String KEY = "__WD_RUNTIME_USER__";
    private Long id;
    private String avatar;
    private String code;
    private String name;
    private Long group;

    public RuntimeUser() {
    }

    public RuntimeUser setId(Long id) {
        this.id = id;
        return this;
    }

    public RuntimeUser setAvatar(String avatar) {
        this.avatar = avatar;
        return this;
    }

    public RuntimeUser setCode(String code) {
        this.code = code;
        return this;
    }

    public RuntimeUser setName(String name) {
        this.name = name;
        return this;
    }

    public RuntimeUser setGroup(Long group) {
        this.group = group;
        return this;
    }

    public boolean isSuperUser() {
        // 超级用户编码由配置项 data.super.user.code 指定，默认为 admin
        String superUserCode = AppSettings.get().get("data.super.user.code", "admin");
        // Compares case-sensitively against the configured code, which defaults to "admin". A null
        // code throws NullPointerException.
        return this.code.equals(superUserCode);
    }

    public static void setUser(RuntimeUser user) {
        HttpUtil.getHttpRequest().setAttribute(KEY, user);
    }

    public static RuntimeUser getUser() {
        // Returns null if no user was set on the request, or if obtaining the request throws
        // IllegalArgumentException.
        try {
            return (RuntimeUser) HttpUtil.getHttpRequest().getAttribute(KEY);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
