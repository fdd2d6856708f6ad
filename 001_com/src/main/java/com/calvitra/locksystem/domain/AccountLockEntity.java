/*
 * Maps one lock row per account and entity name, holding the current holder, the previous holder
 * and when the lock was taken.
 */
package com.calvitra.locksystem.domain;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "account_lock_entity")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class AccountLockEntity {

    @EmbeddedId
    private AccountLockEntityId id;

    @Column(name = "lock_owner")
    private String lockOwner;

    /**
     * Kept when a lock is released, because unlocking clears only lock_owner and lock_created, so
     * it records the most recent holder.
     */
    @Column(name = "last_lock_owner")
    private String lastLockOwner;

    @Column(name = "lock_created")
    private Timestamp lockCreated;
}
