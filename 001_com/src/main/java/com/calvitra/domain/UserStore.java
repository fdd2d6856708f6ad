/*
 * Spring Data repository for User entities that mixes derived finders, JPQL queries through the
 * UserRole join, and native PostgreSQL statements over the users, users_roles, accounts and
 * usage_tiers_users tables. Most lookups are scoped to one account id. Role counts start from
 * UserRole rows and join back to their user. The two @Modifying methods each run in their own
 * transaction and rewrite password columns for every user of an account, keeping user_pass only
 * for SYSTEM_ADMIN users.
 */
package com.calvitra.domain;

import jakarta.transaction.Transactional;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;

public interface UserStore extends PagingAndSortingRepository<User, Long>, CrudRepository<User, Long>, Serializable {

	User findByUserEmailIgnoreCaseAndId(String userEmail, Long id);
	
	User findByUserEmailIgnoreCase(String userEmail);
	/**
	 * The word between find and By is ignored by Spring Data, so this runs the same
	 * case-insensitive email match as the line above but returns every match as an array instead
	 * of a single user.
	 */
	User[] findGroupByUserEmailIgnoreCase(String userEmail);

	Long countByUserEmailIgnoreCase(String userEmail);

	/**
	 * count(u.id) without distinct counts each matching UserRole row, so a user with two rows for
	 * the same role adds 2, unlike the distinct overload below.
	 */
	@Query("select count(u.id) from UserRole ur JOIN ur.user u where u.account.id = ?1 AND ur.role = ?2")
	Long countUserRoleByAccountId(Long accountId, UserRole.Role role);

	/**
	 * Each user holding either role counts once: a user with both the require and optional role
	 * adds 1, not 2.
	 */
	@Query("select count(distinct u.id) from UserRole ur JOIN ur.user u where u.account.id = ?1 AND (ur.role = ?2 OR ur.role = ?3)")
	Long countRoleByAccountId(Long accountId, UserRole.Role require, UserRole.Role optional);

	@Query("select count(distinct u.id) from UserRole ur JOIN ur.user u where u.account.id = ?1 AND ur.role = ?2")
	Long countRoleByAccountId(Long accountId, UserRole.Role role);

	/**
	 * Returns one element per matching UserRole row, so a user can appear more than once if they
	 * have duplicate role rows.
	 */
	@Query("select u from UserRole ur JOIN ur.user u where u.account.id = ?1 AND ur.role = ?2")
	List<User> findUsersByRoleAndAccountId(Long accountId, UserRole.Role role);

	@Query("select u from User u where u.account.id = ?1 AND u.tempPassword is not null")
	List<User> findUsersByTempPasswordNotNull(Long accountId);

	List<User> findByAccountId(Long accountId);
	Page<User> findByAccountId(Long accountId, Pageable pageable);

	@Query("select u from User u where u.account.id = ?1 AND u.userEmail like %?2%")
	Page<User> findByAccountIdUserEmail(Long accountId, String email, Pageable page);

	/**
	 * Exact email comparison with no lower-casing, unlike the IgnoreCase finders above.
	 */
	@Query("select u from User u where u.account.id = ?1 AND u.userEmail = ?2")
	User findByAccountIdUserEmail(Long accountId, String email);
	
	@Query("select u.isEmailActivationRequired from User u where lower(u.userEmail)=lower(?1)")
	Boolean isActivationRequiredByUserEmailIgnoreCase(String userEmail);

	// True when the user belongs to an account, has the 'USER' role and has no 'ADMIN' role.
	@Query("select count(u.id) > 0 from User u where u.userEmail=?1 AND u.account.id is not null " +
			"AND u.id in (select ur.user.id from UserRole ur " +
			"WHERE ur.user.id = u.id AND ur.role = 'USER') " +
			"AND (select count(ur.user.id) from UserRole ur " +
			"WHERE ur.user.id = u.id AND ur.role = 'ADMIN') = 0")
	Boolean isUserRoleUnderAccount(String userEmail);

	/**
	 * BETWEEN includes both end dates, and the newest logins come first.
	 */
	@Query("select u from User u where u.lastLoginTime between ?1 AND ?2 order by u.lastLoginTime desc")
	List<User> findByActiveUsersBetweenRange(Date startDate, Date endDate);

	/**
	 * Also returns users who have never logged in, whose lastLoginTime is null, along with those
	 * whose login falls in the range.
	 */
	@Query("select u from User u where u.lastLoginTime between ?1 AND ?2 or u.lastLoginTime is null order by u.lastLoginTime desc")
	List<User> findByInactiveUsersBetweenRange(Date startDate, Date endDate);

	/**
	 * DISTINCT ON keeps each user's earliest usage tier row by start_date, with ties going to the
	 * lowest id. Users without any tier row are dropped by the inner join. All rows are folded
	 * into one JSON array text ordered by user id, and the result is NULL when no row qualifies.
	 */
	@Query(value = "with first_usage_tier as (select  DISTINCT ON (user_id) id, user_id, start_date, tier_id FROM   usage_tiers_users ORDER  BY user_id, start_date ASC, id) ,account as (select u.id as user_id, account_id, accounts.anon_user_names FROM users u join accounts on u.account_id = accounts.id) select cast(array_to_json(pg_catalog.array_agg(pg_catalog.row_to_json(t))) as text) from ( select users.account_id, users.user_email, users.first_name, users.last_name, users.team_id, users.team_modified_date, first_usage_tier.start_date, first_usage_tier.tier_id, account.anon_user_names, users.user_email as clear_text_user_email from users join first_usage_tier on users.id = first_usage_tier.user_id join account on first_usage_tier.user_id = account.user_id order by users.id asc ) t", nativeQuery = true)
	String extractAllUsersAsJSON();

	List<User> findByTeamId(Long teamId);

	/**
	 * For every user in the account, a SYSTEM_ADMIN keeps user_pass and has temp_password cleared.
	 * Every other user gets the given temp password and has user_pass set to null.
	 */
	@Modifying
	@Transactional
	@Query(value = "UPDATE users u\n" +
			"SET\n" +
			"temp_password = CASE WHEN EXISTS (SELECT 1 FROM users_roles ur WHERE ur.user_id = u.id AND ur.role = 'SYSTEM_ADMIN')\n" +
			"THEN NULL ELSE :tempPassword END,\n" +
			"user_pass = CASE WHEN EXISTS (SELECT 1 FROM users_roles ur WHERE ur.user_id = u.id AND ur.role = 'SYSTEM_ADMIN')\n" +
			"THEN u.user_pass ELSE NULL END\n" +
			"WHERE u.account_id = :accountId\n", nativeQuery = true)
	void setTempPassword(@Param("accountId") Long id, @Param("tempPassword") String tempPassword);

	/**
	 * Clears both user_pass and temp_password for every user of the account who has no
	 * SYSTEM_ADMIN role row.
	 */
	@Modifying
	@Transactional
	@Query(value = "update users set user_pass = null, temp_password = null where id not in (select user_id from users_roles where role = 'SYSTEM_ADMIN') and account_id = :accountId", nativeQuery = true)
	void nullPasswordsExceptSystemAdmin(@Param("accountId") Long id);

	/**
	 * Returns emails of the account's non-SYSTEM_ADMIN users, plus those of any SYSTEM_ADMIN whose
	 * user_pass is null.
	 */
	@Query(value = "select user_email from users where (id not in (select user_id from users_roles where role = 'SYSTEM_ADMIN') or user_pass is null) and account_id = :accountId", nativeQuery = true)
	List<String> getAllButSystemAdmin(@Param("accountId") Long id);

	/**
	 * Returns the subset of the given emails that already belong to the account, compared exactly.
	 */
	@Query("select u.userEmail from User u where u.userEmail in ?1 AND u.account.id = ?2")
	List<String> getUserRegisteredEmailsPresentInList(ArrayList<String> results, Long accountId);
}
