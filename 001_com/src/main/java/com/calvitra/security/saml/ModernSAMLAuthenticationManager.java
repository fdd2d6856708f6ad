/*
 * Authenticates SAML responses in two stages. An OpenSaml5AuthenticationProvider validates a
 * Saml2AuthenticationToken and yields a Saml2Authentication, and the injected converter turns that
 * into the application's own authentication. Any other input, or a provider result that is not a
 * Saml2Authentication, is returned unchanged rather than rejected. @Primary makes this the manager
 * chosen where several AuthenticationManager beans qualify.
 */
package com.calvitra.security.saml;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml5AuthenticationProvider;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationToken;
import org.springframework.stereotype.Component;

/**
 * Custom SAML2 Authentication Manager that uses the OpenSaml5AuthenticationProvider
 * but adapts its result through a SAMLAuthenticationConverter.
 *
 * This approach:
 * 1. Reuses the validation logic in OpenSaml5AuthenticationProvider
 * 2. Delegates to the SAMLAuthenticationConverter to build the resulting authentication
 */
@Component
@Primary
public class ModernSAMLAuthenticationManager implements AuthenticationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModernSAMLAuthenticationManager.class);

    private final OpenSaml5AuthenticationProvider samlAuthenticationProvider;

    private final SAMLAuthenticationConverter authenticationConverter;

    /**
     * The qualifier selects the bean named "defaultSAMLAuthenticationConverter", which matches the
     * default bean name of the DefaultSAMLAuthenticationConverter component.
     */
    public ModernSAMLAuthenticationManager(
            @Qualifier("defaultSAMLAuthenticationConverter")
            SAMLAuthenticationConverter authenticationConverter) {
        // Created directly with default settings rather than injected. Invalid responses surface
        // as exceptions thrown from its authenticate call, which propagate out of this method.
        this.samlAuthenticationProvider = new OpenSaml5AuthenticationProvider();
        this.authenticationConverter = authenticationConverter;
    }

    @Override
    public Authentication authenticate(Authentication authentication)
            throws AuthenticationException {

        // Only handle SAML2 authentication tokens
        if (authentication instanceof Saml2AuthenticationToken saml2Auth) {

            // Use the provider for validation only
            final Authentication authenticated = samlAuthenticationProvider.authenticate(saml2Auth);

            // If validation succeeded, convert the Saml2Authentication to our custom token
            if (authenticated instanceof Saml2Authentication saml2Authentication) {
                String username = saml2Authentication.getName();
                // The name logged here is the same one the default converter uses to load the
                // user.
                LOGGER.info("SAML2 authentication for user: {}", username);

                try {
                    return authenticationConverter.convert(saml2Authentication);
                } catch (Exception e) {
                    LOGGER.error("Error when trying to convert the SAML authentication: {}", authentication.getClass().getName());
                    // Rethrown unchanged after logging only the input token's class. The precise
                    // rethrow compiles because convert declares no checked exceptions, and an
                    // AuthenticationException from the converter still reaches the failure
                    // handler.
                    throw e;
                }
            } else {
                LOGGER.info("Error on trying to authenticate: {}", authentication.getClass().getName());
                // The original, still unauthenticated Saml2AuthenticationToken is returned as is,
                // not the provider's result.
                return authentication;
            }
        }

        // For non-SAML tokens, just return the original authentication
        LOGGER.info("Non-SAML authentication: {}", authentication.getClass().getName());
        // Non-SAML tokens pass through untouched, keeping whatever authenticated flag they already
        // had.
        return authentication;
    }
}
