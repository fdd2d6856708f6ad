/*
 * JPA entity for the accounts table. It holds licence data (expiry, user cap, check string),
 * feature flags, a many-to-one usage tier and two settings objects stored as jsonb columns. The
 * licence fields are meant to change together through setLicense, and maxUsers has no setter. The
 * expiry helpers compare expiresOn with the current time through DateUtils and are kept out of
 * JSON output.
 */
package com.calvitra.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvitra.llm.SharepointSettings;
import com.calvitra.utils.DateUtils;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@ToString
@Entity
@Table(name="accounts")
@JsonIgnoreProperties(ignoreUnknown = true)
@Builder
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public class Account implements Serializable {

    /**
     * The key comes from the database sequence accounts_id_seq.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "accounts_id_seq")
    @SequenceGenerator(name="accounts_id_seq", sequenceName = "accounts_id_seq", allocationSize = 0)
    private Long id;

    private String accountName;

    private Boolean scanByEmail;

    private Timestamp expiresOn;

    /**
     * No setter is generated, so outside the builder and the all-args constructor only setLicense
     * changes this.
     */
    @Setter(AccessLevel.NONE)
    private Integer maxUsers;

    private String licenseCheck;

    private boolean smtpConfigured;

    private boolean inboundConfigured;

    /**
     * Joins through the tier_id column and can be written on both insert and update.
     */
    @ManyToOne
    @JoinColumn(name = "tier_id", insertable = true, updatable = true)
    private UsageTier usageTier;

    @Builder.Default
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(columnDefinition = "jsonb")
    private AccountSettings accountSettings = new AccountSettings(-1, -1);

    @Builder.Default
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(columnDefinition = "jsonb")
    private SharepointSettings sharepointSettings = new SharepointSettings();

    private boolean allowUnregisteredEmail;
    private boolean teamAccount;

    private boolean vtinsightsEnabled;

    private String supportEmail;

    private boolean anonUserNames;

    public Account() {
        this.accountSettings = new AccountSettings(-1, -1);
        this.sharepointSettings = new SharepointSettings();
    }

    /**
     * Replaces the user cap, expiry and check string in one call.
     */
    public void setLicense(Timestamp expiresOn, Integer userCount, String licenseCheck) {
        this.maxUsers = userCount;
        this.expiresOn = expiresOn;
        this.licenseCheck = licenseCheck;
    }

    @JsonIgnore
    public String getExpiresOnFormatted() {
        // Stays null when no expiry is set; otherwise the pattern gives a two-digit day, short
        // month name and four-digit year in the default locale.
        String dateFormatted = null;
        if (expiresOn != null) {
            dateFormatted = new SimpleDateFormat("dd MMM yyyy").format(expiresOn);
        }
        return dateFormatted;
    }

    /**
     * The expiry rule, including a null expiresOn, is decided by DateUtils.isExpired.
     */
    @JsonIgnore
    public boolean checkAccountExpired() {
        final Timestamp now = new Timestamp(System.currentTimeMillis());
        return DateUtils.isExpired(now, this.expiresOn);
    }

    /**
     * Returns 0 when no expiry is set; otherwise DateUtils counts the days from now to expiresOn.
     */
    @JsonIgnore
    public int getDaysRemaining() {
        if (expiresOn != null) {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            return DateUtils.getDaysRemaining(now, expiresOn);
        }
        return 0;
    }

}
