/*
 * Handles form logins posted to /login/process. The authentication service checks the username and
 * password and returns an integer code that decides the outcome. Code 0 goes on to session
 * creation. Other codes raise BadCredentialsException for the configured failure handler, and code
 * 5 also issues a password-reset token. Add-in requests are treated more leniently: code 3 and a
 * failed session lookup pass without an error.
 */
package com.calvitra.filter;

import com.calvitra.domain.AuthToken;
import com.calvitra.domain.Operation;
import com.calvitra.domain.ReadabilityResultHandler;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.TokenService;
import com.calvitra.service.UserActivityService;
import com.calvitra.utils.AddInUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import javassist.NotFoundException;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.stereotype.Component;

@Component
public class VTUsernamePasswordAuthenticationFilter extends UsernamePasswordAuthenticationFilter {

    private final AuthenticationService authService;
    private final TokenService tokenService;
    private final UserActivityService userActivityService;

    public VTUsernamePasswordAuthenticationFilter(
            AuthenticationManager authenticationManager,
            AuthenticationService authService,
            TokenService tokenService,
            UserActivityService userActivityService,
            ReadabilityResultHandler.ReadabilityFailureResultHandler readabilityFailureHandler,
            ReadabilityResultHandler.ReadabilitySuccessResultHandler readabilitySuccessHandler) {
        super(authenticationManager);
        this.authService = authService;
        this.tokenService = tokenService;
        this.userActivityService = userActivityService;
        // The readability handlers replace the defaults, so they decide the response after success
        // or failure.
        super.setAuthenticationFailureHandler(readabilityFailureHandler);
        super.setAuthenticationSuccessHandler(readabilitySuccessHandler);
        super.setFilterProcessesUrl("/login/process");
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
        String username = request.getParameter("username");
        String password = request.getParameter("password");
        logger.info("Authenticating %s with username %s".formatted(request.getRequestURI(), username));
        // The add-in flag is passed to validation and also decides which codes are tolerated
        // below.
        int validationCode = authService.validateUser(username, password, this.isRequestComingFromAddIn(request));
        handleAuthenticationValidationFailure(request, validationCode, username);
        return this.createAuthenticationSession(request, response, username);
    }

    private void handleAuthenticationValidationFailure(HttpServletRequest request, int validationCode, String username) {
        // Code 3 from the add-in goes on to session creation instead of being rejected.
        if (validationCode == 3 && this.isRequestComingFromAddIn(request)) {
            return;
        }
        if (validationCode != AuthenticationService.USER_VALID) {
            String validationMessage = AuthenticationService.getMessageByErrorCode(validationCode);
            logger.debug("Username: " + username + " - " + validationMessage);
            handlePasswordReset(request, username, validationCode);
            // The numeric code is stored on the request as VT-Error-Code before the exception, so
            // later handling of this request can read it.
            request.setAttribute("VT-Error-Code", validationCode);
            // Records the failed attempt for this username before the exception ends processing.
            userActivityService.setFailedLogin(username);
            throw new BadCredentialsException(validationMessage);
        }
    }

    private void handlePasswordReset(HttpServletRequest request, String username, int validationCode) {
        // Example: code 5 creates a RESET_PASSWORD token for the username. The token is stored on
        // the request and in the session, and a session is created if none exists.
        if (validationCode == AuthenticationService.USER_TEMP_PASSWORD) {
            AuthToken token = tokenService.generateToken(username, Operation.RESET_PASSWORD);
            request.setAttribute("token", token);
            request.getSession().setAttribute("token", token);
        }
    }

    private Authentication createAuthenticationSession(HttpServletRequest request, HttpServletResponse response, String username) {
        try {
            return authService.createSession(username, request, response);
        } catch (NotFoundException exception) {
            handleSessionCreationFailure(request, this.isRequestComingFromAddIn(request), exception);
            // Only reached for add-in requests. A null result tells the Spring base filter that
            // authentication has not completed, so it returns without calling either handler.
            return null;
        }
    }

    private void handleSessionCreationFailure(HttpServletRequest request, boolean isSessionFromAddIn, NotFoundException exception) {
        if (!isSessionFromAddIn) {
            // Non-add-in requests report code 1 and fail with the lookup's message.
            request.setAttribute("VT-Error-Code", AuthenticationService.USER_INVALID);
            throw new BadCredentialsException(exception.getMessage());
        }
    }

    private boolean isRequestComingFromAddIn(HttpServletRequest request) {
        return AddInUtils.determineIfSessionFromAddIn(request);
    }

}
