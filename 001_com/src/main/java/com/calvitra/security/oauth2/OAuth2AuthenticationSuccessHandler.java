/*
 * Completes an OAuth2 login by swapping the provider's token for the application's own session
 * login. onAuthenticationSuccess hands OAuth2 tokens to processOAuth2Authentication. That method
 * flattens the user attributes to strings and picks an email from them. If the email is unknown,
 * it registers the user and creates an Intercom contact. It then loads the user and records the
 * login time, builds a UsernamePasswordAuthenticationToken with the email as principal, and stores
 * it in both the thread's security context and the HTTP session. Registration must run before
 * session setup, because setup throws when no user matches the email.
 */
package com.calvitra.security.oauth2;

import com.calvitra.domain.User;
import com.calvitra.domain.UserStore;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.RegistrationService;
import com.calvitra.service.intercom.IntercomService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolderStrategy;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.stereotype.Component;

/**
 * Custom OAuth2 authentication success handler that bridges the gap between OAuth2 authentication
 * and the existing session/user management logic in AuthenticationService.
 *
 * This handler is called after successful OAuth2 authentication and performs:
 * 1. Extract user email from OAuth2User attributes
 * 2. Check if user exists in the database
 * 3. If doesn't exist: Register the user first
 * 4. Setup the session with a UsernamePasswordAuthenticationToken
 * 5. Replace the OAuth2AuthenticationToken with UsernamePasswordAuthenticationToken
 */
@Component
public class OAuth2AuthenticationSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {

    private static final Logger log = LoggerFactory.getLogger(OAuth2AuthenticationSuccessHandler.class);

    /**
     * Key that extractEmail reads first and that is written back into the attribute map before
     * registration.
     */
    private static final String EMAIL = "email";

    private final AuthenticationService authenticationService;
    private final RegistrationService registrationService;
    private final IntercomService intercomService;
    /**
     * Reloads the user by email after any registration and persists the new last-login time.
     */
    private final UserStore userDao;

    public OAuth2AuthenticationSuccessHandler(
            AuthenticationService authenticationService,
            RegistrationService registrationService,
            IntercomService intercomService,
            UserStore userDao) {
        this.authenticationService = authenticationService;
        this.registrationService = registrationService;
        this.intercomService = intercomService;
        this.userDao = userDao;

        // Set default target URL for successful authentication
        setAlwaysUseDefaultTargetUrl(true);
        // Together with alwaysUseDefaultTargetUrl, any saved request from before login is ignored,
        // so every OAuth2 success, new or returning user, lands on "/".
        setDefaultTargetUrl("/");
    }

    /**
     * Non-OAuth2 authentications go straight to the parent. OAuth2 ones are replaced by the token
     * that processing returns, so the parent's redirect logic receives the
     * UsernamePasswordAuthenticationToken instead.
     */
    @Override
    public void onAuthenticationSuccess(HttpServletRequest request,
                                      HttpServletResponse response,
                                      Authentication authentication)
                                      throws IOException, ServletException {

        // Check if this is an OAuth2 authentication that needs processing
        if (authentication instanceof OAuth2AuthenticationToken oauthToken) {
            try {
                // Process OAuth2 authentication on a new authentication
                authentication = processOAuth2Authentication(request, response, oauthToken);
            } catch (URISyntaxException | NotFoundException e) {
                log.error("Error processing OAuth2 authentication", e);
                // Checked failures from lookup or registration are wrapped in ServletException, so
                // the request fails rather than redirecting with a half-built session.
                throw new ServletException("Failed to process OAuth2 authentication", e);
            }
        }

        // Call the parent implementation to handle redirect logic
        super.onAuthenticationSuccess(request, response, authentication);
    }

    /**
     * Processes OAuth2 authentication by:
     * 1. Extracting email from OAuth2User
     * 2. Checking if user exists in database
     * 3. Registering user if needed
     * 4. Setting up the user session
     */
    private Authentication processOAuth2Authentication(HttpServletRequest request,
                                            HttpServletResponse response,
                                            OAuth2AuthenticationToken auth)
                                            throws URISyntaxException, NotFoundException {

        OAuth2User oauth2User = auth.getPrincipal();
        Map<String, Object> attributes = oauth2User.getAttributes();

        // Convert attributes map to LinkedHashMap<String, String> for compatibility
        LinkedHashMap<String, String> userDetailMap = new LinkedHashMap<>();
        // Null values are dropped and every other value becomes its toString form, so nested
        // claims such as lists or maps arrive as their string rendering. The provider's iteration
        // order is kept.
        attributes.forEach((key, value) -> {
            if (value != null) {
                userDetailMap.put(key, value.toString());
            }
        });

        // Extract email using provider-agnostic approach
        String email = extractEmail(userDetailMap);

        // The registration id is only logged; the processing below is the same for every provider.
        String registrationId = auth.getAuthorizedClientRegistrationId();
        log.info("OAuth2 authentication successful for user: {} via provider: {}", email, registrationId);

        // Check if user exists, if not register them
        registerNewOAuthUserIfNotExists(userDetailMap, email);

        // Runs after registration, so for a new user the lookup inside finds the record that was
        // just saved.
        return setupOAuth2UserSession(email, request, response);
    }

    /**
     * Registers a new OAuth2 user if they don't exist in the system.
     */
    private void registerNewOAuthUserIfNotExists(LinkedHashMap<String, String> userDetailMap, String email)
            throws URISyntaxException {

        // For an unknown email, the email is first written into the map under "email", overwriting
        // any existing value. This way registration sees the claim extractEmail chose, even if it
        // came from "upn": a map holding only upn gains an email entry with the same value. The
        // saved user's id and account are then passed to Intercom asynchronously.
        if (!authenticationService.isExistingEmail(email)) {
            log.info("Registering new OAuth2 user: {}", email);

            // Ensure email is set for registration
            userDetailMap.put(EMAIL, email);

            // Register the user and get the saved user object
            User newUser = registrationService.register(userDetailMap);

            // Create contact in Intercom
            intercomService.createUserAsync(email, newUser.getId().toString(), false, newUser.getAccount());
        }
    }

    /**
     * Sets up the OAuth2 user session: updates the last login time, builds the authentication
     * and stores the security context in the session.
     */
    private Authentication setupOAuth2UserSession(String email, HttpServletRequest request,
                                           HttpServletResponse response)
                                           throws NotFoundException {

        // The lookup ignores case, so an email differing from the stored one only by letter case
        // still matches. A null result becomes NotFoundException, which onAuthenticationSuccess
        // wraps in ServletException.
        User user = userDao.findByUserEmailIgnoreCase(email);
        if (user == null) {
            throw new NotFoundException("User " + email + " not found");
        }

        // Update last login time
        Date now = new Date();
        user.setLastLoginTime(now);
        // The login time is saved before the authorities and details are built, so those calls see
        // the updated user.
        userDao.save(user);

        // Check if user logged in today
        if (request != null && request.getRequestURL().toString().contains("/login")) {
            // Compares the calendar day of the stored last-login time, taken in the server's
            // default time zone, with today's date. This runs only when the request URL contains
            // "/login".
            boolean loggedToday = user.getLastLoginTime() != null && LocalDate.now().atStartOfDay().isEqual(
                    user.getLastLoginTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay());
            // getSession() creates a session if none exists; the flag is stored there as a Boolean
            // attribute.
            request.getSession().setAttribute("loggedToday", loggedToday);
        }

        // Authorities come from AuthenticationService for this user and request, not from the
        // OAuth2 scopes or claims.
        List<SimpleGrantedAuthority> authorities = authenticationService.getAuthorityList(user, request);

        // Create new authentication with the user's email as the principal
        UsernamePasswordAuthenticationToken newAuth =
            new UsernamePasswordAuthenticationToken(email, email, authorities);

        // The token built above uses the email as both principal and credentials; this map from
        // setupUserDetails becomes its details.
        Map<String, Object> userDetails = authenticationService.setupUserDetails(user, request, true);
        newAuth.setDetails(userDetails);

        // Set the authentication in the security context
        SecurityContextHolderStrategy securityContextStrategy =
            SecurityContextHolder.getContextHolderStrategy();
        // A fresh context is created through the holder strategy rather than editing the current
        // one, so the OAuth2 token no longer appears in this thread's context.
        SecurityContext context = securityContextStrategy.createEmptyContext();
        context.setAuthentication(newAuth);
        securityContextStrategy.setContext(context);

        // Save the security context to the session
        SecurityContextRepository securityContextRepository =
            new HttpSessionSecurityContextRepository();
        // Persisting to the HTTP session is what keeps the user logged in on later requests;
        // setting the holder alone lasts only for the current request.
        securityContextRepository.saveContext(context, request, response);

        // Runs last, once the security context is in place for this user.
        authenticationService.initiazeSessionComponents(user);

        log.info("OAuth2 user session established for: {} with email as principal", email);
        // Handed back so the parent success handler receives this token rather than the OAuth2
        // one.
        return newAuth;
    }

    /**
     * Extracts email from OAuth2 user attributes using common claim names.
     */
    private String extractEmail(Map<String, String> attributes) {
        // Try common email claim names
        if (attributes.containsKey(EMAIL)) {
            // Claims are tried in a fixed order: email, emailAddress, preferred_username, then
            // upn. The first key present wins, even when its value is not in email form; for
            // example, preferred_username is returned even if upn also exists. Because null values
            // were dropped earlier, a present key always has a non-null value.
            return attributes.get(EMAIL);
        }
        if (attributes.containsKey("emailAddress")) {
            return attributes.get("emailAddress");
        }
        if (attributes.containsKey("preferred_username")) {
            return attributes.get("preferred_username");
        }
        if (attributes.containsKey("upn")) {
            return attributes.get("upn");
        }

        // A null email is passed on unchanged to the existence check, registration and lookup that
        // follow.
        log.warn("Could not extract email from OAuth2 user attributes");
        return null;
    }
}
