/*
 * A plain JPA entity, not ModelAware, that callers fill through setters. Its id comes from
 * AbstractVcoPersistable when the row is first stored.
 */
package com.vmware.o11n.service.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * Signature of one content row (dunesObjectId = the content's id) and its hex form, the checksum.
 */
@Entity
@Table(name = "vmo_contentsignature")
public class VmoContentsignature extends AbstractVcoPersistable {

    private static final long serialVersionUID = 1L;

    /**
     * Declared unique, so the mapping allows at most one signature row per content id.
     */
    @Column(name = "dunesobjectid", length = 100, unique = true)
    @NotNull
    private String dunesObjectId;

    /**
     * The raw signature bytes, with a column length of 1024. getSignature and setSignature hand
     * over the array itself, not a copy.
     */
    @Column(name = "signature", length = 1024)
    private byte[] signature;

    @Column(name = "checksum", length = 1024)
    private String checksum;

    public String getDunesObjectId() {
        return dunesObjectId;
    }

    public void setDunesObjectId(String dunesObjectId) {
        this.dunesObjectId = dunesObjectId;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
}
