/*
 * A mutable request bean for changing login credentials: new user name, new password and old
 * password. All are plain strings and null until set.
 */
package com.vmware.o11n.controlcenter.auth;

public class PasswordChangeRequest {
	private String newUsername;
	private String newPassword;
	private String oldPassword;

	public String getNewUsername() {
		return newUsername;
	}

	public void setNewUsername(String newUsername) {
		this.newUsername = newUsername;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}
}
