/*
 * Filters access-rights entries down to those whose LDAP namespace contains the user, and tests
 * whether an entry's rights string includes a given right character. Membership is checked through
 * the LDAP center. When a security context is installed, each result for a namespace and user DN
 * pair is read from and written to that context's cache, so repeated checks skip LDAP.
 */
package com.vmware.o11n.service.security;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.users.VSOUser;

import com.vmware.o11n.security.ServerSecurityContext;
import com.vmware.o11n.security.support.SecurityContextHolder;
import com.vmware.o11n.service.ldap.ILdapCenter;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("vcoVerifierHelper")
public class VerifierHelper {
    @Autowired
    private ILdapCenter ldapCenter;

    /**
     * Example: with rights "rx", asking for 'x' finds it at index 1 and gives true; null or empty
     * rights always give false.
     */
    public boolean hasRights(AccessRights accessRights, char rights) {
        return matchRights(accessRights, rights);
    }

    /**
     * Keeps the input order. If the user cannot be found in LDAP, it returns only the entries
     * gathered so far and does not check the rest, so a partly cached run can return a partial
     * list.
     */
    public Collection<AccessRights> findApplicableAccessRights(String tenantId,
            Collection<AccessRights> rightsCollection,
            VSOUser user) {

        Collection<AccessRights> applicableAccessRights = new ArrayList<AccessRights>(rightsCollection.size());
        // ok, we have to check the user/group membership
        ServerSecurityContext context = SecurityContextHolder.currentSecurityConext();
        for (AccessRights accessRights : rightsCollection) {
            if (context != null) {
                Boolean result = context.getCachedAccessRightsApplicabilityResult(accessRights.getLdapNamespace(),
                        user.getDistinguishedName());
                if (result != null) {
                    if (result) {
                        applicableAccessRights.add(accessRights);
                    }
                } else {
                    // Looked up again for each uncached entry, rather than once per call.
                    LdapUser ldapUser = ldapCenter.findLdapUser(tenantId, user.getDistinguishedName());
                    if (ldapUser == null) { // cannot check as the current user is not registered correctly
                        return applicableAccessRights;
                    }
                    boolean areAccessRightsApplicable = areAccessRightsApplicable(tenantId, accessRights, ldapUser);
                    if (areAccessRightsApplicable) {
                        applicableAccessRights.add(accessRights);
                    }
                    // Both positive and negative outcomes are cached, so a later check for the
                    // same namespace and user skips LDAP entirely.
                    context.putAccessRightsApplicable(accessRights.getLdapNamespace(),
                            user.getDistinguishedName(), areAccessRightsApplicable);
                }
            } else {
                LdapElement ldapUser = ldapCenter.findLdapUser(tenantId, user.getDistinguishedName());
                if (ldapUser == null) { // cannot check if the current user is not registered correctly
                    return applicableAccessRights;
                }
                if (areAccessRightsApplicable(tenantId, accessRights, ldapUser)) {
                    applicableAccessRights.add(accessRights);
                }
            }
        }

        return applicableAccessRights;
    }

    /**
     * False for a null user; otherwise the user decides whether the login name matches.
     */
    public boolean isSameUser(String loginName, LdapUser user) {
        return user != null && user.isMatchingLoginName(loginName);
    }

    /**
     * A lookup failure is rethrown unchecked, so it propagates out of findApplicableAccessRights
     * and the verifier's checks. The verifier's finally blocks still restore the security context.
     */
    private boolean areAccessRightsApplicable(String tenantId, AccessRights accessRights, LdapElement user) {
        LdapElement ldapElement;
        try {
            ldapElement = getLdapElement(tenantId, accessRights);
        } catch (DunesMBeanException e) {
            // the LDAP element of these access rights cannot be resolved
            throw new RuntimeException("Failed to retrieve LDAP element", e);
        }
        return user.isMemberOf(ldapElement);
    }

    private LdapElement getLdapElement(String tenantId, AccessRights accessRights) throws DunesMBeanException {
        String ldapName = accessRights.getLdapNamespace();
        return ldapCenter.findLdapElement(tenantId, ldapName);
    }

    private static boolean matchRights(AccessRights ar, char rights) {
        if ((ar.getRights() != null) && (ar.getRights().length() > 0)) {
            String elementRights = ar.getRights();
            if (elementRights.indexOf(rights) != -1) {
                return true;
            }
        }

        return false;
    }
}
