package ch.dunes.login.ldap;

import ch.dunes.log.IgnoredException;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract element describing an LDAP object containing its distinguished name.
 */
public abstract class LdapElement implements Serializable {
    protected static final Logger log = LoggerFactory.getLogger(LdapElement.class);

	private final static boolean DEBUG = false;
	
	private static final long serialVersionUID = 2L;
	
	/**
	 * The factory is not serialized, so a deserialized element has a null factory. Only the DN,
	 * common name, info and tenant id survive.
	 */
	private transient ILdapFactory m_factory;
	private String m_distinguishedName;
	private String m_cnName=null;
	protected String m_info=null;
	private String tenantId;
	
	protected String getStringAttribute(Attributes attrs, final String name) throws NamingException {
		Attribute att = attrs.get(name);
		// Only Attribute.get(), one value, is returned for a multi-valued attribute. An absent
		// attribute gives null.
		return (att!=null ? att.get().toString() : null);
	}
	
	/**
	 * Dump all attributes of this object
	 */
	private void dumpAttributes(Attributes attrs) throws NamingException {
		System.out.println("********* "+getDistinguishedName()+" ***************");
		NamingEnumeration<?> aIter = attrs.getAll();
		while (aIter!=null && aIter.hasMore()) {
			BasicAttribute at = (BasicAttribute) aIter.nextElement();			
			System.out.println("\t"+at);
		}
		System.out.println("****************************************************");
	}
	
	/**
	 * Initialize the specialized attributes of this element.
	 * @param attrs
	 * @throws NamingException
	 */
	public abstract void init(InitialLdapContext ctx, Attributes attrs) throws NamingException;

	/**
	 * Ensure that the contained values are in agreement with the original values.
	 */
	public abstract void validate(InitialLdapContext ctx, Attributes attrs) throws NamingException;
	
	public LdapElement(ILdapFactory factory) {
		m_factory = factory;
	}

	public ILdapFactory getFactory() {
		return this.m_factory;
	}

	public String getDn() {
		return this.m_distinguishedName;
	}
	
	/**
	 * Return the unique Ldap identifier for this object
	 */
	public String getDistinguishedName() {
		return this.m_distinguishedName;
	}
	
	/**
	 * Ensure that the object is still in a "sane" state, by fetching information again from service.
	 */
	public void reload() throws NamingException {
		getFactory().reloadElement(this);
	}

	public String getTenantId() {
		return tenantId;
	}

	/**
	 * Return a displayable uri
	 * @return the factory URIs with this element's distinguished name as path
	 */
	public URI[] getLdapUri()  {
		URI[] uri = getFactory().getLdapUri();
		URI[] newUri = null ;
		try {
			newUri = new URI[uri.length];
			for (int i = 0; i < newUri.length && i < uri.length; i++) {
				newUri[i] = new URI(uri[i].getScheme(), uri[i].getUserInfo(), uri[i].getHost(), uri[i].getPort(), "/"+getDistinguishedName(), null, null); 
			}			
		} catch (URISyntaxException e) {
			IgnoredException.ignore(e);
		}
		return newUri;
	}

	/**
	 * The DN may be set once. Setting the same value again is allowed, which validateElement
	 * relies on. Any different value, null included, throws IllegalStateException.
	 */
	private void initDistinguishedName(String newName) {
		if(m_distinguishedName != null && !m_distinguishedName.equals(newName)) {
			throw new IllegalStateException("Cannot change the distinguished name of an LDAP element: old: " + m_distinguishedName + "; new: " + newName);
		}
		this.m_distinguishedName = newName;
	}

	/**
	 * Initialize the element from the given LDAP attributes.
	 */
	void initElement(InitialLdapContext ctx, Attributes attrs, Name name, boolean isSubCtx) throws NamingException {
		if(DEBUG)
			dumpAttributes(attrs);
		// The DN must be set before the common name lookup, because the fallback parses it.
		// Subclass init runs last, after DN, cn and info are set.
		initDistinguishedName(name.toString());
		
		/**
		 * Initialize the common name from its name.
		 */
		m_cnName = getStringAttribute(attrs, getFactory().getCnTag());
		if(m_cnName==null) {
			/**
			 * No common name found in the general attributes. Extract the value from the distinguishedName
			 */
			m_cnName = getAttributeFromName(m_distinguishedName, getFactory().getCnTag());
		}

		this.m_info = getStringAttribute(attrs, getFactory().getDescriptionTag());

		/**
		 * Now initializing the specialized attributes of this class.
		 */
		init(ctx, attrs);
	}
	
	/**
	 * Ensure that the contained values are in agreement with the original values.
	 */
	void validateElement(InitialLdapContext ctx, Attributes attrs, Name name, boolean isSubCtx) throws NamingException {
		if(DEBUG)
			dumpAttributes(attrs);
		// The stored DN must match the one from the server, otherwise this throws.
		initDistinguishedName(name.toString());
		
		/**
		 * Initialize the common name from its name.
		 */
		m_cnName = getStringAttribute(attrs, getFactory().getCnTag());
		if(m_cnName==null) {
			/**
			 * No common name found in the general attributes. Extract the value from the distinguishedName
			 */
			m_cnName = getAttributeFromName(m_distinguishedName, getFactory().getCnTag());
		}

		this.m_info = getStringAttribute(attrs, getFactory().getDescriptionTag());
		/**
		 * Now validate the specialized attributes of this class.
		 */
		validate(ctx, attrs);		
	}

	protected String getAttributeFromName(String dnName, String tag) {
		String ret = null;
		if(dnName != null) {
			// indexOf gives -1 when "tag=" is absent, which makes ouIndex equal tag.length() and
			// fails the check. For example, DN "cn=Bob,ou=Users" with tag "cn" gives ouIndex 3 and
			// the comma at 6, so the result is "Bob". If the tag is the last RDN, with no comma
			// after it, the result is null.
			final int ouIndex = dnName.indexOf(tag+"=")+1+tag.length();
			if(ouIndex>tag.length()) {
				final int nextIndex = dnName.indexOf(",", ouIndex);
				if(nextIndex>-1)
					ret = dnName.substring(ouIndex, nextIndex);
			}
		}
		return ret;
	}

	/** 
	 * Initialize the element from its java props representation 
	 **/
	protected void initWithProperties(Properties prop) {
		// This is the only place that sets tenantId.
		initDistinguishedName(prop.getProperty("dn"));
		m_cnName = prop.getProperty(getFactory().getCnTag());
		m_info = prop.getProperty(getFactory().getDescriptionTag());
		tenantId = prop.getProperty(ILdapFactory.DEFAULT_TENANT_ID);
	}

	public String getCommonName() {
		return m_cnName;
	}
	
	public String getDisplayInfo() {
		return m_info;
	}
		
	/**
	 * Test if the other value is the same as this object.
	 */
	public boolean same(LdapElement other) {
		boolean result = false;
		// A null argument is never the same.
		if(other!=null)
			return LdapUserHelper.areTwoLdapElementsSame(getDistinguishedName(), other.getDistinguishedName());
		return result;
	}
	
	@Deprecated
	public boolean isMemberOfGroup(LdapGroup grp) {
		return isMemberOf(grp);
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof LdapElement)) return false;
		return same((LdapElement) obj);
	}
	
	private int cachedHashCode;
	@Override
	public int hashCode() {
		// Zero means the hash is not computed yet, so a null DN, or one hashing to 0, is
		// recomputed on every call. LdapName makes DN spellings it treats as equal hash alike.
		if(this.cachedHashCode != 0) {
			return this.cachedHashCode;
		}
		String dn = this.getDistinguishedName();
		if(dn != null) {
			try {
				LdapName name = new LdapName(dn);
				this.cachedHashCode = name.hashCode();
			}
			catch(InvalidNameException e) {
				log.trace("Failed to parse LDAP name of an element: " + dn, e);
				this.cachedHashCode = dn.hashCode();
			}
		}
		return this.cachedHashCode;
	}
	
	/**
	 * Verify if the current element belongs to the tested element
	 * @param e ldap element
	 */
	public boolean isMemberOf(LdapElement e) {
		// no element is member of null
		if (e == null) {
			return false;
		}
		
		// A fresh visited set is created for each query.
		return this.internalIsMemberOf(e, new HashSet<LdapElement>());
	}
	
	protected boolean internalIsMemberOf(LdapElement e, Set<LdapElement> alreadyProcessedElements) {
		// Elements already visited end that path with false, so cyclic memberships terminate.
		if (alreadyProcessedElements.contains(this)) {
			return false; // prevent stack overflow
		}
		alreadyProcessedElements.add(this);
		
		// An element counts as a member of itself.
		if(same(e)) {
			return true;
		}
		
		return subclassIsMemberOf(e, alreadyProcessedElements);
	}
	
	/**
	 * Every subclass of LdapElement has to decide in his own way how to determine if the current object is member of parameter e.
	 * */
	protected boolean subclassIsMemberOf(LdapElement e, Set<LdapElement> alreadyProcessedElements) {
		// By default an element is a member only of itself.
		return false;
	}

	
	
}
