/*
 * Reads and clears lock rows. Releasing a lock nulls lock_owner and lock_created in place rather
 * than deleting the row, so last_lock_owner survives and a later lock updates the existing row
 * instead of inserting a new one.
 */
package com.calvitra.locksystem.domain;

import java.sql.Timestamp;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface AccountLockEntityDAO extends CrudRepository<AccountLockEntity, AccountLockEntityId> {

    Optional<AccountLockEntity> findByIdAccountIdAndIdEntity(Long accountId, String entity);

    /**
     * Clears every held lock in the table across all accounts; rows that are already free are left
     * untouched by the IS NOT NULL filter.
     */
    @Transactional
    @Modifying
    @Query(value = "update account_lock_entity set lock_owner = NULL, lock_created = NULL where lock_owner IS NOT NULL",
            nativeQuery = true)
    void releaseAllLocks();

    /**
     * Frees only the locks held by that email within that account, leaving other users' locks and
     * other accounts as they are.
     */
    @Transactional
    @Modifying
    @Query(value = "update account_lock_entity set lock_owner = NULL, lock_created = NULL where account_id" +
            " = :accountId and lock_owner = :sessionUserEmail",
            nativeQuery = true)
    void releaseAllLocksForTheCurrentUser(Long accountId, String sessionUserEmail);

    /**
     * Gives a free row to the email in one statement; returns 0 when the row is held already.
     */
    @Transactional
    @Modifying
    @Query(value = "update account_lock_entity set lock_owner = :sessionUserEmail, last_lock_owner = :sessionUserEmail," +
            " lock_created = :lockCreated where account_id = :accountId and entity = :entity and lock_owner IS NULL",
            nativeQuery = true)
    int claimFreeLock(Long accountId, String entity, String sessionUserEmail, Timestamp lockCreated);

    /**
     * Reads the stored owner of the row, empty when the row is free or missing.
     */
    @Query(value = "select lock_owner from account_lock_entity where account_id = :accountId and entity = :entity",
            nativeQuery = true)
    Optional<String> findLockOwner(Long accountId, String entity);

    /**
     * Finds the row a user holds in an account by matching on owner rather than entity name.
     */
    @Query(value = "select * from account_lock_entity where account_id" +
            " = :accountId and lock_owner = :sessionUserEmail", nativeQuery = true)
    Optional<AccountLockEntity> findByLockOwnerAndAccountId(@Param("sessionUserEmail") String sessionUserEmail,
                                                            @Param("accountId") Long accountId);
}
