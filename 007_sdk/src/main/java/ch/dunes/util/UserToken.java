/*
 * Immutable name and password credentials. The user name also serves as the principal.
 */
package ch.dunes.util;

import ch.dunes.vso.sdk.api.IUsernamePasswordToken;

/**
 * Plain user name and password credentials.
 */
public class UserToken implements IUsernamePasswordToken
{
    private static final long serialVersionUID = 1L;

    private final String userName;
    private final String password;

    public UserToken(String userName, String password)
    {
	this.userName = userName;
	this.password = password;
    }

    @Override
    public Object getPrincipal()
    {
	return userName;
    }

    @Override
    public String getUserName()
    {
	return userName;
    }

    @Override
    public char[] getPassword()
    {
	// Each call builds a new char array from the stored string, and returns null when no password
	// was given.
	return password == null ? null : password.toCharArray();
    }
}
