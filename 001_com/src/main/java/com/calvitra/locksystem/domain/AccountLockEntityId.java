/*
 * Composite key of a lock row: an account id plus an entity name, so an account has at most one
 * lock row per entity.
 */
package com.calvitra.locksystem.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Embeddable
@Builder
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class AccountLockEntityId implements Serializable {

    @Column(name = "account_id")
    private Long accountId;

    @Column(name = "entity", nullable = false)
    private String entity;
}
