/*
 * JPA entity mapped to vw_account_admin in the public schema, with one row per account id. Each
 * row holds the account's name, expiry, user limit, a usage tier joined on tier_id, JSON settings
 * and an activeUsers count. Lombok generates the builder, both constructors, getters and setters.
 */
package com.calvitra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Entity
@Table(name = "vw_account_admin", schema = "public")
public class AccountAdminView {

    @Id
    private Long id;

    @NotNull
    @NotEmpty
    private String accountName;

    private Boolean scanByEmail;
    private Timestamp expiresOn;
    private Integer maxUsers;

    /**
     * Joined through the tier_id column. Because insertable and updatable are true, saving this
     * entity also writes that column.
     */
    @ManyToOne
    @JoinColumn(name = "tier_id", insertable = true, updatable = true)
    private UsageTier usageTier;

    /**
     * The whole AccountSettings object is read and written as one jsonb value through Hibernate's
     * JSON type mapping.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(columnDefinition = "jsonb")
    private AccountSettings accountSettings;

    private boolean allowUnregisteredEmail;

    private boolean teamAccount;

    private long activeUsers;

    private boolean vtinsightsEnabled;
}
