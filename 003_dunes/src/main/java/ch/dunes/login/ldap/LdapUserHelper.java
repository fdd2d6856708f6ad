package ch.dunes.login.ldap;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

public class LdapUserHelper {

	/**
	 * Two DNs name the same element when they are equal as LDAP names (attribute types and values
	 * compared case-insensitively, spaces around separators ignored), e.g. "CN=Bob,DC=x" and
	 * "cn=bob, dc=x". A DN that does not parse is compared as text, ignoring case.
	 */
	public static boolean areTwoLdapElementsSame(String dn1, String dn2) {
		if (dn1 == null || dn2 == null) {
			return dn1 == dn2;
		}
		try {
			return new LdapName(dn1).equals(new LdapName(dn2));
		} catch (InvalidNameException e) {
			return dn1.equalsIgnoreCase(dn2);
		}
	}
}
