/*
 * Holds one user's scanning and readability figures as a JPA entity, keyed by a manually assigned
 * id. Lombok generates getters for every field, a builder over the all-args constructor, and the
 * no-args constructor JPA needs to create rows. Setters come partly from Lombok and partly from
 * the hand-written methods below.
 */
package com.calvitra.vtinsights.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Transient;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
public class InsightsUserInfo implements InsightTeamNameFormatter {

    private static final Logger LOGGER = LoggerFactory.getLogger(InsightsUserInfo.class);

    /**
     * The id is a primitive long with no generation strategy, so callers must set it before
     * persisting; an instance where it is never set keeps 0.
     */
    @Id
    private long id;
    @Setter
    private String userEmail;
    @Setter
    private String teamName;

    /**
     * The counters are boxed Integers, so a value that was never set stays null rather than 0, and
     * arithmetic on them must check for null first.
     */
    private Integer docsScanned;
    private Integer urlsScanned;
    private Integer textScanned;
    private Integer words;
    private Integer watchWordHits;

    private Integer totalScans;

    @Setter
    private Integer readabilityScore;
    @Setter
    private Integer readabilityLix;

    @Setter
    private Double gradeLevel;

    @Setter
    private Double longSentPercent;
    @Setter
    private Double veryLongSentPercent;
    @Setter
    private Double totalLongSentPercent;
    @Setter
    private Double passiveVoicePercent;
    @Setter
    private Double watchWordPercent;

    @Setter
    private Date lastSeen;
    @Setter
    private Date subscriptionDate;
    @Setter
    private Date deletionDate;

    /**
     * Transient fields are not stored in the table; they carry counts set at run time and are null
     * on entities loaded from the database.
     */
    @Transient
    @Setter
    private Integer activeUsersCount;

    @Transient
    @Setter
    private Integer inactiveUsersCount;


    public void setDocsScanned(Integer docsScanned) {
        this.docsScanned = docsScanned;
    }

    public void setUrlsScanned(Integer urlsScanned) {
        this.urlsScanned = urlsScanned;
    }

    public void setTextScanned(Integer textScanned) {
        this.textScanned = textScanned;
    }

    public void setWords(Integer words) {
        this.words = words;
    }

    public void setWatchWordHits(Integer watchWordHits) {
        this.watchWordHits = watchWordHits;
    }

    public void setTotalScans(Integer totalScans) {
        this.totalScans = totalScans;
    }

    public void setWatchWordPercent(Double watchWordPercent) {
        this.watchWordPercent = watchWordPercent;
    }


    public void setActiveUsersCount(Integer activeUsersCount) {
        this.activeUsersCount = activeUsersCount;
    }

    public void setInactiveUsersCount(Integer inactiveUsersCount) {
        this.inactiveUsersCount = inactiveUsersCount;
    }
}
