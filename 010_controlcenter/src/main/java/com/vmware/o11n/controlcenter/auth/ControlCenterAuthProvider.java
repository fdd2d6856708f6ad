/*
 * Spring Security provider base that hands user lookup and credential checks to a delegate,
 * providerImpl. doAfterPropertiesSet points that delegate at the legacy provider only when
 * config.auth.mode is "legacy". Without a delegate every lookup here fails, so only a subclass's
 * own path can log anyone in. changeCredentials writes new credentials through the legacy
 * provider, makes it the delegate and records legacy mode in the configuration.
 */
package com.vmware.o11n.controlcenter.auth;

import com.vmware.o11n.controlcenter.auth.password.WeakPasswordException;
import com.vmware.o11n.controlcenter.config.Configuration;

import java.io.IOException;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;

public abstract class ControlCenterAuthProvider extends AbstractUserDetailsAuthenticationProvider{
	
	private ControlCenterAuthProvider providerImpl = null;
	@Autowired
	protected Configuration configuration;
	private LegacyAuthenticationProvider legacyProvider;

	protected final UserDetails user(String username) {
		// The password slot is a placeholder: credentials are verified in retrieveUser, and the
		// additionalAuthenticationChecks shown here never compare it. Every user gets the single
		// ROLE_ADMIN authority.
		return new User(username, "<<no password>>", Collections.singletonList(new SimpleGrantedAuthority("ROLE_ADMIN")));
	}
	
	/**
	 * Never returns; the UserDetails return type only lets callers write "return error(...)". A
	 * null message becomes the generic default.
	 */
	protected UserDetails error(String msg) {
		if (msg == null) {
			 msg = "cannot perform authentication";
		}
		
		throw new AuthenticationServiceException(msg);
	}
	
	@Override
	protected void doAfterPropertiesSet() throws Exception {
		super.doAfterPropertiesSet();
		String authMode = configuration.getConfig("config.auth.mode");
		if ("legacy".equals(authMode)) {
			providerImpl = legacyProvider;
		}
	}

	@Override
	protected void additionalAuthenticationChecks(
			UserDetails userDetails,
			UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken)
			throws AuthenticationException {
		if (providerImpl != null) {
			providerImpl.additionalAuthenticationChecks(userDetails, usernamePasswordAuthenticationToken);
		}
	}
	
	@Override
	protected UserDetails retrieveUser(String username, UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken)
			throws AuthenticationException {
		// until a password is set (legacy mode) only the local user of DefaultAuthProvider logs in
		if (providerImpl == null) {
			return error(null);
		}
		return providerImpl.retrieveUser(username, usernamePasswordAuthenticationToken);
	}
	
	public void changeCredentials(String username, String newPassword, String oldUsername, String oldPassword) throws IOException, WeakPasswordException {
		// With a legacy delegate, the old username and password are verified first. Otherwise they
		// are passed as null, so no old-credential check happens and the new ones are written
		// directly.
		if (providerImpl instanceof LegacyAuthenticationProvider) {
			legacyProvider.changeCredentials(username, newPassword, oldUsername, oldPassword);
		} else {
			legacyProvider.changeCredentials(username, newPassword, null, null);
		}
		
		// Reached only if the legacy change did not throw, so a failed check or a weak password
		// leaves the delegate and the mode unchanged.
		providerImpl = legacyProvider;
		configuration.setConfig("config.auth.mode", "legacy");
	}
	
	public ControlCenterAuthProvider getProviderImpl() {
		return providerImpl;
	}

	public void setProviderImpl(ControlCenterAuthProvider providerImpl) {
		this.providerImpl = providerImpl;
	}

	public LegacyAuthenticationProvider getLegacyProvider() {
		return legacyProvider;
	}

	public void setLegacyProvider(LegacyAuthenticationProvider legacyProvider) {
		this.legacyProvider = legacyProvider;
	}
}
