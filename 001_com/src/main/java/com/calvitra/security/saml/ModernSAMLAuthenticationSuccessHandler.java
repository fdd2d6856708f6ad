/*
 * Finishes a SAML login in several steps. It loads the session user, copies that user's details
 * into the authentication's details map, sets the session's idle timeout from the account or from
 * configuration, and stores a SAFARI_IFRAME_FIX session attribute before the inherited redirect.
 * Any failure along the way logs the error, strips the authentication from the security context
 * and rethrows it, so the login fails instead of leaving a half-built session.
 */
package com.calvitra.security.saml;

import com.calvitra.config.CustomNonceManager;
import com.calvitra.domain.Account;
import com.calvitra.domain.User;
import com.calvitra.service.AuthenticationService;
import com.calvitra.utils.AddInUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.stereotype.Component;

@Component
public class ModernSAMLAuthenticationSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {

    private static final Logger log = LoggerFactory.getLogger(ModernSAMLAuthenticationSuccessHandler.class);

    @Autowired
    private AuthenticationService authService;
    @Autowired
    private CustomNonceManager customNonceManager;

    @Value("${server.servlet.session.timeout}")
    private int timeout;

    public ModernSAMLAuthenticationSuccessHandler() {
        super();
        // Because the default target is always used, every successful login goes to "/" and any
        // request saved before the login is ignored.
        setAlwaysUseDefaultTargetUrl(true);
        setDefaultTargetUrl("/");
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        String username = authentication.getName();
        
        log.info("SAML authentication success for user: {}", username);

        try {
            // Get the user using the existing AuthenticationService method
            User user = authService.getSessionUser();
            // The user comes from the session, not from a lookup by the SAML name. A null user
            // becomes an exception carrying that name, and the catch below turns it into a failed
            // login.
            if (user == null) {
                // Handle case where no session user is found
                throw new UsernameNotFoundException(username);
            }

            // Get the account and set session timeout if necessary
            Account account = user.getAccount();
            // The details object must be a mutable Map. Anything else throws ClassCastException
            // here, which the catch turns into a failed login.
            Map<String, Object> details = (Map<String, Object>) authentication.getDetails();
            addUserDetails(details, user, request);
            // An account timeout above zero wins, and zero or less falls back to the configured
            // value. For example, account 0 and property 1800 give 1800 seconds of idle time.
            int sessionTimeoutInSeconds = account.getAccountSettings().getTimeout() > 0 ? account.getAccountSettings().getTimeout() : timeout;
            request.getSession().setMaxInactiveInterval(sessionTimeoutInSeconds);

            if (!AddInUtils.isSafariAgent(request)) {
                request.getSession().setAttribute("SAFARI_IFRAME_FIX", "default");
            } else {
                // Safari gets a comma-joined value of session id, CSRF token and the nonce
                // registered for that pair, so a later request can match all three. Other agents
                // get the plain marker "default".
                CsrfToken token = (CsrfToken) request.getAttribute("_csrf");
                request.getSession().setAttribute(
                        "SAFARI_IFRAME_FIX", request.getSession().getId() + "," + token.getToken() + "," + customNonceManager.registerNonce(request.getSession().getId(), token.getToken(), LocalDateTime.now(), request)
                );
            }

            // Call the parent's onAuthenticationSuccess to handle redirect
            super.onAuthenticationSuccess(request, response, authentication);
        } catch (Exception e) {
            // Rethrowing e compiles because the try body only throws IOException, ServletException
            // or unchecked exceptions, so Java's precise rethrow keeps the declared throws clause
            // valid.
            log.error("Error in SAML authentication success handler. Username : {}", username, e);
            
            // Make sure the user is logged out
            clearAuthenticationAttributes(request);
            // Clearing both the authenticated flag and the holder's context means nothing later in
            // this request sees the user as logged in.
            authentication.setAuthenticated(false);
            SecurityContext context = SecurityContextHolder.getContext();
            context.setAuthentication(null);
            SecurityContextHolder.clearContext();
            
            // Re-throw the exception to fail the authentication
            throw e;
        }
    }

    /**
     * Merges the map built by setupUserDetails into the authentication's details, overwriting any
     * key present in both.
     */
    private void addUserDetails(Map<String, Object> details, User user, HttpServletRequest request) {
        Map<String, Object> userDetails = authService.setupUserDetails(user, request, true);
        details.putAll(userDetails);
    }
}
