/*
 * Reads and clears lock rows. Releasing a lock nulls lock_owner and lock_created in place rather
 * than deleting the row, so last_lock_owner survives and a later lock updates the existing row
 * instead of inserting a new one.
 */
package com.calvitra.locksystem.domain;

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
     * Finds the row a user holds in an account by matching on owner rather than entity name.
     */
    @Query(value = "select * from account_lock_entity where account_id" +
            " = :accountId and lock_owner = :sessionUserEmail", nativeQuery = true)
    Optional<AccountLockEntity> findByLockOwnerAndAccountId(@Param("sessionUserEmail") String sessionUserEmail,
                                                            @Param("accountId") Long accountId);
}
