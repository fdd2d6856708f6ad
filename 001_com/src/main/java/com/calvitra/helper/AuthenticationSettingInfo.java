/*
 * Exposes the deployment's authentication setting, its auth type and a SAML flag.
 */
package com.calvitra.helper;

import com.calvitra.domain.AuthenticationSetting;

import java.util.Optional;

public interface AuthenticationSettingInfo {

    Boolean isSAMLEnabled();
    String getAuthType();
    Optional<AuthenticationSetting> getAuthenticationSetting();
}
