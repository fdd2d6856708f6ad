/*
 * Gives the verifier what it needs: access-rights entries by object id, model objects looked up
 * through the per-type repository registry, the parent used for rights inheritance, and LDAP
 * elements and users from the LDAP center. Object and LDAP lookups return null when nothing is
 * found, and LDAP failures are logged rather than thrown. Callers read that null as the end of the
 * parent chain or as no match.
 */
package com.vmware.o11n.service.security;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.IModelObject;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ar.AccessRights;

import com.vmware.o11n.service.ModelAware;
import com.vmware.o11n.service.ldap.ILdapCenter;
import com.vmware.o11n.service.repository.AccessRightsRepository;
import com.vmware.o11n.service.repository.support.VcoCustomRepository;
import com.vmware.o11n.service.repository.support.VcoRepositoryRegistry;
import com.vmware.o11n.service.support.DunesObjectConvertor;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("vcoObjectRepository")
public class ObjectRepository {
    private Logger log = LoggerFactory.getLogger(getClass().getName());

    @Autowired
    private VcoRepositoryRegistry registry;
    @Autowired
    private AccessRightsRepository accessRightsRepository;
    @Autowired
    private ILdapCenter ldapCenter;

    public Collection<AccessRights> getAccessRightsForObjectWithId(ModelObjectHandle handle) {
        return DunesObjectConvertor.convertEntityToModelObjects(accessRightsRepository.findByDunesObjectId(handle.getId()));
    }

    /**
     * Null when the object cannot be loaded, which is what ends the verifier's upward walks;
     * otherwise the object works out its own parent from the handle's context.
     */
    public ModelObjectHandle getRightsParent(ModelObjectHandle handle) {
        IModelObject object = loadObject(handle);
        if (object == null) {
            return null;
        }
        return object.getParentObjectHandle(handle.getContext());
    }

    /**
     * With a null type, each registered repository is tried in the order the registry returns
     * them, and the first hit wins. With a type, only that type's repository is asked. An
     * unregistered type logs a warning and yields null.
     */
    public IModelObject loadObject(ModelObjectHandle handle) {
        // server objects are never loaded here
        if ("VSOServer".equals(handle.getType())) {
            return null;
        }

        ModelAware<IModelObject> entity = null;
        if (handle.getType() == null) { // type-agnostic query?
            Collection<VcoCustomRepository<ModelAware<IModelObject>>> registryRepositories = registry.repositories();
            for (VcoCustomRepository<ModelAware<IModelObject>> repository : registryRepositories) {
                entity = repository.findOne(handle.getId());
                if (entity != null) {
                    break;
                }
            }
        } else {
            VcoCustomRepository<ModelAware<IModelObject>> repository = registry.repositoryFor(handle.getType());
            if (repository != null) {
                entity = repository.findOne(handle.getId());
            } else {
                log.warn("No repository registered for type: {} id: {}", handle.getType(), handle.getId());
            }
        }
        return entity != null ? entity.toModel() : null;
    }

    /**
     * A null DN returns at once. Any exception from the LDAP center is logged and swallowed, so
     * null here means either not found or failed.
     */
    public LdapElement loadLdapElement(String tenantId, String distinguishedName) {
        if (distinguishedName == null) {
            return null;
        }
        try {
            return ldapCenter.findLdapElement(tenantId, distinguishedName);
        } catch (Exception e) {
            log.error(String.format("Cannot fetch LDAP element: %s", distinguishedName), e);
        }
        return null;
    }

    /**
     * Behaves like loadLdapElement, but looks up a user, so isOwner treats a failed lookup the
     * same as an unknown user.
     */
    public LdapUser loadLdapUser(String tenantId, String distinguishedName) {
        if (distinguishedName == null) {
            return null;
        }
        try {
            return ldapCenter.findLdapUser(tenantId, distinguishedName);
        } catch (Exception e) {
            log.error(String.format("Cannot fetch LDAP user: %s", distinguishedName), e);
        }
        return null;
    }
}
