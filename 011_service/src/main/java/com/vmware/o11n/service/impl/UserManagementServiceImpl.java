/*
 * Exposes tenant-scoped LDAP searches and lookups of elements and users by passing each call
 * unchanged to ILdapCenter, inside read-only transactions.
 */
package com.vmware.o11n.service.impl;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.service.IUserManagementService;
import com.vmware.o11n.service.ldap.ILdapCenter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly=true)
public class UserManagementServiceImpl implements IUserManagementService {
	@Autowired
	private ILdapCenter ldapCenter;

	
	
	@Override
	public DunesQueryResult searchLdapElements(String tenantId,
			DunesQuery query) throws DunesServerException {
		// Results and exceptions come straight from ldapCenter; nothing is filtered or mapped
		// here.
		return ldapCenter.searchLdapElements(tenantId, query);
	}

	@Override
	public LdapElement getLdapElement(String tenantId,
			String dn) throws DunesServerException {
		// Lookup is by distinguished name within the given tenant.
		return ldapCenter.findLdapElement(tenantId, dn);
	}

	@Override
	public LdapUser getLdapUser(String tenantId, String dn)
			throws DunesServerException {

		return ldapCenter.findLdapUser(tenantId, dn);
	}

}
