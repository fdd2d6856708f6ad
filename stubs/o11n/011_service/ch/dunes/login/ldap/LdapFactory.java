// Stand-in for the server's JNDI directory connector: keeps its settings, answers the default tag names and fails every directory operation.
package ch.dunes.login.ldap;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

public class LdapFactory implements ILdapFactory {
	private final Map<String, String> settings;
	private int requestTimeout;

	public LdapFactory(Map<String, String> settings) {
		this.settings = new HashMap<String, String>(settings);
	}

	private NamingException notAvailable() {
		return new NamingException("No directory connector in this build (" + settings.get(LDAP_URL) + ")");
	}

	@Override
	public URI[] getLdapUri() {
		return null;
	}

	@Override
	public String getFormattedNamesapce(String namespace) {
		return namespace;
	}

	@Override
	public void reloadElement(LdapElement elt) throws NamingException {
		throw notAvailable();
	}

	@Override
	public DunesQueryResult searchElements(String namespace, DunesQuery queryDescription) throws NamingException {
		throw notAvailable();
	}

	@Override
	public DunesQueryResult searchElementsWithoutMembers(String rootDomain, DunesQuery user) throws NamingException {
		throw notAvailable();
	}

	@Override
	public LdapElement findLdapElement(String namespace, InitialLdapContext ctx, String distinguishedName) throws NamingException {
		throw notAvailable();
	}

	@Override
	public LdapElement findElement(String namespace, String userid) throws NamingException {
		throw notAvailable();
	}

	@Override
	public LdapUser findUser(String namespace, String userid) throws NamingException {
		throw notAvailable();
	}

	@Override
	public LdapGroup findGroup(String namespace, String groupid) throws NamingException {
		throw notAvailable();
	}

	@Override
	public LdapGroup findGroupByObjectSID(String namespace, String groupObjectSID) throws NamingException {
		throw notAvailable();
	}

	@Override
	public LdapUser loginUser(String namespace, String userid, char[] password) throws NamingException, LdapAuthenticationException {
		throw notAvailable();
	}

	@Override
	public ILdapFactory connect() throws NamingException, LdapAuthenticationException {
		throw notAvailable();
	}

	@Override
	public ILdapFactory connect(Properties properties) throws NamingException, LdapAuthenticationException {
		throw notAvailable();
	}

	@Override
	public void disconnect() throws NamingException {
		throw notAvailable();
	}

	@Override
	public LdapDomain getRootDomain(String namespace) throws NamingException {
		throw notAvailable();
	}

	@Override
	public Object getAttribute(LdapElement elt, String attributeName, InitialLdapContext ctx) throws NamingException {
		throw notAvailable();
	}

	@Override
	public void setAttribute(LdapElement elt, String attributeName, Object value, InitialLdapContext ctx) throws NamingException {
		throw notAvailable();
	}

	@Override
	public Attributes getElementAttributes(String distinguishedName) throws NamingException {
		throw notAvailable();
	}

	@Override
	public void invalidate() throws NamingException {
		throw notAvailable();
	}

	@Override
	public boolean hasUsers() {
		return false;
	}

	@Override
	public void setRequestTimeout(final int timeout) {
		this.requestTimeout = timeout;
	}

	@Override
	public int getRequestTimeout() {
		return requestTimeout;
	}

	@Override
	public String getUserObjectClass() {
		return DEFAULT_USER_OBJECT_CLASS;
	}

	@Override
	public String getGroupObjectClass() {
		return DEFAULT_GROUP_OBJECT_CLASS;
	}

	@Override
	public String getMemberTag() {
		return DEFAULT_MEMBER_TAG;
	}

	@Override
	public String getMemberOfTag() {
		return DEFAULT_MEMBER_OF_TAG;
	}

	@Override
	public String getMemberAttrValueTag() {
		return DEFAULT_MEMBER_ATTR_VALUE_TAG;
	}

	@Override
	public String getDomainObjectClass() {
		return DEFAULT_DOMAIN_OBJECT_CLASS;
	}

	@Override
	public String getComputerObjectClass() {
		return DEFAULT_COMPUTER_OBJECT_CLASS;
	}

	@Override
	public String getOuObjectClass() {
		return DEFAULT_OU_OBJECT_CLASS;
	}

	@Override
	public String getContainerObjectClass() {
		return DEFAULT_CONTAINER_OBJECT_CLASS;
	}

	@Override
	public String getDomainIdTag() {
		return DEFAULT_DOMAIN_ID_TAG;
	}

	@Override
	public String getGroupNameTag() {
		return DEFAULT_GROUP_NAME_TAG;
	}

	@Override
	public String getUserNameTag() {
		return DEFAULT_USER_NAME_TAG;
	}

	@Override
	public String getMailTag() {
		return DEFAULT_MAIL_NAME_TAG;
	}

	@Override
	public String getUserIdTag() {
		return DEFAULT_USER_ID_TAG;
	}

	@Override
	public String getCnTag() {
		return DEFAULT_CN_TAG;
	}

	@Override
	public String getDescriptionTag() {
		return DEFAULT_DESCRIPTION_TAG;
	}

	@Override
	public String getPartId() {
		return DEFAULT_PARTID;
	}

	/**
	 * Only the URL and the directory software are read from the settings in this stub, so this
	 * getter and the custom ones below it return null whatever the settings hold.
	 */
	@Override
	public String getCustomUserObjectClass() {
		return null;
	}

	@Override
	public String getCustomGroupObjectClass() {
		return null;
	}

	@Override
	public String getCustomMemberTag() {
		return null;
	}

	@Override
	public String getCustomMemberOfTag() {
		return null;
	}

	@Override
	public String getCustomMemberAttrValueTag() {
		return null;
	}

	@Override
	public String getCustomDomainObjectClass() {
		return null;
	}

	@Override
	public String getCustomComputerObjectClass() {
		return null;
	}

	@Override
	public String getCustomOuObjectClass() {
		return null;
	}

	@Override
	public String getCustomContainerObjectClass() {
		return null;
	}

	@Override
	public String getCustomDomainIdTag() {
		return null;
	}

	@Override
	public String getCustomGroupNameTag() {
		return null;
	}

	@Override
	public String getCustomUserNameTag() {
		return null;
	}

	@Override
	public String getCustomMailTag() {
		return null;
	}

	@Override
	public String getCustomUserIdTag() {
		return null;
	}

	@Override
	public String getCustomCnTag() {
		return null;
	}

	@Override
	public String getCustomDescriptionTag() {
		return null;
	}

	@Override
	public String getCustomIdPart() {
		return null;
	}

	@Override
	public String[] getCustomLdapUsedAttributes() {
		return null;
	}

	@Override
	public String getM_ldapSoftware() {
		return settings.get(LDAP_LDAP_SOFTWARE);
	}
}
