/*
 * A plain entity filled through setters, not ModelAware. The whole history is one XML string,
 * which this class neither parses nor checks.
 */
package com.vmware.o11n.service.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * The version history of one object, as the XML of its model (items and last content signature).
 */
@Entity
@Table(name = "vmo_versionhistory")
public class VmoVersionhistory extends AbstractVcoPersistable {

    private static final long serialVersionUID = 1L;

    /**
     * Declared unique, so the mapping allows one history row per object id.
     */
    @Column(name = "dunesobjectid", length = 100, unique = true)
    @NotNull
    private String dunesObjectId;

    /**
     * Declared with a column length of 10485760 (10 × 1024 × 1024) characters.
     */
    @Column(name = "xmlcontent", length = 10485760)
    private String xmlContent;

    public String getDunesObjectId() {
        return dunesObjectId;
    }

    public void setDunesObjectId(String dunesObjectId) {
        this.dunesObjectId = dunesObjectId;
    }

    public String getXmlContent() {
        return xmlContent;
    }

    public void setXmlContent(String xmlContent) {
        this.xmlContent = xmlContent;
    }
}
