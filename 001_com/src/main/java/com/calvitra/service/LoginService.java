/*
 * Answers the checks a sign-in or password-reset page needs (self-registration, SMTP, SAML and
 * support email). It passes reset, token and session requests straight to the authentication and
 * token services. It holds no state beyond its injected collaborators, so each method is a single
 * lookup or delegation.
 */
package com.calvitra.service;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountInfo;
import com.calvitra.domain.AuthToken;
import com.calvitra.domain.User;
import com.calvitra.domain.UserStore;
import com.calvitra.exceptions.AccountExpiredException;
import com.calvitra.helper.AuthenticationSettingInfo;
import com.calvitra.infrastructure.ProfileInfo;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URISyntaxException;
import java.util.Optional;

import javassist.NotFoundException;

import org.springframework.stereotype.Service;

@Service
public class LoginService {

    private final AuthenticationService authenticationService;
    private final TokenService tokenService;
    private final UserStore userDao;
    private final AuthenticationSettingInfo authenticationSettingInfo;
    private final ProfileInfo profileInfo;
    private final AccountInfo accountInfo;

    public boolean isSelfRegistrationAllowed() {
        return this.accountInfo.isSelfRegistrationAllowed();
    }

    /**
     * SMTP counts as enabled only on the on-premise profile and only when the account info reports
     * it configured; on other profiles this is always false.
     */
    public boolean isSmtpEnabled() {
        return this.profileInfo.isOnPremiseProfile() && this.accountInfo.isSmtpConfigured();
    }

    /**
     * The email match ignores case. The user must exist, because its account is read without a
     * null check.
     */
    public Account getAccountByUsername(final String username) {
        final User user = this.userDao.findByUserEmailIgnoreCase(username);
        return user.getAccount();
    }

    public boolean isSAMLEnabled() {
        return this.authenticationSettingInfo.isSAMLEnabled();
    }

    public boolean resetPasswordEmail(final String email) throws URISyntaxException {
        return this.authenticationService.sendResetPasswordEmail(email);
    }

    /**
     * May throw AccountExpiredException from the token service instead of returning false.
     */
    public boolean isTokenValid(final String token) throws AccountExpiredException {
        return this.tokenService.isTokenValid(token);
    }

    public boolean processResetPasswordFlow(final String token, final String newPassword) {
        return this.authenticationService.processResetPasswordFlow( token, newPassword);
    }

    public AuthToken getToken(final String token) {
        return this.tokenService.getToken(token);
    }

    /**
     * The session is created for the email stored in the token, with the request handed on to the
     * authentication service.
     */
    public void createSession(final HttpServletRequest request, final AuthToken authToken) throws NotFoundException {
        this.authenticationService.createSession(authToken.getEmail(), request);
    }

    /**
     * A support email is offered only on the on-premise profile, taken from its on-prem account.
     * It is empty on other profiles, when no such account exists, or when that account's email is
     * null.
     */
    public Optional<String> getSupportEmail() {
        if (this.profileInfo.isOnPremiseProfile()) {
            return this.accountInfo.getOnPremAccount().map(Account::getSupportEmail);
        }
        return Optional.empty();
    }

    /**
     * All collaborators are constructor-injected.
     */
    public LoginService(final AuthenticationService authenticationService,
                        final TokenService tokenService,
                        final UserStore userDao,
                        final AuthenticationSettingInfo authenticationSettingInfo,
                        final ProfileInfo profileInfo,
                        final AccountInfo accountInfo) {
        this.authenticationService = authenticationService;
        this.tokenService = tokenService;
        this.userDao = userDao;
        this.authenticationSettingInfo = authenticationSettingInfo;
        this.profileInfo = profileInfo;
        this.accountInfo = accountInfo;
    }
}
