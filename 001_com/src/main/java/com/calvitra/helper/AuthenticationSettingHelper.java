/*
 * Looks up the authentication setting that applies to the running deployment and derives a SAML
 * flag and an auth type from it. The other two methods both go through getAuthenticationSetting.
 * Under the on-premise profile it takes the stored setting with the lowest id. Otherwise it takes
 * the setting stored for the current account id.
 */
package com.calvitra.helper;

import com.calvitra.domain.AccountInfo;
import com.calvitra.domain.AuthenticationSetting;
import com.calvitra.domain.AuthenticationSettingStore;
import com.calvitra.infrastructure.ProfileInfo;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class AuthenticationSettingHelper implements AuthenticationSettingInfo {

    private final ProfileInfo profileInfo;
    private final AccountInfo accountInfo;
    private final AuthenticationSettingStore authenticationSettingStore;



    @Override
    public Boolean isSAMLEnabled() {
        // A missing setting gives false, never null, and the match is case-sensitive, so an auth
        // type of "saml" also gives false.
        return getAuthenticationSetting()
                .map(v -> v.getAuthtype().equals("SAML"))
                .orElse(false);
    }

    @Override
    public String getAuthType() {
        // Gives null rather than an empty string when no setting is found, so callers must check
        // for null.
        return getAuthenticationSetting()
                .map(AuthenticationSetting::getAuthtype)
                .orElse(null);
    }

    @Override
    public Optional<AuthenticationSetting> getAuthenticationSetting() {
        if (profileInfo.isOnPremiseProfile()) {
            return Optional.ofNullable(authenticationSettingStore.findFirstByOrderByIdAsc());
        }

        return Optional.ofNullable(
                authenticationSettingStore.findOneByAccountid(accountInfo.getAccountId())
        );
    }

    public AuthenticationSettingHelper(
            final ProfileInfo profileInfo,
            final AccountInfo accountInfo,
            final AuthenticationSettingStore authenticationSettingStore) {
        this.profileInfo = profileInfo;
        this.accountInfo = accountInfo;
        this.authenticationSettingStore = authenticationSettingStore;
    }
}
