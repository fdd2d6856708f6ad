package ch.dunes.login.ldap;

import java.util.List;

import javax.naming.NamingException;

/**
 * Fills the members of a lazily loaded member collection on first access.
 */
public interface MemberInitializationCallback<T extends LdapElement> {

	void populate(List<T> members, String tenant, String name, String domain) throws NamingException;
}
