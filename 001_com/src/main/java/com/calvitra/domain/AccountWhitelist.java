/*
 * Entity for the account_whitelist table: one row per saved whitelist of an account. It holds the
 * list of strings, who changed it and when, and a lock flag with the name of its holder.
 */
package com.calvitra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.sql.Timestamp;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "account_whitelist")
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@ToString
public class AccountWhitelist {
    /**
     * Primitive long, so an unsaved row reads as 0 rather than null; values come from
     * account_whitelist_id_seq.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "account_whitelist_id_seq")
    @SequenceGenerator(name = "account_whitelist_id_seq", sequenceName = "account_whitelist_id_seq", allocationSize = 0)
    @Getter @Setter private long id;
    @ManyToOne
    @JoinColumn(name = "account_id", insertable = true, updatable = true)
    @Getter @Setter private Account account;
    /**
     * Stored as a single jsonb column holding the whole list as a JSON array, not as a child
     * table.
     */
    @Getter @Setter
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(columnDefinition = "jsonb")
    private List<String> whitelist;
    @Getter @Setter private Timestamp lastModified;
    @Getter @Setter private String lastModifiedUsername;

    /**
     * Primitive boolean, so a newly built row starts unlocked (false).
     */
    @Column(name = "is_locked")
    @Getter @Setter private boolean locked;

    /**
     * Holds the name of whoever set the lock; releasing the lock through the store changes only
     * is_locked and leaves this column as it is.
     */
    @Column(name = "is_locked_by")
    @Getter @Setter private String isLockedBy;
}
