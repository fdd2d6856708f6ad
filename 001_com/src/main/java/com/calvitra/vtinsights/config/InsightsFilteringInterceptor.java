/*
 * A Spring MVC interceptor that times Insights requests and applies the filter-carrying redirect.
 * `preHandle` stores a start time in the request when the session user has an email, then returns
 * the helper's decision. `afterCompletion` reads that start time under the same condition and logs
 * the URI, parameters, user and duration.
 */
package com.calvitra.vtinsights.config;

import com.calvitra.service.AuthenticationService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.HandlerInterceptor;

public class InsightsFilteringInterceptor implements HandlerInterceptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(InsightsFilteringInterceptor.class);
    @Autowired
    AuthenticationService authenticationService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {     

        if (authenticationService.getSessionUser().getUserEmail() != null) {
            long startTime = System.currentTimeMillis();
            request.setAttribute("insightsStartTime", startTime);
        }

        // A false result, meaning a redirect was sent, makes Spring skip the handler. Spring does
        // not call this interceptor's `afterCompletion` then, so redirected requests are not
        // logged.
        return InsightsFilterHelper.handleInsightsFiltering(request, response, authenticationService);
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
            throws Exception {
        if (authenticationService.getSessionUser().getUserEmail() != null) {
            // Set in `preHandle` under the identical email check, which is why the unboxing here
            // expects it to be present.
            long startTime = (Long) request.getAttribute("insightsStartTime");
            long endTime = System.currentTimeMillis();
            long executeTime = endTime - startTime;
            log(request, executeTime);
        }
    }

    /**
     * Builds a parameter summary. For example, `a=[1,2]` and `b=[x]` give `Params [a=1 2 b=x]`.
     * With no parameters, the summary is empty.
     */
    private void log(HttpServletRequest request, long executeTime) {

        Enumeration<String> parameterNames = request.getParameterNames();
        StringBuilder params = new StringBuilder();

        if (parameterNames.hasMoreElements()) {
            params.append("Params [");

            while (parameterNames.hasMoreElements()) {
                String paramName = parameterNames.nextElement();

                params.append(paramName).append("=");

                String[] paramValues = request.getParameterValues(paramName);

                for (int i = 0; i < paramValues.length; i++) {
                    if (i > 0) {
                        params.append(" ");
                    }
                    String paramValue = paramValues[i];
                    params.append(paramValue);
                }
                if (parameterNames.hasMoreElements()) {
                    params.append(" ");
                }
            }
            params.append("]");
        }

        if (LOGGER.isInfoEnabled())
        LOGGER.info("{} {} by {} took {}ms",
                request.getRequestURI(),
                params,
                authenticationService.getSessionUser().getUserEmail(),
                executeTime);
    }
}
