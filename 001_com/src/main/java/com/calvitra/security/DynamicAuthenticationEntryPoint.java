/*
 * Handles requests that reach a protected resource without authentication. AJAX calls get a 401
 * error. Other requests are redirected to the login route for the method that
 * AuthenticationConfigService reports, SAML2 or form login, and that method is fetched on each
 * call.
 */
package com.calvitra.security;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

@Component
public class DynamicAuthenticationEntryPoint implements AuthenticationEntryPoint {

    private static final Logger log = LoggerFactory.getLogger(DynamicAuthenticationEntryPoint.class);
    private final AuthenticationConfigService authConfigService;

    public DynamicAuthenticationEntryPoint(final AuthenticationConfigService authConfigService) {
        this.authConfigService = authConfigService;
    }

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException {
        
        String ajaxHeader = request.getHeader("X-Requested-With");
        // Only these two exact values count as AJAX: X-Requested-With: XMLHttpRequest gets the
        // 401, while a missing header or a different casing falls through to the redirect.
        boolean isAjaxRequest = "ajax".equals(ajaxHeader) || "XMLHttpRequest".equals(ajaxHeader);

        if (isAjaxRequest) {
            // The return is needed because the response is committed once the error is sent, and a
            // redirect after it would fail.
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Your session has timed out. Please sign in again.");
            return;
        }

        // Get the configured authentication method
        AuthenticationMethod primaryMethod = authConfigService.getAuthenticationMethod();

        log.debug("Authentication required, redirecting to authentication method: {}", primaryMethod);

        // Redirect to the appropriate authentication method
        if (primaryMethod == AuthenticationMethod.SAML2) {
            // Both targets are prefixed with the context path, so under context /app the SAML case
            // redirects to /app/saml2/authenticate/default and the form case to /app/login.
            response.sendRedirect(request.getContextPath() + "/saml2/authenticate/default");
        } else {
            response.sendRedirect(request.getContextPath() + "/login");
        }
    }
}
