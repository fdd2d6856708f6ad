/*
 * Emulates an LDAP directory in memory for demo mode, with no network access. The constructor and
 * connect(Properties) run initialize. It parses an XML file named by a system property or, failing
 * that, the bundled demo-ldap.xml resource, and gives the reader this factory so the protected
 * create and register methods can fill the user list, group list, root domain and password table.
 * Lookups, login and search then scan those in-memory collections, optionally after a random pause
 * set by a latency system property. Most other interface methods return fixed values or do
 * nothing.
 */
package com.vmware.o11n.service.ldap;

import ch.dunes.login.ldap.ILdapFactory;
import ch.dunes.login.ldap.LdapAuthenticationException;
import ch.dunes.login.ldap.LdapDomain;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.ThreadHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.x509.X500Name;

/**
 * Demo implementation of Ldap Factory
 * <p>
 * This class provides a simple demo LDAP tree. It is not complete and done for a specific configuration. However, it can be use as-is for the demo purpose.
 */
public class DemoLdapFactory implements ILdapFactory {

	/**
	 * Instance logger named after the runtime class, so a subclass logs under its own name.
	 */
	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Created lazily by getSharedFactory; the constructor stays public, so other instances can
	 * still be built, and each one reads the configuration again.
	 */
	private static DemoLdapFactory s_shared;
	/**
	 * Users in registration order; loginUser decides on the first one whose login name matches,
	 * and connect(Properties) clears this list before reloading.
	 */
	private Vector<LdapUser> m_allUsers;
	/**
	 * Groups in registration order; findElement scans them before the users.
	 */
	private Vector<LdapGroup> m_allGroup;
	/**
	 * Set only by createDomain; it stays null if the file declares no domain or fails to parse,
	 * and getRootDomain returns it as is.
	 */
	private LdapDomain m_domain;
	/**
	 * Passwords keyed by common name, filled by registerPassword and read by loginUser.
	 */
	private Hashtable<String, String> passwordTable;
	/**
	 * Upper bound handed to ThreadHelper.randomSleep by doLatency; 0 or a negative value disables
	 * the pause.
	 */
	private long latency = 0;

	/**
	 * Return singleton
	 * 
	 * @return the singleton
	 */
	public static synchronized DemoLdapFactory getSharedFactory() {
		// The check and the assignment run inside a synchronized static method, so concurrent
		// first calls share one instance.
		if (s_shared == null) {
			s_shared = new DemoLdapFactory();
		}
		return s_shared;
	}

	public DemoLdapFactory() {
		super();
		m_allUsers = new Vector<LdapUser>();
		m_allGroup = new Vector<LdapGroup>();
		passwordTable = new Hashtable<String, String>();
		// Loading happens during construction, and any configuration problem is only logged, so a
		// bad file yields an empty directory rather than a failed constructor.
		initialize();
	}

	private void initialize() {

		XmlDemoFileReader reader = new XmlDemoFileReader(this);
		InputStream is = null;
		try {
			// A configured path that does not exist is logged, and the classpath resource is used
			// instead.
			if (System.getProperty("ch.dunes.ldap.demo-config-path") != null) {
				String path = System.getProperty("ch.dunes.ldap.demo-config-path");
				if ((new File(path)).exists()) {
					is = new FileInputStream(path);
				} else {
					log.error("Unable to find ldap demo file : " + path + ", use default one !");
				}
			}
			// Also reached when no path property is set at all.
			if (is == null) {
				is = getClass().getClassLoader().getResourceAsStream("demo-ldap.xml");
			}

			// An unparsable latency value prints the stack trace and keeps the current latency,
			// which is 0 on the first load.
			String sLatency = System.getProperty("ch.dunes.ldap.demo-latency");
			if (sLatency != null) {
				try {
					latency = Long.parseLong(sLatency);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Any exception raised from here on, including a rethrown reader error, lands in the
			// catch below and is only logged.
			reader.parseFromInputStream(is, "UTF-8");
			// Check if oke
			if (reader.hasError()) {
				// The reader collects its error instead of throwing it, so it is rethrown here to
				// reach the same logging path.
				throw reader.getError();
			}
		} catch (Exception e) {
			log.error("Unable to read ldap demo file, reason : " + e.getMessage() + "\n SYSTEM WON\'T WORK AT ALL !!!", e);
		}
	}

	protected LdapUser createUser(String cn, String username, String fullName, String base) {
		// Build the user
		java.util.Properties prop = new java.util.Properties();
		// Example: cn "jdoe" with base "OU=Users,DC=demo" gives the DN "CN=jdoe,OU=Users,DC=demo",
		// the string that findElement later compares against.
		prop.setProperty("dn", "CN=" + cn + "," + base);
		prop.setProperty("givenName", fullName);
		prop.setProperty("userPrincipalName", username);
		prop.setProperty("sAMAccountName", username);
		prop.setProperty("displayName", fullName);
		// The cn property receives fullName, not the cn argument; the cn argument appears only
		// inside the DN.
		prop.setProperty("cn", fullName);
		LdapUser user = new LdapUser(this);
		user.initWithProperties(prop);
		// register him
		m_allUsers.add(user);
		return user;
	}

	protected LdapGroup createGroup(String cn, String groupname, String base) {
		// Build description
		java.util.Properties prop = new java.util.Properties();
		// Same DN construction as for users, but groups keep the cn argument as their cn property.
		prop.setProperty("dn", "CN=" + cn + "," + base);
		prop.setProperty("cn", cn);
		prop.setProperty("name", groupname);
		LdapGroup group = new LdapGroup(this);
		group.initWithProperties(prop);
		m_allGroup.add(group);
		return group;
	}

	protected void createDomain(String cn, String name, String base) {
		// Each call replaces the previous domain, so only the last one created is kept.
		m_domain = new LdapDomain(this);
		java.util.Properties prop = new java.util.Properties();
		prop.setProperty("dn", "CN=" + cn + "," + base);
		prop.setProperty("name", name);
		m_domain.initWithProperties(prop);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see ch.dunes.login.ldap.ILdapFactory#getLdapUri()
	 */
	public java.net.URI[] getLdapUri() {
		// Returns a one-element array holding a fixed local URI; nothing in this class connects to
		// it.
		java.net.URI[] ret = null;
		try {
			ret = new URI[1];
			ret[0] = new URI("ldap://localhost:777/dc=demo,dc=dunes,dc=ch");
		} catch (URISyntaxException e) {
			// oups, should not append...
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see ch.dunes.login.ldap.ILdapFactory#getFormattedNamesapce(java.lang.String)
	 */
	public String getFormattedNamesapce(String basePattern) {
		// Formatting does not matters for the emulation...
		return basePattern;
	}

	public void reloadElement(LdapElement element) throws NamingException {
		// No reload in the demo
	}

	/**
	 * Returns the first element whose DN equals fullName when both are parsed as X500Name. Groups
	 * are checked before users, so a group wins over a user with the same DN, and tenantId is not
	 * used. Null is returned when nothing matches, and also when fullName or any stored DN fails
	 * to parse, because the IOException ends the whole scan.
	 */
	public LdapElement findElement(String tenantId, String fullName) throws NamingException {
		doLatency();
		Vector<LdapElement> all = new Vector<LdapElement>();
		all.addAll(m_allGroup);
		all.addAll(m_allUsers);
		try {
			sun.security.x509.X500Name toSerachName = new sun.security.x509.X500Name(fullName);
			Iterator<LdapElement> iter = all.iterator();
			while (iter.hasNext()) {
				LdapElement element = iter.next();
				// Check if it is the one we were looking for
				sun.security.x509.X500Name elementName = new sun.security.x509.X500Name(element.getDistinguishedName());
				if (elementName.equals(toSerachName)) {
					return element;
				}
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	public LdapUser findUser(String tenantId, String fullName) throws NamingException {
		// Precondition: the DN must name a user, because a group result cannot be cast to
		// LdapUser.
		return (LdapUser) findElement(tenantId, fullName);
	}

	public LdapGroup findGroup(String tenantId, String fullName) throws NamingException {
		// Same lookup as findUser, so here the DN must name a group.
		return (LdapGroup) findElement(tenantId, fullName);
	}

	/**
	 * Always throws, with the SID as the message, so callers see every SID lookup as not found.
	 */
	public LdapGroup findGroupByObjectSID(String tenantId, String objectSID) throws NamingException {
		// For test purpose, return not found in any case
		throw new NamingException(objectSID);
	}

	/**
	 * Decides on the first user whose login name matches. That user is returned if the password
	 * equals the one registered under its common name; otherwise "Bad password" is thrown at once
	 * and later users are not tried. tenantId is not used, and "Unknown username" is thrown when
	 * no user matches.
	 */
	public LdapUser loginUser(String tenantId, String username, char[] password) throws NamingException, LdapAuthenticationException {
		doLatency();
		// Since the fullname is constitute by the CN, wer should serach for it...
		Iterator<LdapUser> iter = m_allUsers.iterator();
		while (iter.hasNext()) {
			LdapUser user = iter.next();
			if (user.isMatchingLoginName(username)) {
				String cn = user.getCommonName();
				String internalPwd = passwordTable.get(cn);
				// The char array is copied into a String so it can be compared with the stored
				// password.
				String thisPwd = new String(password);
				if (internalPwd.equals(thisPwd)) {
					return user;
				}
				// Non matching password
				throw new LdapAuthenticationException("Bad password");
			}
		}
		throw new LdapAuthenticationException("Unknown username");
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see ch.dunes.login.ldap.ILdapFactory#connect()
	 */
	public ILdapFactory connect() throws NamingException, LdapAuthenticationException {
		// There is no connection to open, so the factory itself is returned.
		return this;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see ch.dunes.login.ldap.ILdapFactory#disconnect()
	 */
	public void disconnect() throws NamingException {
		// No action
	}

	public LdapDomain getRootDomain(final String tenantId) throws NamingException {
		// The same domain is returned for every tenant; it is null if none was loaded.
		return m_domain;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see ch.dunes.login.ldap.ILdapFactory#getAttribute(ch.dunes.login.ldap.LdapElement, java.lang.String, javax.naming.ldap.InitialLdapContext)
	 */
	public Object getAttribute(LdapElement element, String key, InitialLdapContext context) throws NamingException {
		// Not simulated in the dmeo
		return null;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see ch.dunes.login.ldap.ILdapFactory#setAttribute(ch.dunes.login.ldap.LdapElement, java.lang.String, java.lang.Object, javax.naming.ldap.InitialLdapContext)
	 */
	public void setAttribute(LdapElement element, String key, Object value, InitialLdapContext context) throws NamingException {
		// Not simulated in the dmeo
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see ch.dunes.login.ldap.ILdapFactory#invalidate()
	 */
	public void invalidate() throws NamingException {
		// No cache here...
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see ch.dunes.login.ldap.ILdapFactory#hasUsers()
	 */
	public boolean hasUsers() {
		// In any case, return true for a demo !
		return true;
	}

	/**
	 * Returns every user followed by every group, because isMatchingQuery accepts all elements.
	 * The query string is still computed, so the query and its query element must not be null. The
	 * reported count equals the list size; for example, 3 users and 2 groups give 5.
	 */
	public DunesQueryResult searchElements(final String tenantId, DunesQuery query) throws NamingException {
		doLatency();
		// Serach all users an match it
		Vector<Serializable> result = new Vector<Serializable>();
		String matchingString = query.getQueryElement().toString();
		// Users
		Iterator<LdapUser> iter = m_allUsers.iterator();
		while (iter.hasNext()) {
			LdapElement user = iter.next();
			if (isMatchingQuery(user, matchingString)) {
				result.add(user);
			}
		}
		// Group
		Iterator<LdapGroup> iterG = m_allGroup.iterator();
		while (iterG.hasNext()) {
			LdapElement group = iterG.next();
			if (isMatchingQuery(group, matchingString)) {
				result.add(group);
			}
		}
		return new DunesQueryResult(result, result.size());
	}

	/**
	 * Tests if query is matching
	 * 
	 * @param element
	 * @param query
	 * @return true if matching
	 */
	protected boolean isMatchingQuery(LdapElement element, String query) {
		// Not implemented in the demo
		return true;
	}

	/**
	 * Set the password
	 * 
	 * @param cn
	 * @param password
	 */
	protected void registerPassword(String cn, String password) {
		// A later registration under the same common name replaces the earlier password.
		passwordTable.put(cn, password);

	}

	/**
	 * Return information
	 */
	public String getInfo() {
		// The header has no trailing newline, so the domain section starts on the same line.
		StringBuffer buffer = new StringBuffer();
		buffer.append("LDAP DEMO Information");
		buffer.append("- Domain -\n\t" + m_domain + "\n");
		buffer.append("- Users - \n");
		Iterator<LdapUser> iterU = m_allUsers.iterator();
		while (iterU.hasNext()) {
			LdapUser user = iterU.next();
			buffer.append("\t" + user.toString() + "\n");
		}

		buffer.append("- Groups -\n");
		Iterator<LdapGroup> iterG = m_allGroup.iterator();
		while (iterG.hasNext()) {
			LdapGroup group = iterG.next();
			buffer.append("\t" + group.toString() + "\n");
		}
		return buffer.toString();
	}
    
	/**
	 * Delegates to findElement; the context is not used.
	 */
	public LdapElement findLdapElement(final String tenantId, InitialLdapContext ctx, String fullName) throws NamingException {
		return this.findElement(tenantId, fullName);
    }
    
	/**
	 * Sleeps a random time bounded by the configured latency, if any
	 */
	protected void doLatency() {
		// An interruption is printed and swallowed, so the calling lookup continues without the
		// rest of the pause.
		if (latency > 0) {
			try {
				ThreadHelper.randomSleep(latency);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return the latency
	 */
	public long getLatency() {
		return latency;
	}

	/**
	 * @param newLatency
	 *            the latency to set
	 */
	public void setLatency(long newLatency) {
		// Takes effect on the next doLatency call; a reload through connect(Properties) overwrites
		// it only when the latency system property is set.
		latency = newLatency;
	}
    
	/**
	 * (non-Javadoc)
	 * 
	 * @see ch.dunes.login.ldap.ILdapFactory#connect(java.util.Properties)
	 */
	public ILdapFactory connect(Properties props) {
		// Users and groups are cleared before reloading, but the password table and the domain are
		// not. Re-registered names are overwritten, and passwords for names no longer in the file
		// remain. The props argument is not used.
		m_allUsers.clear();
		m_allGroup.clear();
		initialize();
		// okey
		return this;
	}

	/**
	 * The value is ignored, and getRequestTimeout keeps returning 1000.
	 */
	public void setRequestTimeout(int requestTimeout) {
		// not relevant
		

	}

	public int getRequestTimeout() {
		// default.
		return 1000;
	}


    /**
     * (non-Javadoc)
     * @see ch.dunes.login.ldap.ILdapFactory#getUserObjectClass()
     */
    public String getUserObjectClass() {
        // This method and the ones after it return fixed schema names for the emulated directory;
        // they do not depend on the loaded file.
        return "user";
    }


    /**
     * (non-Javadoc)
     * @see ch.dunes.login.ldap.ILdapFactory#getGroupObjectClass()
     */
    public String getGroupObjectClass() {
        return "group";
    }


    public String getMemberTag() {
        return "member";
    }


    public String getMemberOfTag() {
        return "memberOf";
    }


    public String getMemberAttrValueTag() {
        return "dn";
    }


    public String getDomainObjectClass() {
        return "domain";
    }


    public String getComputerObjectClass() {
        return "computer";
    }


    public String getOuObjectClass() {
        return "organizationalUnit";
    }


    public String getContainerObjectClass() {
        return "container";
    }


    public String getDomainIdTag() {
        return "dc";
    }


    public String getGroupNameTag() {
        return "name";
    }


    public String getUserNameTag() {
        return "displayName";
    }


    public String getMailTag() {
        return "mail";
    }


    public String getUserIdTag() {
        return "uid";
    }


    public String getCnTag() {
        return "cn";
    }


    public String getDescriptionTag() {
        return "description";
    }


    public String getPartId() {
        // Filter template in which $INPUT is the placeholder for the searched value, tried against
        // name, uid, ou and dc in a single OR clause.
        return "|(name=$INPUT)(uid=$INPUT)(ou=$INPUT)(dc=$INPUT)";
    }


    /**
     * Every custom schema value is an empty string, and getCustomLdapUsedAttributes returns an
     * empty array.
     */
    public String getCustomUserObjectClass() {
        return "";
    }


    public String getCustomGroupObjectClass() {
        return "";
    }


    public String getCustomMemberTag() {
        return "";
    }


    public String getCustomMemberOfTag() {
        return "";
    }


    public String getCustomMemberAttrValueTag() {
        return "";
    }


    public String getCustomDomainObjectClass() {
        return "";
    }


    public String getCustomComputerObjectClass() {
        return "";
    }


    public String getCustomOuObjectClass() {
        return "";
    }


    public String getCustomContainerObjectClass() {
        return "";
    }


    public String getCustomDomainIdTag() {
        return "";
    }


    public String getCustomGroupNameTag() {
        return "";
    }


    public String getCustomUserNameTag() {
        return "";
    }


    public String getCustomMailTag() {
        return "";
    }


    public String getCustomUserIdTag() {
        return "";
    }


    public String getCustomCnTag() {
        return "";
    }


    public String getCustomDescriptionTag() {
        return "";
    }


    public String getCustomIdPart() {
        return "";
    }


    public String[] getCustomLdapUsedAttributes() {
        return new String[0];
    }

    public String getM_ldapSoftware() {
        // Identifies the directory software as the demo.
        return "Demo";
    }

    public Attributes getElementAttributes(String name) throws NamingException {
        // Not supported by the demo; callers get an unchecked exception rather than a
        // NamingException.
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }
    
    public DunesQueryResult searchElementsWithoutMembers(String tenantId, DunesQuery query) throws NamingException {
        // Same as getElementAttributes: unsupported, and the failure is unchecked.
        throw new UnsupportedOperationException("Not implemented yet!!!");
    }
	
}
