package ch.dunes.login.ldap;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.net.URI;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

/**
 * The LDAP_* strings are property key names, and the DEFAULT_* strings are LDAP object class,
 * attribute and filter names.
 */
public interface ILdapFactory {
    public final static String LDAP_URL = "ch.dunes.ldap.url";
    public final static String LDAP_PRINCIPAL_PATTERN_PROPERTY = "ch.dunes.ldap.principal";
    public final static String LDAP_PASSWORD_PATTERN_PROPERTY = "ch.dunes.ldap.password";
    public final static String LDAP_GROUP_SEARCH_PATTERN_PROPERTY = "ch.dunes.ldap.group-search";
    public final static String LDAP_GROUP_SEARCH_PATTERN_DEFAULT = "%base";
    // The group name to be used as administrators group
    public final static String LDAP_VCO_ADMIN_GROUP = "ch.dunes.ldap.vso-admin-group";
    public final static String LDAP_USER_SEARCH_PATTERN_PROPERTY = "ch.dunes.ldap.user-search";
    public final static String LDAP_USER_SEARCH_PATTERN_DEFAULT = "%base";
    // Disables the caching mechanism.
    public final static String LDAP_CACHE_DISABLED = "ch.dunes.ldap.cache-disabled";
    // Timeout of an operation to Ldap.
    public final static String LDAP_FETCH_TIMEOUT = "ch.dunes.ldap.timeout";
    // Follow Ldap links instead of fetching the canonical element
    public final static String LDAP_DEREF_LINK_IN_SEARCH = "ch.dunes.ldap.deref-link-in-search";
    public final static String LDAP_FILTER_ATTRIBUTE_IN_SEARCH = "ch.dunes.ldap.filter-attribute-in-search";
    /* Connection pool size.               */
    public final static String LDAP_POOL_SIZE = "ch.dunes.ldap.pool.size";
    public final static String LDAP_LDAP_SOFTWARE = "ch.dunes.ldap.ldap-software";

    /**
     * This is the same text as the standard JNDI key Context.SECURITY_AUTHENTICATION. It must keep
     * this exact spelling to be recognised in a JNDI environment.
     */
    public final static String LDAP_SECURITY_AUTHENTICATION = "java.naming.security.authentication";

    /**
     * Follow LDAP connection in case of redirection
     */
    public final static String LDAP_REFERRAL = "java.naming.referral";

    /**
     * Each of these defaults has a matching getter below, and each getter has a getCustom
     * counterpart.
     */
    public static final String DEFAULT_USER_OBJECT_CLASS = "user";
    public static final String DEFAULT_GROUP_OBJECT_CLASS = "group";
    public static final String DEFAULT_MEMBER_TAG = "member";
    public static final String DEFAULT_MEMBER_OF_TAG = "memberOf";
    public static final String DEFAULT_MEMBER_ATTR_VALUE_TAG = "dn";
    public static final String DEFAULT_DOMAIN_OBJECT_CLASS = "domain";
    public static final String DEFAULT_COMPUTER_OBJECT_CLASS = "computer";
    public static final String DEFAULT_OU_OBJECT_CLASS = "organizationalUnit";
    public static final String DEFAULT_CONTAINER_OBJECT_CLASS = "container";
    public static final String DEFAULT_DOMAIN_ID_TAG = "dc";
    public static final String DEFAULT_GROUP_NAME_TAG = "name";
    public static final String DEFAULT_USER_NAME_TAG = "displayName";
    public static final String DEFAULT_MAIL_NAME_TAG = "mail";
    public static final String DEFAULT_USER_ID_TAG = "uid";
    public static final String DEFAULT_CN_TAG = "cn";
    public static final String DEFAULT_DESCRIPTION_TAG = "description";
    /**
     * This is an OR filter that matches the same $INPUT against name, uid, ou and dc. Any
     * substitution has to replace all four occurrences.
     */
    public static final String DEFAULT_PARTID = "|(name=$INPUT)(uid=$INPUT)(ou=$INPUT)(dc=$INPUT)";
    
    /**
     * LdapElement.initWithProperties reads the tenant id under this key. The leading colon keeps
     * it distinct from attribute names such as "dn" or "cn".
     */
    public static final String DEFAULT_TENANT_ID = ":tenantId";
    
	/**
	 * LdapElement.getLdapUri copies the scheme, user info, host and port of at most the first two
	 * entries.
	 */
	public URI[] getLdapUri();
	
	/**
	 * Formats a ldap namesapce removing any resource part 
	 */
	public String getFormattedNamesapce(String namespace);
	
	/**
	 * LdapElement.reload delegates here.
	 */
	public void reloadElement(LdapElement elt) throws NamingException;
	
	public DunesQueryResult searchElements(String namespace, DunesQuery queryDescription) throws NamingException;
	
	public DunesQueryResult searchElementsWithoutMembers(String rootDomain, DunesQuery user) throws NamingException;

	/**
	 * Unlike the other finders, this one works on a caller-supplied context.
	 */
	public LdapElement findLdapElement(String namespace, InitialLdapContext ctx, String distinguishedName) throws NamingException;

	public LdapElement findElement(String namespace, String userid) throws NamingException;

	public LdapUser findUser(String namespace, String userid) throws NamingException;

	public LdapGroup findGroup(String namespace, String groupid) throws NamingException;
	
	public LdapGroup findGroupByObjectSID(String namespace, String groupObjectSID) throws NamingException;
	
	/**
	 * Authenticate the user and return the user object. The namespace is an existing domain name.
	 * 
	 * @param namespace domain name
	 * @param userid user id
	 * @param password clear text password
	 * @throws NamingException an invalid user / password combination
	 * @throws LdapAuthenticationException if the authentication fails
	 */
	public LdapUser loginUser(String namespace, String userid, char[] password) throws NamingException, LdapAuthenticationException;
	
	/**
	 * Connect using default config
	 */
	public ILdapFactory connect() throws NamingException, LdapAuthenticationException;
	
	/**
	 * Connect using the given properties
	 */
	public ILdapFactory connect(Properties properties) throws NamingException, LdapAuthenticationException;

	/**
	 * Disconnect this ldap connector
	 * @throws NamingException
	 */
	public void disconnect() throws NamingException;
	
	/**
	 * Return the root domain of the opened connector
	 */
	public LdapDomain getRootDomain(String namespace) throws NamingException; 
	
	/**
	 * Return the value of the given attribute of the element.
	 */
	public Object getAttribute(LdapElement elt, String attributeName, InitialLdapContext ctx) throws NamingException;
	
	/**
	 * Set the value of the given attribute of the element.
	 */
	public void setAttribute(LdapElement elt, String attributeName, Object value, InitialLdapContext ctx) throws NamingException;


	/**
	 *  Find all the attributes of this entry
	 */
	public Attributes getElementAttributes(String distinguishedName) throws NamingException;

	/**
	 * Invalidate the cached values.
	 */
	public void invalidate()  throws NamingException;

	/** Return if further operations should consider to have any potential user stored */
	public boolean hasUsers();

    /**
    * Set the communication timeout.
    * @param timeout the new timeout value
    */
   void setRequestTimeout(final int timeout);

   /**
    * return the communication timeout value
    * @return the communication timeout value.
    */
   int getRequestTimeout();

	/**
	 * These are the names in effect. LdapElement uses getCnTag and getDescriptionTag to pick
	 * attributes and property keys.
	 */
	public String getUserObjectClass();
	public String getGroupObjectClass();
	public String getMemberTag();
	public String getMemberOfTag();
	public String getMemberAttrValueTag();
	public String getDomainObjectClass();
	public String getComputerObjectClass();
	public String getOuObjectClass();
	public String getContainerObjectClass();
	public String getDomainIdTag();
	public String getGroupNameTag();
	public String getUserNameTag();
	public String getMailTag();
	public String getUserIdTag();
	public String getCnTag();
	public String getDescriptionTag();
	/**
	 * This corresponds to DEFAULT_PARTID. Its custom counterpart is named getCustomIdPart.
	 */
	public String getPartId();
	
	/**
	 * These are the custom counterparts of the getters above, plus the list of used attributes.
	 */
	public String getCustomUserObjectClass();
	public String getCustomGroupObjectClass();
	public String getCustomMemberTag();
	public String getCustomMemberOfTag();
	public String getCustomMemberAttrValueTag();
	public String getCustomDomainObjectClass();
	public String getCustomComputerObjectClass();
	public String getCustomOuObjectClass();
	public String getCustomContainerObjectClass();
	public String getCustomDomainIdTag();
	public String getCustomGroupNameTag();
	public String getCustomUserNameTag();
	public String getCustomMailTag();
	public String getCustomUserIdTag();
	public String getCustomCnTag();
	public String getCustomDescriptionTag();
	public String getCustomIdPart();
	public String[] getCustomLdapUsedAttributes();
	
	public String getM_ldapSoftware();
}
