/*
 * Guards POST requests against cross-site forgery when application.data.csrf is on. A POST passes
 * only if its X-XSRF-TOKEN header equals the XSRF-TOKEN value in the session. Every request,
 * whatever its method, then gets a fresh random token in both the session and the XSRF-TOKEN
 * cookie. Because the token rotates each time, a POST must carry the value set by the most recent
 * response. With the flag off nothing is checked or issued.
 */
package cn.dralevia.core.interceptor;

import cn.dralevia.core.exception.CsrfException;
import cn.dralevia.core.service.MetaConfigService;
import cn.dralevia.core.util.HttpUtil;
import cn.dralevia.core.util.ObjUtil;
import cn.dralevia.core.util.StrUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.UUID;

import org.springframework.web.servlet.HandlerInterceptor;

/**
* CSRF 防护不是一次性过程
*/
public class CsrfInterceptor implements HandlerInterceptor {

    private final static String XSRF_TOKEN_KEY = "XSRF-TOKEN";
    private final static String X_XSRF_TOKEN_KEY = "X-XSRF-TOKEN";

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (MetaConfigService.getBool("application.data.csrf",false)){
            String method = request.getMethod();
            if ("POST".equals(method)){
                String xsrfToken = request.getHeader(X_XSRF_TOKEN_KEY);
                Object csrfToken = request.getSession().getAttribute(XSRF_TOKEN_KEY);
                // Rejects the POST when the session holds no token, the header is missing or
                // empty, or the two differ. A POST arriving before any token was issued in the
                // session therefore always fails.
                if (ObjUtil.isEmpty(csrfToken) || StrUtil.isEmpty(xsrfToken) || !xsrfToken.equals(csrfToken)){
                    throw new CsrfException();
                }
            }
            // Removing the dashes from a random UUID leaves a 32-character hex string.
            String csrfToken = UUID.randomUUID().toString().replaceAll("-","");
            request.getSession().setAttribute(XSRF_TOKEN_KEY,csrfToken);
            Integer minutes = MetaConfigService.getInt("login.active.timeout.minutes", 30);
            // The cookie reuses the login timeout, so with the default 30 minutes it lives 1800
            // seconds.
            HttpUtil.addCookie(XSRF_TOKEN_KEY,csrfToken, minutes * 60,false);
        }
        return true;
    }
}
