/*
 * Read-only JPA entity for one row of dim_scan_type: a sequence-generated id, a description, and
 * boolean flags for the scan's kind and how it arrived. No setters exist, so JPA fills instances
 * only when they are loaded through InsightsScanTypeStore.
 */
package com.calvitra.vtinsights.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

@Entity
@Table(name ="dim_scan_type")
public class InsightsScanType {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "dim_scan_type_id_seq")
    @SequenceGenerator(name="dim_scan_type_id_seq", sequenceName = "scan_type_id_seq", allocationSize=0)
    private Long id;
    private String description;
    /**
     * Each flag is its own column, and nothing here forces exactly one to be true, so isDoc may
     * hold alongside isWordDoc or isPdfDoc.
     */
    private boolean isDoc;
    private boolean isWordDoc;
    private boolean isPdfDoc;
    private boolean isUrl;
    private boolean isText;
    private boolean isByEmail;

    public Long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public boolean isDoc() {
        return isDoc;
    }

    public boolean isWordDoc() {
        return isWordDoc;
    }

    public boolean isPdfDoc() {
        return isPdfDoc;
    }

    public boolean isUrl() {
        return isUrl;
    }

    public boolean isText() {
        return isText;
    }

    public boolean isByEmail() {
        return isByEmail;
    }
}
