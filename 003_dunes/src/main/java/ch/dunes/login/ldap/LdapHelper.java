package ch.dunes.login.ldap;

import ch.dunes.query.DunesQuery;

/**
 * Builds directory queries; the query element is the LDAP search filter.
 */
public class LdapHelper {

	/**
	 * @param filter an LDAP search filter, used as is
	 * @param maxResults the maximum number of results, -1 for no limit
	 */
	public static DunesQuery createCustomLdapQuery(String filter, int maxResults) {
		return new DunesQuery(filter, maxResults);
	}

	/**
	 * Groups (default group object class) whose default member attribute holds the given value,
	 * e.g. "(&(objectClass=group)(member=CN=Bob,DC=x))".
	 */
	public static DunesQuery findGroupForUser(String memberValue) {
		return createCustomLdapQuery("(&(objectClass=" + ILdapFactory.DEFAULT_GROUP_OBJECT_CLASS + ")("
				+ ILdapFactory.DEFAULT_MEMBER_TAG + "=" + escapeFilterValue(memberValue) + "))", -1);
	}

	/**
	 * Escapes the characters that are special in a filter value (RFC 4515).
	 */
	private static String escapeFilterValue(String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : String.valueOf(value).toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
