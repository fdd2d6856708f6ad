/*
 * Decides whether a user token may perform an action on a model object, whether it owns that
 * object, and which of five client rights it holds there. Each public check installs a security
 * context for the token, then walks from the object up its chain of rights parents through
 * ObjectRepository. At each level it asks VerifierHelper which access-rights entries apply to the
 * user and whether they contain the needed right characters. A finally block restores the previous
 * context, or clears it if there was none. Administrators pass every check, and a null user always
 * gets a negative result.
 */
package com.vmware.o11n.service.security;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.login.ldap.LdapUserHelper;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.ar.ClientObjectAccessRights;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.task.Task;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowToken;

import com.vmware.o11n.model.support.SecurityContext;
import com.vmware.o11n.security.ServerSecurityContext;
import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.support.SecurityContextHolder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read-only transactional service. Spring injects the two collaborator fields, while the
 * two-argument constructor lets callers supply them directly.
 */
@Service
@Transactional(readOnly = true)
public class DefaultVerifier implements AccessRightsVerifier {
    @Autowired
    private VerifierHelper helper;
    @Autowired
    private ObjectRepository repository;
    private Logger log = LoggerFactory.getLogger(getClass().getName());

    /**
     * When Spring creates the bean through this constructor, field injection runs afterwards and
     * replaces these freshly built instances with the container's beans.
     */
    public DefaultVerifier() {
        this(new ObjectRepository(), new VerifierHelper());
    }

    public DefaultVerifier(ObjectRepository repository, VerifierHelper helper) {
        this.repository = repository;
        this.helper = helper;
    }

    /**
     * Starts at handle and climbs rights parents. At each level, passthrough rights grant at once;
     * otherwise the entries that apply to the user are checked, and one entry holding any one of
     * the action's right characters is enough. The walk ends with false when the parent chain runs
     * out.
     */
    @Override
    public boolean hasRights(ModelObjectHandle handle, IVcoUserToken userToken, AccessRightsActions action) {
        if (log.isDebugEnabled()) {
            log.debug(MessageFormat.format("Checking access rights for object ({0}, {1}), required rights ''{2}''", handle.getType(), handle.getId(), action));
        }
        // None needs no rights, so it is granted before the user is even looked at, including for
        // a null user.
        if (action == AccessRightsActions.None) {
            return true;
        }
        VSOUser user = userToken.getVcoUser();
        if (user == null) {
            log.warn("Cannot check access rights for null user");
            return false;
        }
        // Admin rights skip any checks.
        if (user.hasAdminRights()) {
            if (log.isDebugEnabled()) {
                log.debug(MessageFormat.format("Current user {0} is an administrator", user));
            }
            return true;
        }

        // Saved so the finally block can put it back whatever path returns or throws.
        ServerSecurityContext prevContext = SecurityContextHolder.currentSecurityConext();
        // ensure access for the current token is in place
        try {
            replaceSecurityContext(userToken, prevContext);
            boolean hasRights = false;
            // A group namespace seen on a nearer object is skipped on its ancestors, so the
            // nearest entry for a group decides for it. Example: the object gives group G "r" and
            // its parent gives G "rx"; for an action needing 'x', the object's entry fails, the
            // parent's G entry is skipped, and the result is false.
            LdapElementCollection alreadyProcessedGroups = new LdapElementCollection();
            ModelObjectHandle currentHandle = handle;
            while (currentHandle != null && !hasRights) {
                // Returning here still runs the finally block, so the previous context is
                // restored.
                if (AccessRightsHelper.hasPassthroughRights(currentHandle, action.getRights())) {
                    return true;
                }
                Collection<AccessRights> rightsCollection = repository.getAccessRightsForObjectWithId(currentHandle);
                Collection<AccessRights> applicableAccessRights = helper.findApplicableAccessRights(userToken.getTenant(),
                        rightsCollection, user);
                for (AccessRights accessRights : applicableAccessRights) {
                    if (alreadyProcessedGroups.contains(accessRights.getLdapNamespace())) {
                        continue;
                    }
                    alreadyProcessedGroups.add(accessRights.getLdapNamespace());
                    if (log.isDebugEnabled()) {
                        log.debug(MessageFormat.format("Found applicable access rights on object ({0}, {1}), " +
                                "assigned rights {2}", currentHandle.getType(), currentHandle.getId(),
                                accessRights.getRights()));
                    }
                    // Reset for each entry, so the result reflects this entry alone and not a mix
                    // of several.
                    hasRights = false;
                    // The characters are OR-ed: an entry needs only one of the action's
                    // characters, not all of them.
                    for (char rights : action.getRights()) {
                        hasRights |= helper.hasRights(accessRights, rights);
                    }
                    if (hasRights) {
                        break;
                    }
                }
                // Yields null when the object cannot be loaded or has no parent, which ends the
                // walk.
                currentHandle = repository.getRightsParent(currentHandle);
            }

            // Denials of View are logged as errors; denials of other actions are logged only at
            // debug level.
            if (!hasRights) {
                if (action == AccessRightsActions.View || action == AccessRightsActions.None) {
                    log.error(buildNotEnoughRightsMessage(handle, action, user));
                } else if (log.isDebugEnabled()) {
                    log.debug(buildNotEnoughRightsMessage(handle, action, user));
                }
            } else if (log.isDebugEnabled()) {
                log.debug(MessageFormat.format("Access rights check for user {0} on ({1}, {2}) is positive",
                        user.getDomainName(), handle.getType(), handle.getId()));
            }

            return hasRights;
        } finally {
            // load original security context
            if (prevContext != null) {
                SecurityContextHolder.installSecurityContext(prevContext);
            } else {
                // With no earlier context, the one installed by replaceSecurityContext is removed
                // instead of being left behind.
                SecurityContextHolder.cleanUp();
            }
        }
    }

    private String buildNotEnoughRightsMessage(ModelObjectHandle handle, AccessRightsActions action, VSOUser user) {
        return MessageFormat.format("User {0} doesn''t have necessary rights ''{1}'', required to execute " +
                "operation on ({2}, {3}).", user, action, handle.getType(), handle.getId());
    }

    /**
     * Administrators are owners of everything. Otherwise the LDAP user is loaded, and the walk
     * climbs rights parents until the first workflow input, workflow token or task, which alone
     * decides. It is true if any owner LDAP element equals the user or has the user as a member.
     * Failing that, the owner login name is compared when there is one, and otherwise the result
     * is true only if no owner elements were found. Objects of other types are passed over.
     */
    @Override
    public boolean isOwner(ModelObjectHandle handle, IVcoUserToken userToken) {
        ServerSecurityContext prevContext = SecurityContextHolder.currentSecurityConext();
        // ensure access for the current token is in place
        try {
            replaceSecurityContext(userToken, prevContext);
            if (log.isDebugEnabled()) {
                log.debug(MessageFormat.format("Checking for owner object ({0}, {1})...", handle.getType(),
                        handle.getId()));
            }
            // The token's context is already installed at this point, so the finally block
            // restores the old one on this return as well.
            if (userToken.getVcoUser() == null) {
                log.warn("Cannot check owner for null user");
                return false;
            }
            // Admin has full rights
            if (userToken.getVcoUser().hasAdminRights()) {
                if (log.isDebugEnabled()) {
                    log.debug(MessageFormat.format("Current user {0} is an administrator", userToken.getVcoUser()));
                }
                return true;
            }

            LdapUser ldapUser = repository.loadLdapUser(userToken.getTenant(), userToken.getVcoUser().getDistinguishedName());
            if (ldapUser == null) {
                if (log.isDebugEnabled()) {
                    log.debug(MessageFormat.format("User {0} not found", userToken.getVcoUser()));
                }
                return false;
            }

            // resolve the owner and compare it to the current user
            ModelObjectHandle currentHandle = handle;
            while (currentHandle != null) {
                DunesObject currentEntity = (DunesObject) repository.loadObject(currentHandle);
                // Any object in the chain that cannot be loaded ends the check with false; this
                // includes handles of type VSOServer, which loadObject never loads.
                if (currentEntity == null) {
                    log.error("Cannot verify object owner, because no user is associated with the object");
                    return false;
                }

                if (isOwnerLdapNameAware(currentEntity)) {
                    List<LdapElement> ownerLdapElements = getOwnerLdapElements(userToken.getTenant(), currentEntity);
                    // Example: a workflow token has no owner elements (null list), so hasOwners
                    // stays false; if its running user name is also null, the method returns true.
                    boolean hasOwners = false;
                    if (ownerLdapElements != null) {
                        hasOwners = ownerLdapElements.size() > 0;
                        for (LdapElement element : ownerLdapElements) {
                            if (element != null && (element.equals(ldapUser) ||
                                    isLdapUserMemberOfLdapGroup(ldapUser, element))) {
                                return true;
                            }
                        }
                    }

                    // For a workflow input this is its group name, so when no owner element
                    // matched, the group name is compared against the user's login name.
                    String ownerLdapName = getOwnerLdapName(currentEntity);
                    if (ownerLdapName != null) {
                        return helper.isSameUser(ownerLdapName, ldapUser);
                    }
                    return !hasOwners;
                }
                currentHandle = repository.getRightsParent(currentHandle);
            }

            // Reached only when no object in the chain is a workflow input, workflow token or
            // task.
            log.error(MessageFormat.format("Current user {2} is not owner of the object ({0}, {1})", handle.getType(),
                    handle.getId(), userToken.getVcoUser().getDomainName()));
            return false;
        } finally {
            // load original security context
            if (prevContext != null) {
                SecurityContextHolder.installSecurityContext(prevContext);
            } else {
                SecurityContextHolder.cleanUp();
            }
        }
    }

    /**
     * Uses the same context cache, keyed by element DN and user DN, that VerifierHelper reads for
     * access-rights applicability, so a membership answer found in either place is reused. Without
     * a context, LDAP is queried on every call.
     */
    private boolean isLdapUserMemberOfLdapGroup(LdapElement ldapUser, LdapElement ownerLdapElement) {
        ServerSecurityContext context = SecurityContextHolder.currentSecurityConext();
        if (context != null) {
            Boolean result = context.getCachedAccessRightsApplicabilityResult(ownerLdapElement.getDistinguishedName(),
                    ldapUser.getDistinguishedName());
            if (result != null) {
                return result;
            }
        }
        // Computed only on a cache miss, and the result is stored, positive or negative, when a
        // context exists.
        boolean isMemberOf = ldapUser.isMemberOf(ownerLdapElement);
        if (context != null) {
            context.putAccessRightsApplicable(ownerLdapElement.getDistinguishedName(), ldapUser.getDistinguishedName(),
                    isMemberOf);
        }
        return isMemberOf;
    }

    /**
     * Only these three types can decide ownership in isOwner; objects of every other type are
     * passed over in the walk.
     */
    private boolean isOwnerLdapNameAware(IAccessRightsOwner owner) {
        if (owner instanceof WorkflowInput) {
            return true;
        } else if (owner instanceof WorkflowToken) {
            return true;
        } else if (owner instanceof Task) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when there is no owner name: for a group stored as the "__NULL__" marker, for a
     * null running user name, or for an unrecognized type. isOwner calls this only for recognized
     * types, so the error branch is not reached from there.
     */
    private String getOwnerLdapName(IAccessRightsOwner owner) {
        if (owner instanceof WorkflowInput) {
            String ldapGroupName = ((WorkflowInput) owner).getLdapGroupName();
            return "__NULL__".equals(ldapGroupName) ? null : ldapGroupName;
        } else if (owner instanceof WorkflowToken) {
            return ((WorkflowToken) owner).getRunningUserName();
        } else if (owner instanceof Task) {
            return ((Task) owner).getRunningUserName();
        }
        log.error(MessageFormat.format("Access rights verifier encountered unrecognized type, while checking the " +
                "owner of the element: {0}", owner.getClass()));
        return null;
    }

    /**
     * For a workflow input, returns the group's element first, then one element per assignee.
     * Names that resolve to null, whether because the DN is null or the lookup failed, are left
     * out, so the list may be empty. Every other type gets null.
     */
    private List<LdapElement> getOwnerLdapElements(String tenantId, IAccessRightsOwner owner) {
        List<LdapElement> ldapElements = new ArrayList<LdapElement>();
        if (owner instanceof WorkflowInput) {
            String ldapGroupName = ((WorkflowInput) owner).getLdapGroupName();
            if (!"__NULL__".equals(ldapGroupName)) {
                LdapElement element = repository.loadLdapElement(tenantId, ldapGroupName);
                if (element != null) {
                    ldapElements.add(element);
                }
            }
            List<WorkflowInput.IAssignee> assignees = ((WorkflowInput) owner).getAssignees();
            if (assignees != null) {
                for (WorkflowInput.IAssignee assignee : assignees) {
                    LdapElement element = repository.loadLdapElement(tenantId, assignee.getLdapDn());
                    if (element != null) {
                        ldapElements.add(element);
                    }
                }
            }
            return ldapElements;
        }
        return null;
    }

    /**
     * Holds DNs, but contains compares with LdapUserHelper.areTwoLdapElementsSame rather than
     * string equality. Each lookup is therefore a linear scan, and two differently written DNs can
     * count as one.
     */
    private class LdapElementCollection {
        private Set<String> collection = new HashSet<String>();

        /**
         * Returns false and leaves the set unchanged when an equivalent DN is already present.
         */
        public boolean add(String dn) {
            if (!contains(dn)) {
                collection.add(dn);
                return true;
            }

            return false;
        }

        public boolean contains(String dn) {
            for (String contained : collection) {
                if (LdapUserHelper.areTwoLdapElementsSame(contained, dn)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Uses the same nearest-first walk as hasRights but without the passthrough check. Every new
     * applicable entry OR-s into the admin, edit, execute, inspect and view flags, and the walk
     * stops once hasMaxRights reports true or the chain ends. A null user gets all five false and
     * an administrator all five true.
     */
    @Override
    public ClientObjectAccessRights collectAccessRights(ModelObjectHandle handle, IVcoUserToken userToken) {
        ServerSecurityContext prevContext = SecurityContextHolder.currentSecurityConext();
        // ensure access for the current token is in place
        try {
            replaceSecurityContext(userToken, prevContext);
            VSOUser user = userToken.getVcoUser();
            if (user == null) {
                log.warn("Cannot check access rights for null user");
                return new ClientObjectAccessRights(false, false, false, false, false);
            }

            // Admin rights skip any checks
            if (user.hasAdminRights()) {
                if (log.isDebugEnabled()) {
                    log.debug(MessageFormat.format("Current user {0} is an administrator", user));
                }
                return new ClientObjectAccessRights(true, true, true, true, true);
            }

            ClientObjectAccessRights collectedRights = new ClientObjectAccessRights();
            // Applies the same rule as in hasRights: for each group namespace, only the entry
            // nearest the object counts.
            LdapElementCollection alreadyProcessedGroups = new LdapElementCollection();
            ModelObjectHandle currentHandle = handle;
            while (currentHandle != null && !collectedRights.hasMaxRights()) {
                Collection<AccessRights> rightsCollection = repository.getAccessRightsForObjectWithId(currentHandle);
                Collection<AccessRights> applicableAccessRights = helper.findApplicableAccessRights(userToken.getTenant(),
                        rightsCollection, user);
                for (AccessRights accessRights : applicableAccessRights) {
                    if (alreadyProcessedGroups.contains(accessRights.getLdapNamespace())) {
                        continue;
                    }
                    alreadyProcessedGroups.add(accessRights.getLdapNamespace());

                    if (log.isDebugEnabled()) {
                        log.debug(MessageFormat.format("Found applicable access rights on object ({0}, {1}), " +
                                "assigned rights {2}", currentHandle.getType(), currentHandle.getId(),
                                accessRights.getRights()));
                    }
                    // Each setter combines the current flag with the new answer, so a flag once
                    // set stays set across entries and ancestors.
                    for (char rights : AccessRightsActions.Admin.getRights()) {
                        collectedRights.setCanAdmin(collectedRights.canAdmin() || helper.hasRights(accessRights, rights));
                    }
                    for (char rights : AccessRightsActions.Edit.getRights()) {
                        collectedRights.setCanEdit(collectedRights.canEdit() || helper.hasRights(accessRights, rights));
                    }
                    for (char rights : AccessRightsActions.Execute.getRights()) {
                        collectedRights.setCanExecute(collectedRights.canExecute() || helper.hasRights(accessRights, rights));
                    }
                    for (char rights : AccessRightsActions.Inspect.getRights()) {
                        collectedRights.setCanInspect(collectedRights.canInspect() || helper.hasRights(accessRights, rights));
                    }
                    for (char rights : AccessRightsActions.View.getRights()) {
                        collectedRights.setCanView(collectedRights.canView() || helper.hasRights(accessRights, rights));
                    }

                    // Stops scanning this object's remaining entries once nothing more can be
                    // gained; the while condition then ends the walk too.
                    if (collectedRights.hasMaxRights()) {
                        break;
                    }
                }
                currentHandle = repository.getRightsParent(currentHandle);
            }

            if (log.isDebugEnabled()) {
                log.debug(MessageFormat.format("Access rights collection for user {0} on ({1}, {2}) is {3}",
                        user.getDomainName(), handle.getType(), handle.getId(), collectedRights.toString()));
            }
            return collectedRights;
        } finally {
            // load original security context
            if (prevContext != null) {
                SecurityContextHolder.installSecurityContext(prevContext);
            } else {
                SecurityContextHolder.cleanUp();
            }
        }
    }

    /**
     * With no previous context, builds a fresh one with an empty client id, non-internal, and the
     * token's session id. With a previous context holding a different token (compared by
     * reference), it installs a copy built from that context with the new token. With the same
     * token it installs nothing. In every case, callers' finally blocks restore the previous
     * state.
     */
    private void replaceSecurityContext(IVcoUserToken userToken, ServerSecurityContext prevContext) {
        if (prevContext == null) {
            SecurityContext securityContext = new SecurityContext();
            securityContext.setClientId("");
            securityContext.setInternal(false);
            securityContext.setSessionId(userToken.getSessionId());
            SecurityContextHolder.installSecurityContext(new ServerSecurityContext(securityContext, userToken, null));
        } else if (prevContext.getUserToken() != userToken) {
            SecurityContextHolder.installSecurityContext(new ServerSecurityContext(prevContext, userToken));
        }
    }
}
