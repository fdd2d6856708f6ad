/*
 * Declares Spring Data queries over UserAdminView rows: paged searches by account and email, by
 * email or account name, and for users with no account, plus an unpaged member list and a document
 * quota check. Where no @Query is given, Spring Data derives the query from the method name.
 */
package com.calvitra.domain;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface UserAdminViewStore extends PagingAndSortingRepository<UserAdminView, Long> {

    /**
     * Find user by account id AND search text. Used for filtering the Users page/view
     *
     * @param accountId
     * @param userEmail
     * @param pageable
     * @return
     */
    @Query("select u from UserAdminView u where u.account.id = ?1 AND LOWER(u.userEmail) like LOWER(CONCAT('%',?2,'%'))")
    Page<UserAdminView> findByAccountIdUserEmail(Long accountId, final String userEmail, Pageable pageable);

    /**
     * Find user by account name OR email. Used for filtering the Users page/view
     *
     * @param searchText
     * @param pageable
     * @return
     */
    @Query("select u from UserAdminView u where (LOWER(u.userEmail) like LOWER(CONCAT('%',?1,'%'))) OR (LOWER(u.accountName) like LOWER(CONCAT('%', ?1, '%')))")
    Page<UserAdminView> findByPartialUserOrAccount(String searchText,
                                                   Pageable pageable);

    /**
     * User search all user not related to account
     */
    @Query("select u from UserAdminView u where u.account is null")
    Page<UserAdminView> findAllUserNoAccounts(Pageable pageable);

    /**
     * Find account members
     *
     * @param idAccount
     * @param pageable
     * @return
     */
    Page<UserAdminView> findByAccountId(Long idAccount,
                                        Pageable pageable);

    /**
     * Same derived query as the paged overload, but returns every member of the account in one
     * list.
     */
    List<UserAdminView> findByAccountId(Long idAccount);

    /**
     * Answers true only when the user's row has docCount at least docQuota; for example 50 against
     * a quota of 50 gives true and 49 gives false. An unknown user id also gives false.
     */
    @Query("select case when (count(u.id) > 0) then true else false end from UserAdminView u where u.id = ?1 AND u.docCount >= ?2")
    boolean isDocQuotaExceeded(Long userId, Long docQuota);

    /**
     * Wraps searchText in % on both sides and lowercases both sides, so Ann matches any
     * accountless email containing ann in any case.
     */
    @Query("select u from UserAdminView u where u.account is null AND LOWER(u.userEmail) like LOWER(CONCAT('%',?1,'%'))")
    Page<UserAdminView> findByPartialUserExcludeAccounts(String searchText, Pageable pageable);


}
