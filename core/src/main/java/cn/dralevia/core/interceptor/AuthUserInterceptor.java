/*
 * Resolves the logged-in user before each controller method runs. Handlers that are not methods,
 * and methods marked NoNeedLogin, pass straight through. Otherwise a token is read from the
 * "token" cookie, or from the request parameter when there is no cookie, and looked up in
 * auth_user by login_token. A blank or unknown token raises UnauthorizedException. On a match the
 * row becomes a RuntimeUser stored via RuntimeUser.setUser, and the cookie is re-sent so each
 * authenticated request pushes the expiry forward.
 */
package cn.dralevia.core.interceptor;

import cn.dralevia.core.annoation.NoNeedLogin;
import cn.dralevia.core.data.Row;
import cn.dralevia.core.data.RuntimeUser;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.exception.UnauthorizedException;
import cn.dralevia.core.service.MetaConfigService;
import cn.dralevia.core.util.HttpUtil;
import cn.dralevia.core.util.StrUtil;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
* 用户登录信息拦截器
*/
@Slf4j
@SuppressWarnings("all")
public class AuthUserInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Resources such as robots.txt have no method annotations to inspect, so they are let
        // through unchecked.
        if (!(handler instanceof HandlerMethod method)) {
            // robots.txt 等
            return true;
        }
        // 不需要登录
        NoNeedLogin noNeedLogin = method.getMethodAnnotation(NoNeedLogin.class);
        if (noNeedLogin != null) {
            return true;
        }
        Cookie cookie = HttpUtil.getCookie("token");
        String token = null;
        // The cookie takes precedence, and the parameter is read only when no cookie exists. A
        // cookie with an empty value therefore ends as a blank token and is rejected without the
        // parameter being consulted.
        if (cookie == null) {
            // 如果cookie 没有取URL
            token = request.getParameter("token");
        } else {
            token = cookie.getValue();
        }
        if (StrUtil.isBlank(token)) {
            throw new UnauthorizedException();
        }
        // A token that matches no row is rejected exactly like a missing one.
        Row result = Query.of("auth_user").filter("login_token = ?", token).fetchOne();
        if (result == null) {
            throw new UnauthorizedException();
        }
        // 设置当前用户
        RuntimeUser user = new RuntimeUser().setId(result.getId()).setName(result.getStr("name")).setCode(result.getStr("code"));
        user.setGroup(result.getLong("group"));
        RuntimeUser.setUser(user);
        // 刷新过期时间
        Integer minutes = MetaConfigService.getInt("login.active.timeout.minutes", 30);
        // The lifetime comes from login.active.timeout.minutes, converted to seconds: the default
        // 30 gives a max age of 1800.
        HttpUtil.addCookie("token",token, minutes * 60,false);
        return true;
    }
}
