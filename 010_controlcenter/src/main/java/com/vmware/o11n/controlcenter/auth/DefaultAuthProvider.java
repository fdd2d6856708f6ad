/*
 * At startup, generates a random password, writes it under the key _local into the local auth
 * file, and limits that file to its owner. retrieveUser accepts _local with that password only
 * from 127.0.0.1. Every other login goes to the base class, which uses the legacy delegate or
 * fails.
 */
package com.vmware.o11n.controlcenter.auth;

import ch.dunes.log.IgnoredException;

import com.vmware.o11n.controlcenter.edit.PropertiesEditor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.util.EnumSet;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 *  Default Auth works for local host only. Allows the init admin (installer) to login.
 */
public class DefaultAuthProvider extends ControlCenterAuthProvider {
	
	private static final String LOCALHOST = "127.0.0.1";
	private static final String LOCAL_USERNAME = "_local";
	private static final int LOCAL_PASSWORD_LENGTH = 60;
	
	@Autowired
	private SecureRandom random;
	
	private String password;
	
	@Override
	protected void doAfterPropertiesSet() throws Exception {
		// The base step runs first so the delegate is chosen. A new password is made on each
		// startup, so the one written by an earlier run stops matching.
		super.doAfterPropertiesSet();
		createDirectLoginFile();
	}

	/**
	 * only in local case with the generated password - return user.
	 * if not - delegate to super.
	 */
	@Override
	protected UserDetails retrieveUser(String username, UsernamePasswordAuthenticationToken token) throws AuthenticationException {
		WebAuthenticationDetails details = (WebAuthenticationDetails) token.getDetails();
		
		if (LOCALHOST.equals(details.getRemoteAddress())) {
			if (token.getCredentials().equals(password) && token.getPrincipal().equals(LOCAL_USERNAME)) {
					return user(LOCAL_USERNAME);
			} else {
				return super.retrieveUser(username, token);
			}
		} else {
			return super.retrieveUser(username, token);
		}
	}


	private void createDirectLoginFile() throws IOException {
		password = makeRandomPassword();
		File file = configuration.getControlCenterLocalAuthFile();
		PropertiesEditor editor = new PropertiesEditor(file, false);
		editor.getConfiguration().setProperty(LOCAL_USERNAME, password);
		editor.save();
		try {
			// Setting owner-only permissions fails on file systems without POSIX attributes; that
			// failure is ignored and the file keeps its default permissions.
			Files.setPosixFilePermissions(file.toPath(), EnumSet.of(PosixFilePermission.OWNER_READ,  PosixFilePermission.OWNER_WRITE));
		} catch (Exception e) {
			IgnoredException.ignore(e);
		}
	}

	/**
	 * Generates a URL-safe Base64 password from random bytes.
	 */
	private String makeRandomPassword() {
		// 60 random bytes encode to 80 Base64 characters, with no padding because 60 is divisible
		// by 3.
		byte[] randomness = new byte[LOCAL_PASSWORD_LENGTH]; 
		random.nextBytes(randomness);
		return Base64.encodeBase64URLSafeString(randomness);
	}

	
}
