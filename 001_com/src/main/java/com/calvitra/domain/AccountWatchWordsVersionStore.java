/*
 * Repository that lists account_watch_words rows through the narrower version mapping, one list
 * per account.
 */
package com.calvitra.domain;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface AccountWatchWordsVersionStore extends CrudRepository<AccountWatchWordsVersion, Long> {
    /**
     * Names the five columns explicitly so each row fits the version entity. Final order is id
     * descending regardless of the CTE split, and the union removes duplicate rows. The parameter
     * value is used as account_id.
     */
    @Query(value = "with has_mod_date as (\n" +
            "\tselect *\n" +
            "\tfrom account_watch_words\n" +
            "\twhere last_modified is not null and account_id = :account_id\n" +
            "\torder by last_modified desc\n" +
            "), null_date as (\n" +
            "\tselect *\n" +
            "\tfrom account_watch_words\n" +
            "\twhere last_modified is null and account_id = :account_id\n" +
            ")\n" +
            "select id, account_id, last_modified, last_modified_username, description from null_date union select id, account_id, last_modified, last_modified_username, description from has_mod_date\n" +
            "order by id desc", nativeQuery = true)
    List<AccountWatchWordsVersion> findAllByAccountOrderByIdDescNullLast(@Param("account_id") Long watchWordsId);
}
