/*
 * Resolves a SAML relying party registration by id and rebuilds it so that the service provider's
 * entity id and assertion consumer URL follow the base URL of the current request. Everything else
 * comes from the stored registration: the asserting party's entity id, verification credentials,
 * single sign-on location and signing preference, plus the relying party's own signing and
 * decryption credentials and its request-signing flag. Because each call derives its URLs from the
 * request it receives, one registration id can serve several host names.
 */
package com.calvitra.security.saml;

import com.calvitra.service.BaseUrlService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.web.RelyingPartyRegistrationResolver;

/**
 * Custom RelyingPartyRegistrationResolver that resolves SAML relying party registrations
 * based on the current base URL.
 *
 * This resolver takes a RelyingPartyRegistrationRepository and resolves the registration
 * by resetting the entityId and assertion consumer service location based on the current
 * base URL.
 */
public class CustomRelyingPartyRegistrationResolver implements RelyingPartyRegistrationResolver {

    /**
     * Source of the stored registrations; it is only read here and never updated with the rebuilt
     * copy.
     */
    private final RelyingPartyRegistrationRepository registrationRepository;

    /**
     * Stateful: setBaseUrl records a value from the request that getBaseUrl later returns, so the
     * two calls must run in that order.
     */
    private final BaseUrlService baseUrlService;

    public CustomRelyingPartyRegistrationResolver(RelyingPartyRegistrationRepository registrationRepository,
                                                  BaseUrlService baseUrlService) {
        this.registrationRepository = registrationRepository;
        this.baseUrlService = baseUrlService;
    }

    /**
     * Resolves a RelyingPartyRegistration based on the provided registrationId.
     * If not found, returns null. If found, returns a new RelyingPartyRegistration
     * with updated metadata based on the current base URL.
     *
     * @param request The HTTP servlet request
     * @param registrationId The registration ID to resolve
     * @return The resolved RelyingPartyRegistration, or null if none is found
     */
    @Override
    public RelyingPartyRegistration resolve(HttpServletRequest request, String registrationId) {

        // Find the registration in the repository
        final RelyingPartyRegistration registration =
            registrationRepository.findByRegistrationId(registrationId);

        // If not found, return null
        if (registration == null) {
            // An unknown id yields null, and the caller decides how to handle it.
            return null;
        }

        // Set the baseUrl in the baseUrlService from the current request
        baseUrlService.setBaseUrl(request);

        // For a base URL B, the entity id becomes B + "/saml/metadata" and the assertion consumer
        // location becomes B + "/saml/SSO". Credentials are copied by adding the stored
        // collections into the builder's new ones.
        String baseUrl = baseUrlService.getBaseUrl();

        // Create new RelyingPartyRegistration with context-aware settings
        return RelyingPartyRegistration.withRegistrationId(registration.getRegistrationId())
                                   .entityId(baseUrl + "/saml/metadata")
                                   .assertionConsumerServiceLocation(baseUrl + "/saml/SSO")
                                   .assertingPartyMetadata(party -> party
                                       .entityId(registration.getAssertingPartyMetadata().getEntityId())
                                       .verificationX509Credentials(
                                           c -> c.addAll(registration.getAssertingPartyMetadata()
                                                                 .getVerificationX509Credentials()))
                                       .singleSignOnServiceLocation(registration.getAssertingPartyMetadata()
                                                                        .getSingleSignOnServiceLocation())
                                       .wantAuthnRequestsSigned(registration.getAssertingPartyMetadata()
                                                                    .getWantAuthnRequestsSigned()))
                                   .authnRequestsSigned(registration.isAuthnRequestsSigned())
                                   .signingX509Credentials(
                                       c -> c.addAll(registration.getSigningX509Credentials()))
                                   .decryptionX509Credentials(
                                       c -> c.addAll(registration.getDecryptionX509Credentials()))
                                   .build();
    }
}
