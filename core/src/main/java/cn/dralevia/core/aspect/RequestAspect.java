/*
 * Captures the Request argument of controller methods before they run, so code later in the same
 * call can reach it through Request.CURRENT.
 */
package cn.dralevia.core.aspect;

import cn.dralevia.core.rpc.Request;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
@Slf4j
public class RequestAspect {

    @Pointcut("@within(org.springframework.stereotype.Controller) || @within(org.springframework.web.bind.annotation.RestController)")
    public void withControllerClass() {
    }

    /**
     * Matches any method that takes a Request parameter in any position.
     */
    @Pointcut("execution(* *(..,cn.dralevia.core.rpc.Request,..))")
    public void hasRequestParam() {

    }

    @Before("withControllerClass() && hasRequestParam()")
    public void beforeMethodWithRequest(JoinPoint point) throws Throwable {
        Object[] args = point.getArgs();
        // If several arguments are Request instances, the last one wins.
        for(Object arg : args) {
            if(arg instanceof Request request) {
                Request.CURRENT.set(request);
            }
        }
    }

}
