/*
 * Persists one usage report covering the period from startDate to endDate, linked to a User and a
 * UsageTierUser and holding counts of documents, URLs and texts. The id comes from the
 * monthly_usage_report_id_seq database sequence. The public no-argument constructor is there for
 * JPA, while other code builds instances through the builder on the protected all-field
 * constructor or through the setters.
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

import java.sql.Timestamp;

import lombok.Builder;

@Entity
@Table(name = "monthly_usage_report")
public class MonthlyUsageReport {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "monthly_usage_report_id_seq")
    @SequenceGenerator(name = "monthly_usage_report_id_seq", sequenceName = "monthly_usage_report_id_seq", allocationSize = 0)
    private Long id;

    /**
     * Because updatable is false, the usage-tier link is written only on insert; changing
     * usageTierUser on a loaded report is not sent in later updates.
     */
    @ManyToOne
    @JoinColumn(name = "usage_tier_user_id", insertable = true, updatable = false)
    private UsageTierUser usageTierUser;

    /**
     * Same rule as the tier link: the user column is set on insert and left out of updates, and
     * the store's user-id queries find reports through this link.
     */
    @ManyToOne
    @JoinColumn(name = "user_id", insertable = true, updatable = false)
    private User user;

    /**
     * startDate is the sort key, descending, of the store's latest-report and report-list queries
     * for a user.
     */
    private Timestamp startDate;
    private Timestamp endDate;
    /**
     * The totals are boxed Integers, so a report that never had them filled holds null rather than
     * zero, and arithmetic on them needs a null check.
     */
    private Integer totalDocs;
    private Integer totalUrl;
    private Integer totalText;

    @Builder
    protected MonthlyUsageReport(
            final Long id,
            final UsageTierUser usageTierUser,
            final User user,
            final Timestamp startDate,
            final Timestamp endDate,
            final Integer totalDocs,
            final Integer totalUrl,
            final Integer totalText) {
        this.id = id;
        this.usageTierUser = usageTierUser;
        this.user = user;
        this.startDate = startDate;
        this.endDate = endDate;
        this.totalDocs = totalDocs;
        this.totalUrl = totalUrl;
        this.totalText = totalText;
    }

    public MonthlyUsageReport() {}

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public UsageTierUser getUsageTierUser() {
        return usageTierUser;
    }

    public void setUsageTierUser(final UsageTierUser usageTierUser) {
        this.usageTierUser = usageTierUser;
    }

    public User getUser() {
        return user;
    }

    public void setUser(final User user) {
        this.user = user;
    }

    public Timestamp getStartDate() {
        return startDate;
    }

    public void setStartDate(final Timestamp startDate) {
        this.startDate = startDate;
    }

    public Timestamp getEndDate() {
        return endDate;
    }

    public void setEndDate(final Timestamp endDate) {
        this.endDate = endDate;
    }

    public Integer getTotalDocs() {
        return totalDocs;
    }

    public void setTotalDocs(final Integer totalDocs) {
        this.totalDocs = totalDocs;
    }

    public Integer getTotalUrl() {
        return totalUrl;
    }

    public void setTotalUrl(final Integer totalUrl) {
        this.totalUrl = totalUrl;
    }

    public Integer getTotalText() {
        return totalText;
    }

    public void setTotalText(final Integer totalText) {
        this.totalText = totalText;
    }
}
