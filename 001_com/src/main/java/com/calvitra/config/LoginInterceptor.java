/*
 * Rejects AJAX requests whose session is missing or invalid with 401 and the message
 * SESSION_TIMED_OUT, so client code gets a status instead of a page. Registration URIs and a few
 * unauthenticated endpoints are exempt, and every other request continues.
 */
package com.calvitra.config;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.springframework.web.servlet.HandlerInterceptor;

public class LoginInterceptor implements HandlerInterceptor {

    /**
     * Any value of this header marks the call as AJAX, not just XMLHttpRequest.
     */
    public static final String AJAX_FLAG_HEADER = "X-Requested-With";

    private static final List<String> REGISTRATION_URIS = Arrays.asList("/register",
                                                                        "/register/registerWithScan",
                                                                        "/register/trialRegistration",
                                                                        "/register/registerWithText",
                                                                        "/register/addUser",
                                                                        "/setup/registerAdmin");

    /**
     * /register/addUser appears in both lists; either list alone would exempt it.
     */
    private static final List<String> UNAUTHORIZED_URIS = Arrays.asList("/license/uploadLicense",
                                                                        "/setup/checkSmtp",
                                                                        "/register/addUser");
   
    @Override
    public boolean preHandle(HttpServletRequest request, 
    		HttpServletResponse response, 
    		Object handler) throws IOException {
        // All four conditions must hold to reject; returning false stops handler execution after
        // the 401 is written.
        if (isNotRegistrationUri(request) && isInvalidSession(request) && isAjaxCall(request) && isNotUnauthorizedUri(request)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "SESSION_TIMED_OUT");
            return false;
        }
            
        return true;
    }
    
    private boolean isInvalidSession(HttpServletRequest request) {
    	// getSession(false) never creates a session; isRequestedSessionIdValid is also false when
    	// the client sent no session id.
    	return (request.getSession(false) == null || !request.isRequestedSessionIdValid());
    }
    
    private boolean isAjaxCall(HttpServletRequest request) {
    	return request.getHeader(AJAX_FLAG_HEADER) != null;
    }
    
    private boolean isNotUnauthorizedUri(HttpServletRequest request) {
    	// Matched against the full request URI, including any context path, exactly as listed.
    	return !UNAUTHORIZED_URIS.contains(request.getRequestURI());
    }
    
    private boolean isNotRegistrationUri(HttpServletRequest request) {
    	return !REGISTRATION_URIS.contains(request.getRequestURI());
    }
}
