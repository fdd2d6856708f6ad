/*
 * Resolves the current account from the deployment profile. On-premise it uses the lowest-id
 * account; otherwise it uses the account of the session user. Name, id and SMTP status all go
 * through getAccountBasedOnProfile, so each call reads the profile and store again. When no
 * account is found, the name and id are null and SMTP reads as false.
 */
package com.calvitra.domain;

import static java.lang.Boolean.FALSE;

import com.calvitra.infrastructure.ProfileInfo;

import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class AccountInfoStore implements AccountInfo {

    public final ProfileInfo profileInfo;
    public final AccountStore accountStore;
    public final SessionDetails sessionDetails;

    @Override
    public Optional<Account> getOnPremAccount() {
        // The account with the smallest id is taken as the on-premise account, and a null result
        // becomes an empty Optional.
        return Optional.ofNullable(accountStore.findFirstByOrderByIdAsc());
    }

    @Override
    public Optional<Account> getAccountFromCurrentUser() {
        // With no session user the result is empty rather than an exception.
        Optional<User> user = Optional.ofNullable(sessionDetails.getSessionUser());
        return user.map(User::getAccount);
    }

    @Override
    public Optional<Account> getAccountBasedOnProfile() {

        return profileInfo.isOnPremiseProfile()
                ? getOnPremAccount()
                : getAccountFromCurrentUser();
    }

    @Override
    public String getAccountName() {
        return getAccountBasedOnProfile()
                .map(Account::getAccountName)
                .orElse(null);
    }

    @Override
    public Boolean isSmtpConfigured() {
        return getAccountBasedOnProfile()
                .map(Account::isSmtpConfigured)
                .orElse(false);
    }

    @Override
    public boolean isSelfRegistrationAllowed() {
        Optional<Account> account = getOnPremAccount();
        // All three must hold. isSmtpConfigured uses the profile-chosen account, which on-premise
        // is the same lowest-id account read here.
        return profileInfo.isOnPremiseProfile() && isSelfRegisterEnabled(account) && isSmtpConfigured();
    }

    private boolean isSelfRegisterEnabled(Optional<Account> account) {
        // An empty account maps to empty, so the method returns FALSE.
        Optional<Boolean> result = account.map(acct -> acct.getAccountSettings().isEnableSelfRegister());
        return result.orElse(FALSE);
    }

    @Override
    public Long getAccountId() {
        return getAccountBasedOnProfile()
                .map(Account::getId)
                .orElse(null);
    }

    @Override
    public boolean isOnPremiseProfile() {
        return profileInfo.isOnPremiseProfile();
    }
}
