/*
 * Converts a validated Saml2Authentication into an application authentication whose principal is
 * the user loaded by the SAML name. The token takes its authorities and name from that user, and
 * its credentials and initial authenticated flag from the SAML result. Its details map holds only
 * the user's username, stored under the key "email".
 */
package com.calvitra.security.saml;

import com.calvitra.service.sso.VTUserDetailsServiceImpl;

import java.util.Collection;
import java.util.HashMap;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.stereotype.Component;

@Component
public class DefaultSAMLAuthenticationConverter implements SAMLAuthenticationConverter {

    private final VTUserDetailsServiceImpl vtUserDetailsService;

    @Override
    public Authentication convert(Saml2Authentication saml2Authentication) {
        // The cast requires loadUserByName to return a Spring Security User; any other type throws
        // ClassCastException here.
        User vtUserPrincipal = (User) vtUserDetailsService.loadUserByName(saml2Authentication.getName());
        return new SAMLAuthenticationToken(vtUserPrincipal, saml2Authentication);
    }

    public DefaultSAMLAuthenticationConverter(final VTUserDetailsServiceImpl vtUserDetailsService) {
        this.vtUserDetailsService = vtUserDetailsService;
    }

    private static class SAMLAuthenticationToken implements Authentication {
        private final User principal;
        private final Saml2Authentication saml2Authentication;
        private final HashMap<String, Object> details;
        private boolean authenticated;

        public SAMLAuthenticationToken(User principal, Saml2Authentication saml2Authentication) {
            this.principal = principal;
            this.saml2Authentication = saml2Authentication;
            // The flag is copied once, so a later setAuthenticated call changes only this token,
            // not the wrapped Saml2Authentication.
            this.authenticated = saml2Authentication.isAuthenticated();
            this.details = new HashMap<>();
            // The username is stored as the "email" detail, so code that reads details treats the
            // username as the email.
            details.put("email", principal.getUsername());
        }

        @Override
        public Collection<? extends GrantedAuthority> getAuthorities() {
            // Authorities come from the loaded user, not from the SAML assertion.
            return principal.getAuthorities();
        }

        @Override
        public Object getCredentials() {
            // Credentials still come from the SAML result, so they reflect whatever the provider
            // placed there.
            return saml2Authentication.getCredentials();
        }

        @Override
        public Object getDetails() {
            return details;
        }

        @Override
        public Object getPrincipal() {
            return principal;
        }

        @Override
        public boolean isAuthenticated() {
            return authenticated;
        }

        @Override
        public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
            this.authenticated = isAuthenticated;
        }

        @Override
        public String getName() {
            // Matches the username stored in details, so getName and the "email" detail always
            // agree.
            return principal.getUsername();
        }

    }
}
