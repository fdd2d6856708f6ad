/*
 * Declares directory reads that each take a tenant id first: a query search that returns a
 * DunesQueryResult, and lookups of one element or one user by distinguished name.
 */
package com.vmware.o11n.service;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;

/**
 * Directory lookups of users and groups, per tenant.
 */
public interface IUserManagementService {
    DunesQueryResult searchLdapElements(String tenantId, DunesQuery query) throws DunesServerException;

    LdapElement getLdapElement(String tenantId, String dn) throws DunesServerException;

    LdapUser getLdapUser(String tenantId, String dn) throws DunesServerException;
}
