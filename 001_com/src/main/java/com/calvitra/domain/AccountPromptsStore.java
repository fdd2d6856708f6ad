/*
 * Repository for AccountPrompts rows. It finds an account's latest dated row or all of its rows,
 * and it clears the is_locked column that backs the LockableEntity contract.
 */
package com.calvitra.domain;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface AccountPromptsStore
        extends CrudRepository<AccountPrompts, Long>, LockableEntity {

    /**
     * Rows with a null lastModified are skipped, so an account whose rows are all undated gets
     * null back.
     */
    AccountPrompts findFirstByAccountAndLastModifiedIsNotNullOrderByLastModifiedDesc(Account account);

    List<AccountPrompts> findAllByAccountOrderByLastModifiedDesc(Account account);

    /**
     * Native query that splits an account's rows into dated and undated sets and unions them. The
     * final order by id desc sorts the combined result, so rows come back highest id first
     * whatever their dates. Union removes only identical rows, and distinct ids keep every row.
     */
    @Query(value =          """
                                with has_mod_date as (
                                  select *
                                  from account_prompts
                                  where last_modified is not null and account_id = :account_id
                                  order by last_modified desc
                                 ), null_date as (
                                  select *
                                  from account_prompts
                                  where last_modified is null and account_id = :account_id
                                 )
                                 select * from null_date union select * from has_mod_date
                                 order by id desc""",
            nativeQuery = true)
    List<AccountPrompts> findAllByAccountOrderByIdDescNullLast(@Param("account_id") Long accountId);

    /**
     * Clears the lock on one row; an unknown id updates nothing. It joins a running transaction or
     * starts one.
     */
    @Transactional
    @Modifying
    @Override
    @Query(value = "update account_prompts set is_locked = false where id = :prompts_id",
            nativeQuery = true)
    void releaseLock(@Param("prompts_id") Long id);

    /**
     * Clears every lock still set in the table, across all accounts.
     */
    @Transactional
    @Modifying
    @Override
    @Query(value = "update account_prompts set is_locked = false where is_locked = true",
            nativeQuery = true)
    void releaseAllLocks();
}
