/*
 * Spring Data repository for Account rows that mixes derived finders, JPQL projections and native
 * PostgreSQL statements. Read methods look up single accounts, list names, and check whether email
 * scanning is on for a domain. Housekeeping works in two steps: findAllExpiredOrInactiveAccounts
 * returns a capped batch of account ids, which a caller can pass to deleteAccountsWithAccountIds.
 * deleteScansOlderThanRetentionDays runs by itself and uses the retention settings stored in each
 * account's account_settings JSON.
 */
package com.calvitra.domain;

import jakarta.transaction.Transactional;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;

/**
 * Both parents are listed because in current Spring Data PagingAndSortingRepository no longer
 * extends CrudRepository, so save and delete come from the second one.
 */
public interface AccountStore extends PagingAndSortingRepository<Account, Long>, CrudRepository<Account, Long> {
	/**
	 * Derived query that ignores case, so "Acme" and "ACME" find the same row; it returns null
	 * when nothing matches, and Spring Data throws if more than one row matches.
	 */
	Account findOneByAccountNameIgnoreCase(String accountName);
	
	// True when the account has scan by email enabled and the domain is registered for it
	@Query("SELECT CASE WHEN COUNT(a.scanByEmail) > 0 THEN true ELSE false END FROM ScanByEmailDomain s INNER JOIN s.account a WHERE a.id = ?1 and a.scanByEmail = true AND LOWER(s.domainName) = LOWER(?2)")
	Boolean isEmailAnalysisEnabled(final long accountId, final String domainName);

	//Find accounts that have no license check
	List<Account> findByLicenseCheckIsNull();
	
	/**
	 * Redeclared to narrow the inherited Iterable to a List, so callers can index or stream the
	 * result directly.
	 */
	@Override
	List<Account> findAll();
	
	/**
	 * Derived query that returns the account with the lowest id, or null when the table is empty.
	 */
	Account findFirstByOrderByIdAsc();
	/**
	 * Same as the method above but returns the account with the highest id.
	 */
	Account findFirstByOrderByIdDesc();
	
	// Fetch the full list of account names
	@Query("SELECT a.accountName FROM Account a")
	List<String> findAllAccountName();	
	
	// Returns all account names where vtinsightsEnabled is enabled
	@Query("SELECT a.accountName FROM Account a where a.vtinsightsEnabled = true")
	List<String>findAllInsightsAccountNames();
	/**
	 * An account is picked if expires_on is set and before expiry_date, or if it has no expiry and
	 * its users' latest last_login_time is before inactive_date. Accounts without users never join
	 * inactiveUsers, and a null max login fails the comparison, so neither kind is picked through
	 * inactivity. UNION removes ids that appear in both sets, and LIMIT caps the combined result.
	 * For example, expiry_date = now, inactive_date = now minus 90 days and amount = 100 return at
	 * most 100 ids.
	 */
	@Query(value=
			"with expiredAccounts as (" + 
			"  select a.id from accounts a where expires_on is not null and expires_on < :expiry_date order by expires_on asc " + 
			"), " + 
			"accountsNoExpiry as ( " + 
			"select * from accounts  where expires_on is null " + 
			"), " + 
			"inactiveUsers as ( " + 
			"select account_id as id, max(last_login_time) as last_login_time " + 
			" from users  group by account_id " + 
			"), " + 
			"inactiveNoExpiryAccounts as ( " + 
			"select a.id from accountsnoexpiry a join inactiveUsers b on a.id = b.id where b.last_login_time < :inactive_date " + 
			") " + 
			"select * from inactiveNoExpiryAccounts union select * from expiredAccounts limit :amount", nativeQuery = true)
	List<Long> findAllExpiredOrInactiveAccounts(@Param("expiry_date")Date expiredateInMs, @Param("inactive_date") Date inactivedateInMs, @Param("amount") int amount);
	@Transactional
	@Modifying
	@Query(value="delete from accounts a where a.id in :account_ids", nativeQuery = true)
	void deleteAccountsWithAccountIds(@Param("account_ids") List<Long> accountIds);
	/**
	 * Delete all scans belonging to accounts with an account setting of enableDelete,
	 * past each accounts scanRetentionDays or scanByEmailRetentionDays, then remove
	 * revisions no longer referenced by any scan
	 * */
	@Transactional
	@Modifying	
	@Query(value=
			"WITH autodelete_accounts AS (\n" +
			"	SELECT id, account_name,\n" +
			"		   CAST(account_settings->'scanRetentionDays' as INTEGER) AS retention_days,\n" +
			"		   CAST(account_settings->'scanByEmailRetentionDays' as INTEGER) AS email_retention_days\n" +
			"	FROM accounts\n" +
			"	WHERE CAST(account_settings->'enableDelete' as BOOLEAN) = TRUE\n" +
			"	  AND CAST(account_settings->'scanRetentionDays' as INTEGER) > -1\n" +
			"),\n" + 
			"NonRevisedScansOlderThanDate AS (\n" +
			"	 SELECT s.id, completed_date, doc_id, text_id, revision_id,\n" +
			"			u.user_email, u.account_id, a.account_name\n" +
			"	 FROM scans s\n" +
			"			  INNER JOIN Users u ON u.id = s.user_id\n" +
			"			  INNER JOIN autodelete_accounts a ON u.account_id = a.id\n" +
			"	 WHERE s.status != 'Deleted' AND s.revision_id IS NULL AND (\n" +
			"		 (s.completed_date < CURRENT_DATE - a.email_retention_days\n" +
			"			 AND s.scan_by_email_id IS NOT NULL)\n" +
			"			 OR (s.completed_date < CURRENT_DATE - a.retention_days\n" +
			"			 AND s.scan_by_email_id IS NULL))\n" +
			" ),\n" + 
			"RevisionScansOlderThanDate AS (\n" +
			"	 SELECT s.id, completed_date, doc_id, text_id, revision_id,\n" +
			"			u.user_email, u.account_id, a.account_name\n" +
			"	 FROM scans s\n" +
			"			  INNER JOIN Revisions r ON r.id = s.revision_id\n" +
			"			  INNER JOIN Users u ON u.id = s.user_id\n" +
			"			  INNER JOIN autodelete_accounts a ON u.account_id = a.id\n" +
			"	 WHERE s.status != 'Deleted' AND (r.last_revised_date < CURRENT_DATE - a.retention_days)\n" +
			" ),\n" + 
			"ScansToDelete AS (\n" +
			"	 SELECT * FROM NonRevisedScansOlderThanDate\n" +
			"	 UNION SELECT * FROM RevisionScansOlderThanDate\n" +
			" ),\n" + 
			"Delete_Documents AS (\n" +
			"	 DELETE from documents d\n" +
			"		 USING ScansToDelete sd WHERE d.id = sd.doc_id AND sd.doc_id IS NOT NULL\n" +
			" ),\n" + 
			"Delete_Texts AS (\n" +
			"	 DELETE from text_scans t\n" +
			"		 USING ScansToDelete sd WHERE t.id = sd.text_id AND sd.text_id IS NOT NULL\n" +
			" ),\n" + 
			"Delete_Scans AS (\n" +
			"	update scans s set status = 'Deleted', doc_id=NULL, text_id=NULL, whitelist_id=NULL, watch_words_id=NULL, revision_id=NULL from ScansToDelete std where s.id=std.id\n" +
			"),\n" + 
			"Dead_Revisions as (\n" +
			"	-- Find revisions that are no longer referenced in the scans table\n" +
			"	SELECT r.id FROM revisions r LEFT JOIN scans s ON r.id = s.revision_id WHERE s.revision_id IS NULL\n" +
			")\n" +
			"delete FROM revisions r using dead_revisions dr where r.id = dr.id\n", nativeQuery = true)
	void deleteScansOlderThanRetentionDays();

}
