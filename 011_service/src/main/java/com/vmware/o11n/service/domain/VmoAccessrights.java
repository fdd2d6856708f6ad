/*
 * Maps a vmo_accessrights row to and from the AccessRights model. toModel builds a new model with
 * the entity's id, and fromModel copies the three fields back but leaves the id untouched. The
 * fields have getters but no setters, so apart from JPA loading, only fromModel changes them.
 */
package com.vmware.o11n.service.domain;

import ch.dunes.model.ar.AccessRights;

import com.vmware.o11n.service.ModelAware;
import com.vmware.o11n.service.domain.support.DunesName;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * Rights on one object (dunesObjectId) for the members of one LDAP element.
 */
@Entity
@Table(name = "vmo_accessrights")
@DunesName("AccessRights")
public class VmoAccessrights extends AbstractVcoPersistable implements ModelAware<AccessRights> {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as the model's owner id, so both directions rename ownerId to dunesObjectId.
     */
    @Column(name = "dunesobjectid", length = 100)
    @NotNull
    private String dunesObjectId;

    @Column(name = "ldapnamespace", length = 1024)
    @NotNull
    private String ldapNamespace;

    /**
     * Nullable, unlike the two fields above, and up to 16 characters long.
     */
    @Column(name = "rights", length = 16)
    private String rights;

    public String getDunesObjectId() {
        return dunesObjectId;
    }

    public String getLdapNamespace() {
        return ldapNamespace;
    }

    public String getRights() {
        return rights;
    }

    @Override
    public AccessRights toModel() {
        AccessRights model = new AccessRights(getId());
        model.setOwnerId(dunesObjectId);
        model.setLdapNamespace(ldapNamespace);
        model.setRights(rights);
        return model;
    }

    @Override
    public void fromModel(AccessRights model) {
        this.dunesObjectId = model.getOwnerId();
        this.ldapNamespace = model.getLdapNamespace();
        this.rights = model.getRights();
    }
}
