/*
 * Maps each row of the vw_user_admin view to a UserAdminView entity that gathers a user's
 * identity, login time, account, payment tier, per-type item counts, role flags and team into one
 * object. JPA fills instances through the no-argument constructor and direct field access.
 * Application code can instead call builder(), whose nested builder collects values one at a time
 * and passes them all to the all-arguments constructor in one call. getLastLoginTimeFormatted
 * turns the stored timestamp into display text, and UserAdminViewStore in the same package pages
 * and filters these rows.
 */
package com.calvitra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

@Entity
@Table(name = "vw_user_admin", schema = "public")

public class UserAdminView {

    ///////////////////////
    // User
    ///////////////////////
    @Id
    private Long id;
    private String socialId;
    /**
     * The field keeps its is prefix while its accessors are isEmailActivationRequired and
     * setEmailActivationRequired. Under field access JPA sees the attribute as
     * isEmailActivationRequired, while bean-based tools see a property named
     * emailActivationRequired.
     */
    private boolean isEmailActivationRequired;
    private String firstName;
    private String lastName;
    private String userName;
    private String userPass;

    @Email
    @NotNull
    @NotEmpty
    private String userEmail;



    ///////////////////////
    // Account
    ///////////////////////
    @ManyToOne
    @JoinColumn(name="account_id", updatable = false)
    private Account account;
    /**
     * The account association above joins on account_id and is never written on update (updatable
     * = false). accountName is a separate plain column, which lets findByPartialUserOrAccount
     * match on it directly.
     */
    private String accountName;

    /**
     * May be null; getLastLoginTimeFormatted then returns null instead of text.
     */
    private Timestamp lastLoginTime;

    /**
     * The only explicit column name, needed because payments_customer_id does not follow from the
     * field name.
     */
    @Column(name = "payments_customer_id")
    private String paymentCustomerId;
    private String lastTier;

    /**
     * Counts are boxed Longs, so a row without a value stays null rather than becoming zero, and
     * callers doing arithmetic must check for null. In isDocQuotaExceeded a null docCount makes
     * the >= comparison not true under SQL rules, so that user counts as not exceeded.
     */
    private Long docCount;
    private Long emailDocCount;
    private Long urlCount;
    private Long textCount;
    private Long scanCount;

    /**
     * The role flags are primitives, so the no-argument constructor or a builder that never sets
     * them leaves them false.
     */
    private boolean flagIsAdmin;
    private boolean flagIsUser;
    private boolean flagIsVtinsightsUser;
    private boolean flagIsShareCollectionsUser;
    private boolean flagIsSysAdmin;

    /**
     * teamId and teamName are plain columns rather than an association, so nothing here loads or
     * checks a team record.
     */
    private Long teamId;
    private String teamName;

    /**
     * Returns the login time as day/month/year followed by 24-hour time, for example 19 characters
     * for a four-digit year (2+1+2+1+4+1+2+1+2+1+2), or null when lastLoginTime is null.
     */
    public String getLastLoginTimeFormatted() {

        // Starts as null so the null-timestamp case reaches the return unchanged.
        String dateFormatted = null;
        if (this.lastLoginTime != null) {
            // A new SimpleDateFormat is created on each call because the class holds mutable
            // state, so one shared instance would need guarding across threads. Formatting uses
            // the JVM's default time zone, so the same timestamp can read differently on servers
            // set to different zones.
            dateFormatted = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(this.lastLoginTime);
        }

        return dateFormatted;

    }

    /**
     * Returns a fresh builder with every field at its Java default (null references, false
     * booleans); nothing is copied from an existing instance.
     */
    public static UserAdminViewBuilder builder() {
        return new UserAdminViewBuilder();
    }

    /**
     * Assigns every field from its argument. The parameter order must match the positional call in
     * UserAdminViewBuilder.build. Several neighbouring parameters share a type, such as the five
     * Long counts and the five boolean flags, so a reordering would still compile and silently
     * swap values.
     */
    public UserAdminView(final Long id, final String socialId, final boolean isEmailActivationRequired, final String firstName, final String lastName, final String userName, final String userPass, final String userEmail, final Account account, final String accountName, final Timestamp lastLoginTime, final String paymentCustomerId, final String lastTier, final Long docCount, final Long emailDocCount, final Long urlCount, final Long textCount, final Long scanCount, final boolean flagIsAdmin, final boolean flagIsUser, final boolean flagIsVtinsightsUser, final boolean flagIsShareCollectionsUser, final boolean flagIsSysAdmin, final Long teamId, final String teamName) {
        this.id = id;
        this.socialId = socialId;
        this.isEmailActivationRequired = isEmailActivationRequired;
        this.firstName = firstName;
        this.lastName = lastName;
        this.userName = userName;
        this.userPass = userPass;
        this.userEmail = userEmail;
        this.account = account;
        this.accountName = accountName;
        this.lastLoginTime = lastLoginTime;
        this.paymentCustomerId = paymentCustomerId;
        this.lastTier = lastTier;
        this.docCount = docCount;
        this.emailDocCount = emailDocCount;
        this.urlCount = urlCount;
        this.textCount = textCount;
        this.scanCount = scanCount;
        this.flagIsAdmin = flagIsAdmin;
        this.flagIsUser = flagIsUser;
        this.flagIsVtinsightsUser = flagIsVtinsightsUser;
        this.flagIsShareCollectionsUser = flagIsShareCollectionsUser;
        this.flagIsSysAdmin = flagIsSysAdmin;
        this.teamId = teamId;
        this.teamName = teamName;
    }

    /**
     * JPA needs this no-argument constructor to create an instance before it fills the fields from
     * a row.
     */
    public UserAdminView() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getSocialId() {
        return this.socialId;
    }

    public void setSocialId(final String socialId) {
        this.socialId = socialId;
    }

    public boolean isEmailActivationRequired() {
        return this.isEmailActivationRequired;
    }

    public void setEmailActivationRequired(final boolean isEmailActivationRequired) {
        this.isEmailActivationRequired = isEmailActivationRequired;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public String getUserPass() {
        return this.userPass;
    }

    public void setUserPass(final String userPass) {
        this.userPass = userPass;
    }

    public String getUserEmail() {
        return this.userEmail;
    }

    public void setUserEmail(final String userEmail) {
        this.userEmail = userEmail;
    }

    public Account getAccount() {
        return this.account;
    }

    public void setAccount(final Account account) {
        this.account = account;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public void setAccountName(final String accountName) {
        this.accountName = accountName;
    }

    public void setLastLoginTime(final Timestamp lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public Timestamp getLastLoginTime() {
        return this.lastLoginTime;
    }

    public String getPaymentCustomerId() {
        return this.paymentCustomerId;
    }

    public void setPaymentCustomerId(final String paymentCustomerId) {
        this.paymentCustomerId = paymentCustomerId;
    }

    public String getLastTier() {
        return this.lastTier;
    }

    public void setLastTier(final String lastTier) {
        this.lastTier = lastTier;
    }

    public Long getDocCount() {
        return this.docCount;
    }

    public void setDocCount(final Long docCount) {
        this.docCount = docCount;
    }

    public Long getEmailDocCount() {
        return this.emailDocCount;
    }

    public void setEmailDocCount(final Long emailDocCount) {
        this.emailDocCount = emailDocCount;
    }

    public Long getUrlCount() {
        return this.urlCount;
    }

    public void setUrlCount(final Long urlCount) {
        this.urlCount = urlCount;
    }

    public Long getTextCount() {
        return this.textCount;
    }

    public void setTextCount(final Long textCount) {
        this.textCount = textCount;
    }

    public Long getScanCount() {
        return this.scanCount;
    }

    public void setScanCount(final Long scanCount) {
        this.scanCount = scanCount;
    }

    public boolean isFlagIsAdmin() {
        return this.flagIsAdmin;
    }

    public void setFlagIsAdmin(final boolean flagIsAdmin) {
        this.flagIsAdmin = flagIsAdmin;
    }

    public boolean isFlagIsUser() {
        return this.flagIsUser;
    }

    public void setFlagIsUser(final boolean flagIsUser) {
        this.flagIsUser = flagIsUser;
    }

    public boolean isFlagIsVtinsightsUser() {
        return this.flagIsVtinsightsUser;
    }

    public void setFlagIsVtinsightsUser(final boolean flagIsVtinsightsUser) {
        this.flagIsVtinsightsUser = flagIsVtinsightsUser;
    }

    public boolean isFlagIsShareCollectionsUser() {
        return this.flagIsShareCollectionsUser;
    }

    public void setFlagIsShareCollectionsUser(final boolean flagIsShareCollectionsUser) {
        this.flagIsShareCollectionsUser = flagIsShareCollectionsUser;
    }

    public boolean isFlagIsSysAdmin() {
        return this.flagIsSysAdmin;
    }

    public void setFlagIsSysAdmin(final boolean flagIsSysAdmin) {
        this.flagIsSysAdmin = flagIsSysAdmin;
    }

    public Long getTeamId() {
        return this.teamId;
    }

    public void setTeamId(final Long teamId) {
        this.teamId = teamId;
    }

    public String getTeamName() {
        return this.teamName;
    }

    public void setTeamName(final String teamName) {
        this.teamName = teamName;
    }

    /**
     * Collects values through chained setters that each return the same builder, and creates a new
     * UserAdminView on every build call. Unset fields keep Java defaults and no field is checked,
     * so build succeeds even without userEmail. The builder can be reused: two build calls give
     * two instances with equal values, and later setter calls leave already built instances
     * unchanged.
     */
    public static class UserAdminViewBuilder {
        /**
         * Mirrors the entity's fields one for one; these fields hold values only until build
         * passes them to the constructor.
         */
        private Long id;
        private String socialId;
        private boolean isEmailActivationRequired;
        private String firstName;
        private String lastName;
        private String userName;
        private String userPass;
        private String userEmail;
        private Account account;
        private String accountName;
        private Timestamp lastLoginTime;
        private String paymentCustomerId;
        private String lastTier;
        private Long docCount;
        private Long emailDocCount;
        private Long urlCount;
        private Long textCount;
        private Long scanCount;
        private boolean flagIsAdmin;
        private boolean flagIsUser;
        private boolean flagIsVtinsightsUser;
        private boolean flagIsShareCollectionsUser;
        private boolean flagIsSysAdmin;
        private Long teamId;
        private String teamName;

        /**
         * Package-private, so code outside this package obtains a builder only through
         * UserAdminView.builder().
         */
        UserAdminViewBuilder() {
        }

        /**
         * Each setter overwrites any earlier value for its field, so the last call wins.
         */
        public UserAdminViewBuilder id(final Long id) {
            this.id = id;
            return this;
        }

        public UserAdminViewBuilder socialId(final String socialId) {
            this.socialId = socialId;
            return this;
        }

        /**
         * Unlike the entity's setEmailActivationRequired, this builder method keeps the is prefix
         * of the field name.
         */
        public UserAdminViewBuilder isEmailActivationRequired(final boolean isEmailActivationRequired) {
            this.isEmailActivationRequired = isEmailActivationRequired;
            return this;
        }

        public UserAdminViewBuilder firstName(final String firstName) {
            this.firstName = firstName;
            return this;
        }

        public UserAdminViewBuilder lastName(final String lastName) {
            this.lastName = lastName;
            return this;
        }

        public UserAdminViewBuilder userName(final String userName) {
            this.userName = userName;
            return this;
        }

        public UserAdminViewBuilder userPass(final String userPass) {
            this.userPass = userPass;
            return this;
        }

        public UserAdminViewBuilder userEmail(final String userEmail) {
            this.userEmail = userEmail;
            return this;
        }

        public UserAdminViewBuilder account(final Account account) {
            this.account = account;
            return this;
        }

        public UserAdminViewBuilder accountName(final String accountName) {
            this.accountName = accountName;
            return this;
        }

        public UserAdminViewBuilder lastLoginTime(final Timestamp lastLoginTime) {
            this.lastLoginTime = lastLoginTime;
            return this;
        }

        public UserAdminViewBuilder paymentCustomerId(final String paymentCustomerId) {
            this.paymentCustomerId = paymentCustomerId;
            return this;
        }

        public UserAdminViewBuilder lastTier(final String lastTier) {
            this.lastTier = lastTier;
            return this;
        }

        public UserAdminViewBuilder docCount(final Long docCount) {
            this.docCount = docCount;
            return this;
        }

        public UserAdminViewBuilder emailDocCount(final Long emailDocCount) {
            this.emailDocCount = emailDocCount;
            return this;
        }

        public UserAdminViewBuilder urlCount(final Long urlCount) {
            this.urlCount = urlCount;
            return this;
        }

        public UserAdminViewBuilder textCount(final Long textCount) {
            this.textCount = textCount;
            return this;
        }

        public UserAdminViewBuilder scanCount(final Long scanCount) {
            this.scanCount = scanCount;
            return this;
        }

        public UserAdminViewBuilder flagIsAdmin(final boolean flagIsAdmin) {
            this.flagIsAdmin = flagIsAdmin;
            return this;
        }

        public UserAdminViewBuilder flagIsUser(final boolean flagIsUser) {
            this.flagIsUser = flagIsUser;
            return this;
        }

        public UserAdminViewBuilder flagIsVtinsightsUser(final boolean flagIsVtinsightsUser) {
            this.flagIsVtinsightsUser = flagIsVtinsightsUser;
            return this;
        }

        public UserAdminViewBuilder flagIsShareCollectionsUser(final boolean flagIsShareCollectionsUser) {
            this.flagIsShareCollectionsUser = flagIsShareCollectionsUser;
            return this;
        }

        public UserAdminViewBuilder flagIsSysAdmin(final boolean flagIsSysAdmin) {
            this.flagIsSysAdmin = flagIsSysAdmin;
            return this;
        }

        public UserAdminViewBuilder teamId(final Long teamId) {
            this.teamId = teamId;
            return this;
        }

        public UserAdminViewBuilder teamName(final String teamName) {
            this.teamName = teamName;
            return this;
        }

        /**
         * Passes all 25 fields positionally to the all-arguments constructor. A new field must be
         * added here, at the same position in that constructor's parameter list, as a builder
         * field and setter, and in toString.
         */
        public UserAdminView build() {
            return new UserAdminView(this.id, this.socialId, this.isEmailActivationRequired, this.firstName, this.lastName, this.userName, this.userPass, this.userEmail, this.account, this.accountName, this.lastLoginTime, this.paymentCustomerId, this.lastTier, this.docCount, this.emailDocCount, this.urlCount, this.textCount, this.scanCount, this.flagIsAdmin, this.flagIsUser, this.flagIsVtinsightsUser, this.flagIsShareCollectionsUser, this.flagIsSysAdmin, this.teamId, this.teamName);
        }

        @Override
        public String toString() {
            // Lists every builder field in declaration order. account is rendered through
            // Account's own toString, and null fields print as the text null.
            return "UserAdminView.UserAdminViewBuilder(id=" + this.id + ", socialId=" + this.socialId + ", isEmailActivationRequired=" + this.isEmailActivationRequired + ", firstName=" + this.firstName + ", lastName=" + this.lastName + ", userName=" + this.userName + ", userPass=" + this.userPass + ", userEmail=" + this.userEmail + ", account=" + this.account + ", accountName=" + this.accountName + ", lastLoginTime=" + this.lastLoginTime + ", paymentCustomerId=" + this.paymentCustomerId + ", lastTier=" + this.lastTier + ", docCount=" + this.docCount + ", emailDocCount=" + this.emailDocCount + ", urlCount=" + this.urlCount + ", textCount=" + this.textCount + ", scanCount=" + this.scanCount + ", flagIsAdmin=" + this.flagIsAdmin + ", flagIsUser=" + this.flagIsUser + ", flagIsVtinsightsUser=" + this.flagIsVtinsightsUser + ", flagIsShareCollectionsUser=" + this.flagIsShareCollectionsUser + ", flagIsSysAdmin=" + this.flagIsSysAdmin + ", teamId=" + this.teamId + ", teamName=" + this.teamName + ")";
        }
    }
}
