/*
 * JPA entity for table account_threshold_settings that holds one account's integer text-quality
 * limits: good/bad boundary pairs for each metric, two sentence-length cutoffs, and a
 * last-modified timestamp. Lombok generates the accessors, builder and constructors. The
 * hand-written constructor copies every threshold from an existing row onto a new row for a given
 * account, leaving id empty so that persisting it inserts a new record.
 */
package com.calvitra.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.sql.Timestamp;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 *  Contains per account threshold settings, all stored as integers.
 *
 * */
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@ToString(callSuper=true)
@Getter @Setter
@Entity
@Table(name = "account_threshold_settings")
public class AccountThresholds {
    /**
     * The id is taken from the named database sequence when the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "account_threshold_settings_id_seq")
    @SequenceGenerator(name = "account_threshold_settings_id_seq", sequenceName = "account_threshold_settings_id_seq", allocationSize = 0)
    private Long id;
    /**
     * account_id is written on insert but never updated by JPA, so calling setAccount on a stored
     * row does not move it to another account. ManyToOne means the schema itself does not stop
     * several rows per account.
     */
    @NotNull
    @ManyToOne
    @JoinColumn(name = "account_id", insertable = true, updatable = false)
    private Account account;
    /**
     * Primitive ints, so any threshold that is never set is stored as 0 rather than null.
     */
    private int longSentenceGood;
    private int longSentenceBad;
    private int avgSentenceGood;
    private int avgSentenceBad;
    private int passiveGood;
    private int passiveBad;
    private int readabilityGood;
    private int readabilityBad;
    private int longSentenceCutoff;
    private int veryLongSentenceCutoff;
    private int gradeLevelGood;
    private int gradeLevelBad;
    private int lixGood;
    private int lixBad;
    /**
     * Not copied by the copy constructor and not set anywhere in this class.
     */
    private Timestamp lastModified;


    /**
     * Creates an unsaved copy: id stays null, so a save inserts a new row, and lastModified is
     * left unset.
     */
    public AccountThresholds(AccountThresholds other, Account account){
        this.account = account;
        // If either argument is null, only account is assigned and every threshold stays 0; for
        // example, new AccountThresholds(null, acct) gives an all-zero row for acct.
        if(other != null && account != null) {
            this.longSentenceGood = other.getLongSentenceGood();
            this.longSentenceBad = other.getLongSentenceBad();
            this.avgSentenceGood = other.getAvgSentenceGood();
            this.avgSentenceBad = other.getAvgSentenceBad();
            this.passiveGood = other.getPassiveGood();
            this.passiveBad = other.getPassiveBad();
            this.readabilityGood = other.getReadabilityGood();
            this.readabilityBad = other.getReadabilityBad();
            this.lixGood = other.getLixGood();
            this.lixBad = other.getLixBad();
            this.longSentenceCutoff = other.getLongSentenceCutoff();
            this.veryLongSentenceCutoff = other.getVeryLongSentenceCutoff();
            this.gradeLevelGood = other.getGradeLevelGood();
            this.gradeLevelBad = other.getGradeLevelBad();
        }
    }

}
