/*
 * Picks the login mechanism from the stored SAML setting: SAML2 when the flag is enabled, form
 * login otherwise.
 */
package com.calvitra.security;

import com.calvitra.helper.AuthenticationSettingInfo;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class AuthenticationConfigService {
    
    private final AuthenticationSettingInfo authenticationSettingInfo;

    public AuthenticationMethod getAuthenticationMethod() {
        // Boolean.TRUE.equals treats a null flag like false, so an unset setting yields
        // FORM_LOGIN.
        return Boolean.TRUE.equals(authenticationSettingInfo.isSAMLEnabled()) ? AuthenticationMethod.SAML2: AuthenticationMethod.FORM_LOGIN;
    }

}
