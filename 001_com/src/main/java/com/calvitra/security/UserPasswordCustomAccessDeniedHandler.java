/*
 * Picks a redirect target on authorization failure from the servlet path, sending system admin
 * login and sandbox admin requests to their own error pages and all others to /login.
 */
package com.calvitra.security;

import com.calvitra.service.AuthenticationService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.AllArgsConstructor;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.util.AntPathMatcher;

@AllArgsConstructor
public class UserPasswordCustomAccessDeniedHandler implements AccessDeniedHandler {
    private final AuthenticationService authenticationService;

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException exc) throws IOException {
        // A new matcher is made per call, and it is given the servlet path, which excludes the
        // context path.
        AntPathMatcher apm = new AntPathMatcher();
        var isSystemAdminLogin = apm.match("/login/systemAdminLogin", request.getServletPath());
        var isSandboxPath = apm.match("/sandboxAdmin/**", request.getServletPath());

        // The exact system admin path is checked first; otherwise any path under /sandboxAdmin,
        // such as /sandboxAdmin/users/edit, goes to /sandboxAdminLoginError.
        if (isSystemAdminLogin) {
            response.sendRedirect("/login/systemAdminLoginError");
        } else if (isSandboxPath) {
            response.sendRedirect("/sandboxAdminLoginError");
        } else {
            response.sendRedirect("/login");
        }
    }
}
