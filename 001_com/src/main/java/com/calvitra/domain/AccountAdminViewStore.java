/*
 * Spring Data repository giving paged and sortable access to AccountAdminView rows by id, plus two
 * searches by account name.
 */
package com.calvitra.domain;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface AccountAdminViewStore extends PagingAndSortingRepository<AccountAdminView, Long> {

    /**
     * Substring match ignoring case: the argument is wrapped in % on both sides, so "acme" matches
     * "Big ACME Ltd".
     */
    @Query("SELECT a FROM AccountAdminView a WHERE LOWER(a.accountName) like LOWER(CONCAT('%',?1,'%'))")
    Page<AccountAdminView> findSelectAccounts(String accountName, Pageable pageable);

    /**
     * Derived query that matches the whole name ignoring case, not a substring.
     */
    Page<AccountAdminView> findByAccountNameIgnoreCase(String accountName, Pageable pageable);
}
