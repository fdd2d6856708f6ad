/*
 * Read-only JPA entity for one row of dim_scan_source: a sequence-generated id, a description, and
 * four boolean flags that classify the source. There are no setters, so values come only from the
 * database when rows are loaded through InsightsScanSourceStore, whether by id, all at once or by
 * description.
 */
package com.calvitra.vtinsights.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

@Entity
@Table(name ="dim_scan_source")
public class InsightsScanSource {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "dim_scan_source_id_seq")
    @SequenceGenerator(name="dim_scan_source_id_seq", sequenceName = "scan_source_id_seq", allocationSize=0)
    private Long id;
    private String description;
    private boolean isWebApp;
    private boolean isEmail;
    private boolean isAddIn;
    private boolean isUnknown;

    public Long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public boolean isWebApp() {
        return isWebApp;
    }

    public boolean isEmail() {
        return isEmail;
    }

    public boolean isAddIn() {
        return isAddIn;
    }

    public boolean isUnknown() {
        return isUnknown;
    }
}
