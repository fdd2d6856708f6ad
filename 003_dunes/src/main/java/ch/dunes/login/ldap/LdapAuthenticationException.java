/*
 * Checked exception signalling a failed LDAP authentication, with an optional message; loginUser
 * and both connect methods declare it.
 */
package ch.dunes.login.ldap;

import java.io.Serializable;

/**
 * Exception indicating an authentication exception.
 */
public class LdapAuthenticationException extends Exception implements Serializable
{

    private static final long serialVersionUID = 1L;

    public LdapAuthenticationException()
    {
    }


    public LdapAuthenticationException(String message)
    {
	super(message);
    }
}
