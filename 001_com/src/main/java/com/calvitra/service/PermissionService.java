/*
 * Answers access questions for the current request by combining account settings, the session
 * user, the SAML setting and the deployment profile; each method reads the injected beans at call
 * time and keeps no state of its own.
 */
package com.calvitra.service;

import com.calvitra.domain.AccountInfo;
import com.calvitra.domain.SessionDetails;
import com.calvitra.domain.User;
import com.calvitra.helper.AuthenticationSettingInfo;
import com.calvitra.infrastructure.ProfileInfo;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class PermissionService {
    private final ProfileInfo profileInfo;
    private final AccountInfo accountInfo;
    private final SessionDetails sessionDetails;
    private final AuthenticationSettingInfo authenticationSettingInfo;

    /**
     * Delegates straight to the account bean, so the answer follows whatever that account
     * currently reports.
     */
    public boolean isSelfRegistrationAllowed() {
        return accountInfo.isSelfRegistrationAllowed();
    }

    /**
     * Stops users without the system admin role from logging into the System Admin site when on-premise
     * and SAML authentication is enabled.
     *
     * Access is only restricted when all of the following are true:
     *  1. There is a user in the current session.
     *  2. SAML authentication IS configured.
     *  3. Current application profile IS on premise.
     * In that case the result is whether the user has the system admin role; otherwise access is allowed.
     * @return true when the current user is allowed access to the admin site, false otherwise
     */
    public boolean isSystemAdminLoginAllowed(boolean hasSystemAdminRole) {
        // The session may hold no user, so the result is wrapped rather than dereferenced.
        Optional<User> user = Optional.ofNullable(sessionDetails.getSessionUser());

        // Any failed condition short-circuits to true; the role flag comes from the caller and is
        // never checked against the user found in the session.
        if (user.isEmpty() || !(authenticationSettingInfo.isSAMLEnabled() && profileInfo.isOnPremiseProfile())){
            return true;
        }
        return hasSystemAdminRole;
    }
}
