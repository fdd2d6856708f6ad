package com.vmware.o11n.service.domain;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;

/**
 * Base of the server's entities: a String id, assigned when the row is first stored unless set
 * before.
 */
@MappedSuperclass
public abstract class AbstractVcoPersistable implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id", length = 100)
    private String id;

    public String getId() {
        return id;
    }

    protected void setId(String id) {
        this.id = id;
    }

    @PrePersist
    protected void assignId() {
        if (id == null) {
            id = newId();
        }
    }

    /**
     * A random 32-character hex id.
     */
    protected static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
