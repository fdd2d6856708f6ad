/*
 * Spring-managed entry point that owns one shared ILdapFactory and exposes lookup, search and
 * login through it. After its properties are set, it reads the authentication provider system
 * property (default "ldap") and loads the LDAP properties file only for that provider. It then
 * builds the factory once: the demo factory when the ch.dunes.ldap.demo system property is true,
 * an LdapFactory built from the properties for the ldap provider, or a factory from the SSO
 * service otherwise. A failed connect is logged and the factory is kept, and every public
 * operation first calls checkFactoryState, which retries connect until one succeeds.
 */
package com.vmware.o11n.service.ldap;

import ch.dunes.login.ldap.ILdapFactory;
import ch.dunes.login.ldap.LdapAuthenticationException;
import ch.dunes.login.ldap.LdapDomain;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapFactory;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.EncryptHelper;
import ch.dunes.vso.sdk.api.TenantAwareUsernamePasswordToken;

import com.vmware.o11n.security.services.ISsoRuntimeService;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.StringUtils;

public class LdapCenterImpl implements ILdapCenter, InitializingBean {

	/**
	 * Static logger used for connection errors; the instance logger below handles everything else.
	 */
	protected final static Logger LOG = LoggerFactory.getLogger(LdapCenterImpl.class);
	/** Logger */
	protected Logger log = LoggerFactory.getLogger(getClass());

	/** To user for properties */
	private Properties m_ldapProperties = new Properties();

	/** Path where you can find the ldap properties **/
	private String m_propertiesPath;

	/** Shared ldap factory */
	private ILdapFactory sharedFactory;

	/**
	 * Provider name read in afterPropertiesSet; only "ldap" causes the properties file to be
	 * loaded.
	 */
	private String authProvider;

	/**
	 * Flag indicating that connection establishment has succeeded.
	 */
	private volatile boolean hasConnectSucceeded = false;

	/** Service providing SSO specific functionality. */
	@Autowired(required = false)
	private ISsoRuntimeService ssoRuntimeService;

	// ------------------- Spring usage ---------------------------------------------

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	public void afterPropertiesSet() throws Exception {

		authProvider = System.getProperty("ch.dunes.authentication.provider", "ldap");

		// A missing properties file makes initProperties throw, which aborts bean initialization,
		// whereas a failed connection is only logged.
		if ("ldap".equals(authProvider)) {
			initProperties();
		}

		// Runs for every provider, and only after the properties it reads have been loaded.
		connectToLdap();

		log.info("LDAP Center started.");

	}

	public LdapDomain getLdapDomain(final String tenantId) {

		LdapDomain result = null;
		// Throws IllegalStateException if no factory exists; a NamingException from the factory is
		// logged, and null is returned.
		checkFactoryState();

		// Do it
		try {

			result = sharedFactory.getRootDomain(tenantId);

		} catch (NamingException e) {

			log.warn("Unable to fetch root domain from LDAP : " + e.getMessage() + "[" + e.getClass().getName() + "]");
			log.debug(e.getMessage(), e);
		}
		return result;
	}

	public DunesQueryResult searchLdapElements(final String tenantId, DunesQuery query) {
		DunesQueryResult result = null;
		checkFactoryState();

		try {
			result = sharedFactory.searchElements(tenantId, query);
		} catch (NamingException e) {
			log.warn("Unable to fetch all elements from LDAP : " + e.getMessage() + "[" + e.getClass().getName() + "]");
			log.debug(e.getMessage(), e);
			// Unlike the find methods, a search failure is rethrown unchecked instead of returning
			// null.
			throw new RuntimeException(e);
		}
		return result;
	}

	public LdapElement findLdapElement(final String tenantId, String fullLdapName) {

		LdapElement result = null;
		checkFactoryState();

		// Do it
		try {

			result = sharedFactory.findElement(tenantId, fullLdapName);

		} catch (NamingException e) {

			log.warn("Unable to fetch element '" + fullLdapName + "' from ldap : " + e.getMessage() + "[" + e.getClass().getName() + "]");
			log.debug(e.getMessage(), e);
		}
		// Null covers both an element that was not found and a lookup that threw.
		return result;
	}

	public LdapUser findLdapUser(final String tenantId, String fullLdapName) {

		LdapUser result = null;
		checkFactoryState();

		// Do it
		try {

			result = sharedFactory.findUser(tenantId, fullLdapName);

		} catch (NamingException e) {

			log.warn("Unable to fetch user '" + fullLdapName + "' from ldap : " + e.getMessage() + "[" + e.getClass().getName() + "]");
			log.debug(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Check is Factory have been okay'ed !
	 * <p>
	 * This call should be minimum for each call
	 */
	private void checkFactoryState() {
		// Empty by default, so only the connection check has any effect unless a subclass
		// overrides it.
		checkFileHasChanged();
		// Ensure connection is established
		checkConnected();
	}

	public LdapUser loginUser(final TenantAwareUsernamePasswordToken ut) throws AuthenticationException {
		LdapUser result = null;
		// The factory check runs before the null test, so even a null token needs a factory; a
		// null token then yields null.
		checkFactoryState();

		if (ut == null) {
			return result;
		}

		try {

			result = sharedFactory.loginUser(ut.getTenant(), ut.getUserName(), ut.getPassword());

		} catch (LdapAuthenticationException ldapAuth) {
			// A wrong password or an unknown user becomes BadCredentialsException; any other
			// directory failure becomes AuthenticationServiceException below.
			throw new BadCredentialsException(ldapAuth.getMessage(), ldapAuth);
		} catch (NamingException e) {
			throw new AuthenticationServiceException("Unable to login user '" + ut.getUserName() + " (reason : " + e.getMessage() + ")", e);
		}

		// done
		return result;
	}

	/**
	 * Ensure that connection with Ldap is established
	 */
	private void checkConnected() {

		// Fast path without locking once a connect has succeeded.
		if (hasConnectSucceeded) {
			return;
		}

		if (sharedFactory == null) {
			// Reached when connectToLdap has not yet created a factory.
			throw new IllegalStateException("Ldap factory not connected");
		}

		synchronized (this) {
			// Rechecked under the lock so that concurrent callers do not connect twice.
			if (!hasConnectSucceeded) {
				try {
					sharedFactory.connect();
					hasConnectSucceeded = true;
				}

				catch (Exception e) {
					// A failure leaves the flag false, so the next call tries connect again.
					LOG.error(e.getLocalizedMessage(), e);
				}
			}
		}
	}

	private void initProperties() throws IOException {
		// Read file
		String propertiesPath = StringUtils.replace(m_propertiesPath, "{providerType}", authProvider);

		File file = new File(propertiesPath);
		// A missing file throws FileNotFoundException, which propagates to afterPropertiesSet.
		FileInputStream fis = new FileInputStream(file);

		try {
			m_ldapProperties.load(fis);
		} finally {
			fis.close();
		}

		// Expose the admin group as a system property
		String adminGroup = m_ldapProperties.getProperty("ch.dunes.ldap.vso-admin-group");
		if (adminGroup != null) {
			// Set only when the key is present; otherwise any existing value of the system
			// property is left untouched.
			System.setProperty("ch.dunes.ldap.vso-admin-group", adminGroup);
		}
	}

	/**
	 * Start the embedded LDAP service if it is necessary
	 */
	private void startEmbeddedLDAPIfNecessary() {

		/**
		 * Get authentication provider
		 */
		String auth = System.getProperty("ch.dunes.authentication.provider", "ldap");

		// Runs before the demo check, so an embedded service configured in the file starts even in
		// demo mode.
		if ("ldap".equals(auth)) {
			String soft = m_ldapProperties.getProperty("ch.dunes.ldap.ldap-software");
			if ("Embedded LDAP".equals(soft)) {
				// Need to start, get the service and start it
				IEmbeddedLDAPService service = (IEmbeddedLDAPService) Bootstrap.getBean(IEmbeddedLDAPService.class);
				service.startService();
			}
		}
		// Nothing to do
	}

	/**
	 * Connect to ldap and grab exception. The exception won't stop the server.
	 * 
	 * @throws LdapAuthenticationException
	 * @throws NamingException
	 */
	private synchronized void connectToLdap() throws NamingException, LdapAuthenticationException {


		// Does nothing once a factory exists, so later calls, including the one from reconnect,
		// keep the existing instance.
		if (sharedFactory == null) {
			// Look is needed to start the embedded service
			startEmbeddedLDAPIfNecessary();

			if (Boolean.getBoolean("ch.dunes.ldap.demo")) {
				log.info("\n****\nLDAP Center started in Demo mode !\n****\n");
				// Returns before setting hasConnectSucceeded, so the first checkConnected call
				// runs connect on the demo factory.
				sharedFactory = DemoLdapFactory.getSharedFactory();
				// nothing else to do
				return;
			}
			// Create shared factory
			String auth = System.getProperty("ch.dunes.authentication.provider", "ldap");
			ILdapFactory factory = null;

			Map<String, String> prop = new HashMap<String, String>();

			// The map is built from the loaded properties. Keys whose getters return null are
			// still added with a null value, except ldap-software, referral and security
			// authentication, which are added only when set.
			if ("ldap".equals(auth)) {
				if (getLdapSoftware() != null) {
					prop.put("ch.dunes.ldap.ldap-software", getLdapSoftware());
				}
				prop.put("ch.dunes.ldap.group-search", getGroupSearchPattern());
				prop.put("ch.dunes.ldap.user-search", getUserSearchPattern());
				prop.put("ch.dunes.ldap.principal", getPrincipalFullName());
				// The stored password is decrypted before it is passed to the factory.
				prop.put("ch.dunes.ldap.password", getPrincipalPassword());
				prop.put("ch.dunes.ldap.filter-attribute-in-search", isFilterEnable());
				prop.put("ch.dunes.ldap.deref-link-in-search", isDerefEnable());
				prop.put("ch.dunes.ldap.password", getPrincipalPassword());
				prop.put("ch.dunes.ldap.url", getLdapUrl());
				if (getLdapReferral() != null) {
					prop.put("java.naming.referral", getLdapReferral());
				}
				if (getLdapSecurityAuthentication() != null) {
					prop.put("java.naming.security.authentication", getLdapSecurityAuthentication());
				}
				factory = new LdapFactory(prop);
			} else {
				// In all other cases return sso factory
				factory = ssoRuntimeService.createSsoLdapFactory();
			}

			// The timeout is applied before the first connect.
			factory.setRequestTimeout(getRequestTimeout());

			Exception ex = null;
			try {
				factory.connect();
			}

			catch (Exception e) {
				LOG.error(e.getLocalizedMessage(), e);
				ex = e;
			}

			// The factory is stored even when connect failed, so checkConnected can retry later.
			hasConnectSucceeded = (ex == null);
			sharedFactory = factory;
		}
	}

	/**
	 * @return the m_propertiesPath
	 */
	public String getLdapPropertiesPath() {
		return m_propertiesPath;
	}

	/**
	 * @param value
	 *          the m_propertiesPath to set
	 */
	public void setLdapPropertiesPath(String value) {
		m_propertiesPath = value;
	}

	protected void checkFileHasChanged() {

	}

	// ----------------- Connection properties ----------------------------
	private String getLdapSoftware() {
		return m_ldapProperties.getProperty("ch.dunes.ldap.ldap-software");
	}

	private String getGroupSearchPattern() {
		return m_ldapProperties.getProperty("ch.dunes.ldap.group-search");
	}

	public String getLdapUrl() {
		return m_ldapProperties.getProperty("ch.dunes.ldap.url");
	}

	public String getLdapReferral() {
		return m_ldapProperties.getProperty("java.naming.referral");
	}

	public String getLdapSecurityAuthentication() {
		return m_ldapProperties.getProperty("java.naming.security.authentication");
	}

	private String getPrincipalFullName() {
		return m_ldapProperties.getProperty("ch.dunes.ldap.principal");
	}

	private String isDerefEnable() {

		String ret = m_ldapProperties.getProperty("ch.dunes.ldap.deref-link-in-search");
		// An absent value becomes "false"; any present value is passed through unchanged.
		if (ret == null) {
			ret = Boolean.toString(false);
		}
		return ret;
	}

	private String isFilterEnable() {
		String ret = m_ldapProperties.getProperty("ch.dunes.ldap.filter-attribute-in-search");
		if (ret == null) {
			ret = Boolean.toString(false);
		}
		return ret;
	}

	private String getPrincipalPassword() {
		return EncryptHelper.decrypt(m_ldapProperties.getProperty("ch.dunes.ldap.password"));
	}

	private String getUserSearchPattern() {
		return m_ldapProperties.getProperty("ch.dunes.ldap.user-search");
	}

	/**
	 * Absent or non-numeric values fall back to 5000; for example, "abc" gives 5000 and "3000"
	 * gives 3000.
	 */
	private int getRequestTimeout() {
		String to = m_ldapProperties.getProperty("ch.dunes.ldap.timeout");
		if (to != null) {
			try {
				return Integer.parseInt(to);
			} catch (NumberFormatException e) {
				// unexpected
			}
		}

		return 5000;
	}

	/**
	 * Disconnects the current factory, logging any NamingException, and clears the success flag.
	 * Because connectToLdap keeps an existing factory, the connection is actually re-established
	 * on the next checkConnected call, which runs connect on the same instance.
	 */
	public synchronized void reconnect() throws Exception {
		// 1st disconnect...
		if (sharedFactory != null) {
			try {
				sharedFactory.disconnect();
			} catch (NamingException e) {
				log.warn("Cannot disconnect LDAP");
			}
		}
		hasConnectSucceeded = false;

		connectToLdap();
	}
}
