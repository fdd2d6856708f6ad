/*
 * JPA entity for the revisions table: one group of scans of the same document, with its start and
 * last revised dates and the ids of its original and latest scans. The delta fields compare a scan
 * with the one before it in the group; RevisionService fills them in memory and they are not
 * persisted.
 */
package com.calvitra.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "revisions")
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Revision implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "revisions_id_seq")
    @SequenceGenerator(name = "revisions_id_seq", sequenceName = "revisions_id_seq", allocationSize = 0)
    private Long id;

    private Date revisionStartDate;

    private Date lastRevisedDate;

    private Long originalScanId;

    private Long latestScanId;

    @Transient
    private String longSentDelta;
    @Transient
    private Double longSentDeltaRaw;
    @Transient
    private String longSentDeltaAbs;

    @Transient
    private String avgSentDelta;
    @Transient
    private Long avgSentDeltaRaw;
    @Transient
    private String avgSentDeltaAbs;

    @Transient
    private String passiveVoiceDelta;
    @Transient
    private Double passiveVoiceDeltaRaw;
    @Transient
    private String passiveVoiceDeltaAbs;

    @Transient
    private String readingLevelDelta;
    @Transient
    private Double readingLevelDeltaRaw;
    @Transient
    private String readingLevelDeltaAbs;

    @Transient
    private String readabilityDelta;
    @Transient
    private Integer readabilityDeltaRaw;
    @Transient
    private String readabilityDeltaAbs;

    @Transient
    private String fleschReadabilityDelta;
    @Transient
    private Integer fleschReadabilityDeltaRaw;
    @Transient
    private String fleschReadabilityDeltaAbs;

    @Transient
    private String lixReadabilityDelta;
    @Transient
    private Integer lixReadabilityDeltaRaw;
    @Transient
    private String lixReadabilityDeltaAbs;
}
