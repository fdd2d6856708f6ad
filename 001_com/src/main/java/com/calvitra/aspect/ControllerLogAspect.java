/*
 * Wraps controller methods in the web package, except the listed layout, add-in, LLM and
 * document-repository classes, and logs who called which endpoint and how long it took. Logging
 * happens only when the thread has servlet request attributes, an existing session holds a
 * security context, and its authentication is authenticated. In every other case the call proceeds
 * without logging. The target's return value passes through unchanged.
 */
package com.calvitra.aspect;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class ControllerLogAspect {

    private static final Logger LOGGER = LoggerFactory.getLogger(ControllerLogAspect.class);

    @Pointcut("execution(* com.calvitra.web..*(..)) && " +
            "!within(com.calvitra.web.AbstractDefaultUserSessionLayout) && " +
            "!within(com.calvitra.web.AbstractDefaultLayout) && " +
            "!within(com.calvitra.web.WordAddInController) && " +
            "!within(com.calvitra.web.LLMController) && " +
            "!within(com.calvitra.web.DocRepoController) && " +
            "!within(com.calvitra.web.DesktopAddInController)")
    public void controllerMethods() {}

    //Logs access and execution time for users authenticated in the session
    @Around("controllerMethods()")
    public Object logControllerAccess(ProceedingJoinPoint joinPoint) throws Throwable {
        // Timing starts before the session lookups, so the reported duration includes them.
        long startTime = System.currentTimeMillis();

        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (requestAttributes == null) {
            return joinPoint.proceed();
        }

        HttpServletRequest request = requestAttributes.getRequest();
        // Passing false avoids creating a session just for logging, so requests without a session
        // proceed without logging.
        HttpSession session = request.getSession(false);
        if (session == null) {
            return joinPoint.proceed();
        }

        // The context is read from the session attribute rather than SecurityContextHolder. A
        // stored value that is not a SecurityContext throws ClassCastException.
        SecurityContext securityContext = (SecurityContext) session.getAttribute("SPRING_SECURITY_CONTEXT");
        if (securityContext == null) {
            return joinPoint.proceed();
        }

        Authentication authentication = securityContext.getAuthentication();
        if (authentication != null && authentication.isAuthenticated()) {
            String username = authentication.getName();
            String ipAddress = request.getRemoteAddr();
            // getTarget returns the unproxied bean, so the simple name is the controller's own
            // class name.
            String controllerName = joinPoint.getTarget().getClass().getSimpleName();
            String methodName = joinPoint.getSignature().getName();
            String endpoint = request.getRequestURI();

            LOGGER.info("User: {} - IP Address: {} - Accessing: {}.{} - Endpoint: {}",
                    username, ipAddress, controllerName, methodName, endpoint);

            // If the controller throws, the exception propagates and the timing line is not
            // written.
            Object result = joinPoint.proceed();

            long timeTaken = System.currentTimeMillis() - startTime;
            LOGGER.info("User: {} - IP Address: {} - {}.{} execution took {} ms",
                    username, ipAddress, controllerName, methodName, timeTaken);

            return result;
        }

        return joinPoint.proceed();
    }
}
