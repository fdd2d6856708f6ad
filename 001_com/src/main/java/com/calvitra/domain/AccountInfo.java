/*
 * Contract for resolving the account in play, either the on-premise account or the session user's,
 * and for reading its name, id and mail settings.
 */
package com.calvitra.domain;

import java.util.Optional;

/**
 * Answers questions about the single account at hand.
 */
public interface AccountInfo {

    boolean isOnPremiseProfile();
    Optional<Account> getOnPremAccount();
    Optional<Account> getAccountFromCurrentUser();
    Optional<Account> getAccountBasedOnProfile();
    String getAccountName();
    Long getAccountId();
    Boolean isSmtpConfigured();
    boolean isSelfRegistrationAllowed();

}
