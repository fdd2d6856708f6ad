/*
 * Checks at startup and on a schedule that the server has what it needs to run, and ends the JVM
 * when a check fails. Spring calls afterPropertiesSet after injection; it requires both a keystore
 * certificate and a passing integrity check. The daily checkLicense repeats only the integrity
 * check. As a Spring Trigger, nextExecutionTime polls the authentication provider every 30 seconds
 * until it succeeds, then publishes AuthenticationProviderConnected and stops. A flag set by
 * PluginsInstalledEvent and the hasAuthenticationProvider check are read by BaseNodeManager to
 * decide when a node is ready.
 */
package com.vmware.o11n.service;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.model.IServerModeChecker;
import ch.dunes.util.ServerModeCheckerException;
import ch.dunes.util.VersionReader;

import com.vmware.o11n.model.server.ServerModeConstants;
import com.vmware.o11n.security.services.ISsoConfigurationService;
import com.vmware.o11n.security.services.IVcoAdministratorGroup;
import com.vmware.o11n.service.event.AuthenticationProviderConnected;
import com.vmware.o11n.service.event.PluginsInstalledEvent;
import com.vmware.o11n.service.ldap.ILdapCenter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service("serverChecker")
@ManagedResource(objectName = "dunes:name=ServerChecker")
public class ServerChecker implements InitializingBean, ApplicationListener<PluginsInstalledEvent>, ApplicationEventPublisherAware,
        Trigger {
    private static final Logger log = LoggerFactory.getLogger(ServerChecker.class);

    @Autowired
    private KeyStoreManager ksm;

    @Autowired
    private ILdapCenter ldapCenter;

    /**
     * Runs the integrity check behind serverIntegrityOk, and so behind both the startup check and
     * the daily check.
     */
    @Autowired
    IServerModeChecker serverChecker;

    @Autowired
    private DataSource dataSource;

    /**
     * Optional bean, so the context can start without it; only the "sso" and "cafe" provider
     * branches of checkAuthenticationProvider use it.
     */
    @Autowired(required=false)
    private ISsoConfigurationService ssoConfigService;

    /**
     * Written by the event callback and read by other beans through arePluginsInstalled, possibly
     * on other threads; volatile makes the write visible without locking.
     */
    private volatile boolean arePluginsInstalled = false;

    /**
     * Filled in by Spring through the Aware callback; nextExecutionTime uses it to announce a
     * reachable authentication provider.
     */
    private ApplicationEventPublisher applicationEventPublisher;

    @Override
    public void afterPropertiesSet() throws Exception {
        checkServer();
    }

    private void checkServer() {
        log.info("Checking server components...");

        // The || short-circuits, so the integrity check is skipped when the certificate is
        // missing; database and authentication provider are not part of this startup gate.
        if (!hasCertificate() || !serverIntegrityOk()) {
            log.error("**************************************************************************************");
            log.error("**  An essential server component is missing or invalid, the server will be shutdown");
            log.error("**************************************************************************************");
            // Boolean.getBoolean is true only when the system property equals "true", ignoring
            // case; the server then keeps running, and the success messages below are still
            // skipped.
            if (!Boolean.getBoolean("com.vmware.o11n.server-continue-on-error")) {
                shutdownServer();
            }
            return;
        }

        log.info("Checking server components done.");
        log.info("Server components are valid.");
    }

    @SuppressWarnings("unused")
    private String getInstalledVersion() {
        String version = VersionReader.getVersion();
        return version != null ? version : "";
    }

    private void shutdownServer() {
        // Ends the whole JVM with a non-zero status; no caller code runs after this.
        System.exit(-1);
    }

    /**
     * Never throws: any exception in the check is logged and reported as false, so callers read
     * "cannot tell" as "not configured".
     */
    public boolean hasAuthenticationProvider() {
        try {
            log.debug("Checking authentication provider...");
            if (!checkAuthenticationProvider()) {
                log.error("The server has no authentication provider properly configured.");
                return false;
            }

            log.debug("The server has a valid authentication provider.");
            return true;
        } catch (Exception ex) {
            log.error("Unable to check authentication provider, assuming authentication provider is not properly configured.", ex);
        }
        return false;
    }

    public boolean hasCertificate() {
        try {
            log.debug("Checking server certificate...");
            // Presence is decided by ksm.exists() alone; exceptions from it give false, as in the
            // other has* checks.
            if (!ksm.exists()) {
                log.error("Server has no certificate.");
                return false;
            }

            log.debug("Server has a valid certificate.");
            return true;
        } catch (Exception ex) {
            log.error("Unable to check server certificate, assuming certificate is not properly configured.", ex);
        }
        return false;
    }

    /**
     * Wraps checkDatabase; SQL errors such as an unreachable data source become false here instead
     * of propagating.
     */
    public boolean hasDatabase() {
        try {
            log.debug("Checking database...");
            if (!checkDatabase()) {
                log.error("Server has no database properly configured.");
                return false;
            }

            log.debug("Server has a valid database.");
            return true;
        } catch (Exception ex) {
            log.error("Unable to check database, assuming database is not properly configured.", ex);
        }
        return false;
    }

    private boolean checkAuthenticationProvider() throws Exception {
        // new Boolean(String) is true only for "true", ignoring case, and false for null, so demo
        // mode must be enabled explicitly and then skips every check below.
        boolean ldapDemo = new Boolean(System.getProperty("ch.dunes.ldap.demo"));
        if (ldapDemo) {
            return true;
        }

        String groupToTest = null;
        String groupDomain = "";
        // Defaults to "ldap" when the property is unset; any value other than ldap, sso or cafe
        // fails the check.
        String authProvider = System.getProperty("ch.dunes.authentication.provider", "ldap");

        // we need to handle each case separately if we want to support other
        // authentication providers than LDAP
        if ("ldap".equals(authProvider)) {
            groupToTest = System.getProperty("ch.dunes.ldap.vso-admin-group");
        } else if ("sso".equals(authProvider) || "cafe".equals(authProvider)) {
            // Only the first configured administrator group is tested; an empty list fails with
            // the same message the LDAP branch uses for a missing property.
            List<IVcoAdministratorGroup> administratorGroups = ssoConfigService.getAdministratorGroups();

            if (administratorGroups.size() == 0) {
                log.error(String.format("Property '%s' not set", "ch.dunes.ldap.vso-admin-group"));
                return false;
            }

            // Example: domain "corp" and name "admins" give "corp\admins"; the group's tenant
            // becomes the domain used for the lookup below.
            groupToTest = String.format("%s\\%s", administratorGroups.get(0).getDomain(), administratorGroups.get(0).getName());
            groupDomain = administratorGroups.get(0).getTenant();
        } else {
            log.error("Unsupported authentication provider set");
            return false;
        }

        // Only the LDAP branch can reach here with null, when the admin group property is absent;
        // String.format never returns null.
        if (groupToTest == null) {
            log.error(String.format("Property '%s' not set", "ch.dunes.ldap.vso-admin-group"));
            return false;
        }

        // The LDAP branch leaves groupDomain empty and so passes here without a directory lookup;
        // the group is looked up only when the tenant equals this literal domain.
        if (!"vsphere.local".equals(groupDomain)) {
            return true;
        }

        // A null result means the group was not found; exceptions from the lookup propagate to
        // hasAuthenticationProvider, which reports false.
        LdapElement elt = ldapCenter.findLdapElement(groupDomain, groupToTest);
        if (elt == null) {
            log.error("Unable to find the server administrative group: " + groupToTest + " in the authentication provider.");
            return false;
        }
        return true;
    }

    private boolean checkDatabase() throws SQLException {
        final String SQL_SELECT_DB_VERSION = "select itemValue from VMO_ConfigItem where id = 'item_db_version'";
        final String SQL_DB_VERSION_COLUMN = "itemValue";

        PreparedStatement statement = null;
        ResultSet result = null;
        Connection connection = null;
        try {
            connection = dataSource.getConnection();

            statement = connection.prepareStatement(SQL_SELECT_DB_VERSION);
            result = statement.executeQuery();

            // Only the first row is read; a reachable database without the version row gives
            // false.
            if (result.next()) {
                String dbVersion = result.getString(SQL_DB_VERSION_COLUMN);
                log.debug("Using database version '" + dbVersion + "'");

                String expectedDbVersion = VersionReader.getDbVersion();
                // With no expected version available, any stored version is accepted.
                if (expectedDbVersion != null) {
                    // A version mismatch is only logged, the check still succeeds
                    if (!expectedDbVersion.equals(dbVersion)) {
                        log.error("Database version mismatch, found database version '" + dbVersion + "', was expected '" + expectedDbVersion
                                + "'.");
                    }
                } else {
                    log.debug("Unable to read db-version from manifest, assuming database version is correct.");
                }
                return true;
            }
            return false;
        } finally {
            // Result, statement and connection are closed in reverse order of opening, each in its
            // own try, so a failing close cannot skip the others or hide the method's result.
            if (result != null) {
                try {
                    result.close();
                } catch (Exception ex) {
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception ex) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns false and logs on any exception; a ServerModeCheckerException is logged with its own
     * message, anything else with a prefix.
     */
    public boolean serverIntegrityOk() {
        try {
            serverChecker.checkServerIntegrity();

            log.debug("Server integrity check: OK");
            return true;
        } catch (ServerModeCheckerException ex) {
            log.error(ex.getMessage(), ex);
            return false;
        } catch (Exception ex) {
            log.error("Server integrity problem: " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; with fixedDelay the day is counted from the end of the
     * previous run.
     */
    @Scheduled(fixedDelay = 24 * 60 * 60 * 1000)
    public void checkLicense() {
        if (!serverIntegrityOk()) {
            log.error("Shutting down the server!");
            shutdownServer();
        }
    }

    /**
     * The server mode, com.vmware.o11n.server.mode: standalone unless set.
     */
    @ManagedAttribute
    public String getServerType() {
        return System.getProperty(ServerModeConstants.SERVER_MODE, ServerModeConstants.STANDALONE_MODE);
    }

    public boolean arePluginsInstalled() {
        return arePluginsInstalled;
    }

    @Override
    public void onApplicationEvent(PluginsInstalledEvent event) {
        // One-way latch: nothing in this class resets it to false.
        this.arePluginsInstalled = true;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Override
    public Date nextExecutionTime(TriggerContext triggerContext) {
        log.info("Trying to establish a connection to the authentication provider...");
        if (hasAuthenticationProvider()) {
            applicationEventPublisher.publishEvent(new AuthenticationProviderConnected(this));
            return null;
        }

        // wait 30 sec for next trigger
        return new Date(new Date().getTime() + 30L * 1000);
    }

    public void tryReconnect() {
    }
}
