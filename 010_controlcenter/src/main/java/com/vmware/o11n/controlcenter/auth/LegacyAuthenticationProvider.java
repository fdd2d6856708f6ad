/*
 * Checks logins against a properties file that maps each username to a password digest, either
 * plain MD5 hex or the salted SHA-512 form. Every attempt first passes a per-username failure
 * tracker that may delay or refuse it. Only password matches and mismatches are recorded.
 * changeCredentials can verify the old login, then checks the new password's strength and rewrites
 * the file so it holds just the new user.
 */
package com.vmware.o11n.controlcenter.auth;

import ch.dunes.util.SHASaltDigestHelper;

import com.vmware.o11n.controlcenter.auth.failurehandling.AuthFailures;
import com.vmware.o11n.controlcenter.auth.failurehandling.AuthFailuresTracker;
import com.vmware.o11n.controlcenter.auth.password.PasswordStrengthValidator;
import com.vmware.o11n.controlcenter.auth.password.WeakPasswordException;
import com.vmware.o11n.controlcenter.edit.PropertiesEditor;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.configuration.Configuration;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;

public class LegacyAuthenticationProvider 
	extends ControlCenterAuthProvider
	implements InitializingBean {
	
	private File passwdFile;
	
	@Autowired
	private AuthFailuresTracker authFailuresTracker;

	@Autowired
	private PasswordStrengthValidator passwordStrengthValidator;
	
	/**
	 * Left empty: retrieveUser already compares the password, so no further check runs.
	 */
	@Override
	protected void additionalAuthenticationChecks(
			UserDetails userDetails,
			UsernamePasswordAuthenticationToken authentication)
			throws AuthenticationException {
	}

	@Override
	protected UserDetails retrieveUser(String username,
			UsernamePasswordAuthenticationToken authentication)
					throws AuthenticationException  {
		
		// The delay runs before anything else, so even an attempt that is then refused pays it.
		AuthFailures failures = authFailuresTracker.track(username);
		failures.delay();
		if (!failures.canProceed()) {
			return error("Bad Credentials");
		}

		Configuration props;
		try {
			props = this.load();
		} catch (IOException e) {
			return error(null);
		}

		String digest = props.getString(username);
		// Unknown users and unreadable files fail without trackFailure, so they do not count
		// toward the tracker.
		if (digest == null) {
			return  error(null);
		} 
			
		// digests without the salted SHA-512 prefix are plain MD5 hex
		if (!digest.startsWith("SHA512WithSalt:")) {
			String pwd = DigestUtils.md5Hex((String) authentication.getCredentials());
			if (pwd.equals(digest)) {
				failures.trackSuccess();
				return user(username);
			}
			
			failures.trackFailure();
			return error("Bad Credentials");
		}
		
		if (SHASaltDigestHelper.check((String) authentication.getCredentials(),digest)) {
			failures.trackSuccess();
			return user(username);
		}
		
		failures.trackFailure();
		return error("Bad Credentials");
	}
	
	public void changeCredentials(String newUsername, String newPassword, String oldUsername, String oldPassword) throws IOException, WeakPasswordException {
		// An old username given without a password throws at once through error.
		if (oldUsername != null && oldPassword == null) {
			error("Bad Credentials");
		}
		if (oldPassword != null && oldUsername != null) {
			// Verification reuses retrieveUser, so a wrong old password throws
			// AuthenticationServiceException and also counts as a tracked failure, with its delay.
			this.retrieveUser(oldUsername, new UsernamePasswordAuthenticationToken(oldUsername,oldPassword));
		}
		
		passwordStrengthValidator.validateStregth(newPassword);
		this.updateCredentials(newUsername,newPassword);
	}

	public void updateCredentials(String username, String newPassword) throws IOException {
		PropertiesEditor editor = new PropertiesEditor(passwdFile, false);
		Configuration res = editor.getConfiguration();
		// Clearing first leaves the file holding only the new username, so a rename drops the old
		// entry.
		res.clear();
		res.setProperty(username,  SHASaltDigestHelper.digest(newPassword));
		editor.backupAndSave();
	}
	
	private Configuration load() throws IOException {
		PropertiesEditor editor = new PropertiesEditor(passwdFile, false);
		return editor.getConfiguration();
	}

	public File getPasswdFile() {
		return passwdFile;
	}

	public void setPasswdFile(File passwdFile) {
		this.passwdFile = passwdFile;
	}
	
}
