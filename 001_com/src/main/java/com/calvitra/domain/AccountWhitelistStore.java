/*
 * Repository for account_whitelist rows: looks up an account's latest dated whitelist and runs
 * native updates that clear lock flags.
 */
package com.calvitra.domain;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface AccountWhitelistStore extends CrudRepository<AccountWhitelist, Long>, LockableEntity {
    /**
     * Rows with a null lastModified are ignored; among the rest, the most recently modified one is
     * returned.
     */
    AccountWhitelist findFirstByAccountAndLastModifiedIsNotNullOrderByLastModifiedDesc(Account account);

    @Transactional
    @Modifying
    @Query(value = "update account_whitelist set is_locked = false where id = :whitelist_id", nativeQuery = true)
    void releaseLock(@Param("whitelist_id") Long id);

    /**
     * Unlocks every locked whitelist row across all accounts.
     */
    @Transactional
    @Modifying
    @Query(value = "update account_whitelist set is_locked = false where is_locked = true", nativeQuery = true)
    void releaseAllLocks();
}
