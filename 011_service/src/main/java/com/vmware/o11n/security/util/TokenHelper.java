package com.vmware.o11n.security.util;

import ch.dunes.util.StringUtil;
import ch.dunes.util.UserToken;
import ch.dunes.util.security.PasswordTokenUtils;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.auth.IVcoUserToken;

/**
 * The user token behind stored running credentials (user name and password, where the password
 * may carry a session id).
 */
public class TokenHelper {

    public static IUserToken userTokenFrom(String userName, String password, VcoSecurityService securityService) {
        return userTokenFrom(userName, password, securityService, true);
    }

    /**
     * A password carrying a session id gives that session's token; otherwise the credentials are
     * authenticated (a refusal throws Spring Security's exception), with a new session when
     * openSession.
     */
    public static IVcoUserToken userTokenFrom(String userName, String password, VcoSecurityService securityService, boolean openSession) {
        String sessionId = PasswordTokenUtils.extractSessionId(password);
        if (StringUtil.hasText(sessionId)) {
            IVcoUserToken token = securityService.loadTokenForSession(sessionId);
            if (token != null) {
                return token;
            }
        }
        return securityService.authenticate(new UserToken(userName, password), openSession);
    }
}
