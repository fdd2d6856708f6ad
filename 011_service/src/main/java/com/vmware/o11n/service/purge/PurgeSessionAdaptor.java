/*
 * Checks every registered session's user token against the authentication provider and
 * force-releases sessions whose token is rejected. For each session id from the registry it loads
 * the stored token and a delegatable token from the session manager, skipping the session when
 * either is null. A false validation result or a BadCredentialsException releases the session; any
 * other exception is only logged, leaving the session in place. Counts and elapsed time are
 * logged, and the method returns NullStatistics.NULL_TASK_INFO instead of collecting statistics.
 */
package com.vmware.o11n.service.purge;

import ch.dunes.login.DelegatableUserToken;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.security.auth.ITokenValidationProvider;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.session.ISessionManager;
import com.vmware.o11n.security.session.ISessionRegistry;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

/**
 * This adaptor check authentication session against the authentication
 * provider. If user token belonging to such session is invalid - session
 * is released (removed from all relevant components).
 */
@Component("authenticationSessionPurgeAdaptor")
public class PurgeSessionAdaptor implements IPurgeAdaptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(PurgeSessionAdaptor.class);

    @Autowired
    private ISessionRegistry sessionRegistry;

    @Autowired
    private ITokenValidationProvider validationProvider;

    @Autowired
    private ISessionManager sessionManager;

    @Override
    public IStatistics purge() throws Exception {
        final List<String> sessions = sessionRegistry.listAllSessions();

        LOGGER.info("Started verification of " + sessions.size() + " session(s) against the authentication provider.");
        int processedCounter = 0;
        int invalidSessionCounter = 0;

        final long startTime = System.currentTimeMillis();
        for(String sessionId : sessions) {
            final IVcoUserToken vcoUserToken = sessionRegistry.loadTokenFor(sessionId, false);
            // token is not logged in -> continue!
            if(vcoUserToken == null) {
                continue;
            }

            final DelegatableUserToken<? extends IUserToken> delegatableToken = sessionManager.delegateTokenFor(sessionId);
            if(delegatableToken == null) {
                continue;
            }

            try {
                // Only sessions that reach validation are counted, so the logged total can be
                // smaller than the registry size; for 10 sessions of which 3 lack a token, it
                // reports 7.
                processedCounter++;
                if(!validationProvider.validate(delegatableToken, vcoUserToken.getAuthorities())) {
                    // user token is invalid -> unregister session
                    LOGGER.info("User token with id {} is invalid. Removing related session with id {}.",
                            delegatableToken.getId(), sessionId);
                    sessionManager.forceUserSessionRelease(sessionId);
                    invalidSessionCounter++;
                }
            } catch (BadCredentialsException badCred) {
                LOGGER.info("User token with id {} is invalid. Reason {}. Removing related session with id {}.",
                        delegatableToken.getId(), badCred.getMessage(), sessionId);
                LOGGER.debug(badCred.getMessage(), badCred);
                sessionManager.forceUserSessionRelease(sessionId);
                invalidSessionCounter++;
            } catch(AuthenticationException e) {
                LOGGER.error("Validity ot user token can not be confirmed/rejected. Reason {}", e.getMessage(), e);
            } catch(Exception e) {
                LOGGER.error("Validity ot user token can not be confirmed/rejected. Reason {}", e.getMessage(), e);
            }
        }

        final long totalTime = System.currentTimeMillis() - startTime;
        LOGGER.info("Verified {} unique session(s) in " + totalTime + "ms. Found {} invalid session(s).", processedCounter, invalidSessionCounter);
        // No timing or counts are reported through statistics; they appear only in the log message
        // above.
        return NullStatistics.NULL_TASK_INFO;
    }

    /**
     * These accessors let the injected collaborators be read or replaced after construction; purge
     * uses whichever instances are set when it runs.
     */
    public ISessionManager getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(ISessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public ITokenValidationProvider getValidationProvider() {
        return validationProvider;
    }

    public void setValidationProvider(ITokenValidationProvider validationProvider) {
        this.validationProvider = validationProvider;
    }

    public ISessionRegistry getSessionRegistry() {
        return sessionRegistry;
    }

    public void setSessionRegistry(ISessionRegistry sessionRegistry) {
        this.sessionRegistry = sessionRegistry;
    }
}
