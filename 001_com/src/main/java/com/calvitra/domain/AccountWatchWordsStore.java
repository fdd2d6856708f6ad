/*
 * Spring Data repository for the account_watch_words rows, giving newest-first lookups per account
 * plus native updates that clear the is_locked flag. The derived finders take an Account entity,
 * while the native query takes the raw account id. The lock-release updates each run in their own
 * transaction.
 */
package com.calvitra.domain;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface AccountWatchWordsStore extends CrudRepository<AccountWatchWords, Long>, LockableEntity {
    /**
     * Rows whose lastModified is null are skipped, so this returns the newest row that has a
     * modification date.
     */
    AccountWatchWords findFirstByAccountAndLastModifiedIsNotNullOrderByLastModifiedDesc(Account account);

    List<AccountWatchWords> findAllByAccountOrderByLastModifiedDesc(Account account);

    /**
     * The CTEs split rows by null or non-null last_modified, but the final "order by id desc"
     * alone sets the result order; the union also drops duplicate rows. The parameter, though
     * named watchWordsId, is bound as account_id.
     */
    @Query(value = "with has_mod_date as (\n" +
            "  select *\n" +
            "  from account_watch_words\n" +
            "  where last_modified is not null and account_id = :account_id\n" +
            "  order by last_modified desc\n" +
            " ), null_date as (\n" +
            "  select *\n" +
            "  from account_watch_words\n" +
            "  where last_modified is null and account_id = :account_id\n" +
            " )\n" +
            " select * from null_date union select * from has_mod_date\n" +
            " order by id desc", nativeQuery = true)
    List<AccountWatchWords> findAllByAccountOrderByIdDescNullLast(@Param("account_id") Long watchWordsId);

    @Transactional
    @Modifying
    @Query(value = "update account_watch_words set is_locked = false where id = :watchword_id", nativeQuery = true)
    void releaseLock(@Param("watchword_id") Long id);

    /**
     * Clears every locked row in the table, for all accounts.
     */
    @Transactional
    @Modifying
    @Query(value = "update account_watch_words set is_locked = false where is_locked = true", nativeQuery = true)
    void releaseAllLocks();
}
