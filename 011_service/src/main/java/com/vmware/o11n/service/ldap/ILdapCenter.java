/*
 * Contract for per-tenant directory access. It offers lookups of elements and users by full LDAP
 * name, searches driven by a DunesQuery, and logins that check a tenant-aware username and
 * password token, reporting failure with Spring Security's AuthenticationException. reconnect
 * declares a plain Exception.
 */
package com.vmware.o11n.service.ldap;

import ch.dunes.login.ldap.LdapDomain;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.vso.sdk.api.TenantAwareUsernamePasswordToken;

import org.springframework.security.core.AuthenticationException;

/**
 * The server's directory: lookups and logins against the configured LDAP, SSO or demo directory.
 */
public interface ILdapCenter {
    LdapDomain getLdapDomain(String tenantId);

    DunesQueryResult searchLdapElements(String tenantId, DunesQuery query);

    LdapElement findLdapElement(String tenantId, String fullLdapName);

    LdapUser findLdapUser(String tenantId, String fullLdapName);

    LdapUser loginUser(TenantAwareUsernamePasswordToken token) throws AuthenticationException;

    void reconnect() throws Exception;
}
