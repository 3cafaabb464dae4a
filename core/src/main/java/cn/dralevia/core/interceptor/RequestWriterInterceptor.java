/*
 * Removes the value held in Request.CURRENT once request handling has finished, whether or not the
 * handler threw, so it is not left behind after the request.
 */
package cn.dralevia.core.interceptor;

import cn.dralevia.core.rpc.Request;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

/**
* 清除内存
*/
public class RequestWriterInterceptor implements HandlerInterceptor {

    @Override
    public void afterCompletion(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object handler, Exception ex) throws Exception {
        Request.CURRENT.remove();
    }
}
