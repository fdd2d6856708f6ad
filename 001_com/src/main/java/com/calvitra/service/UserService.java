/*
 * Builds unsaved User objects from an email address and account, and passes users to
 * RegistrationService for registration.
 */
package com.calvitra.service;

import com.calvitra.domain.Account;
import com.calvitra.domain.User;
import com.calvitra.helper.AuthenticationSettingInfo;
import com.calvitra.infrastructure.ProfileInfo;

import java.net.URISyntaxException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserService {

	@Autowired
	private RegistrationService registrationService;
	@Autowired
	private AuthenticationSettingInfo authenticationSettingInfo;
	@Autowired
	private ProfileInfo profileInfo;

	/**
	 * The email also serves as the user name. Email activation is required unless the on-premise
	 * profile runs with SAML enabled; for example, on-premise without SAML gives true.
	 */
	public User createNewUser(String emailAddress, Account account) {
		return User.builder().userName(emailAddress).userEmail(emailAddress).account(account).isEmailActivationRequired(!this.profileInfo.isOnPremiseProfile() || !this.authenticationSettingInfo.isSAMLEnabled()).build();
	}

	/**
	 * Most arguments come from the user, including its own account; the account parameter only
	 * supplies the usage tier.
	 */
	public User registerNewUser(User user, Account account) throws URISyntaxException {
		return registrationService.registration(user.getUserEmail(), user.getSocialId(), user.getFirstName(), user.getLastName(), user.getAccount(), user.isEmailActivationRequired(), account.getUsageTier(), null, false, user.isCGSignup(), user.getUserPass());
	}
	
}
