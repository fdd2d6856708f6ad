/*
 * Reads a user's usage-tier rows and scan counts through Spring Data queries. Three queries find
 * the user's latest startDate in a subquery and keep only that user's rows with that exact date,
 * so they work on the current tier.
 */
package com.calvitra.domain;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface UsageTierUserStore  extends CrudRepository<UsageTierUser, Long>  {

	/**
	 * count() skips null subscriptionId values, so this is true only when a latest-dated row has a
	 * subscription. A user with no rows gives 0 and returns false.
	 */
	@Query("select case when (count(utuOut.subscriptionId) > 0) then true else false end FROM UsageTierUser utuOut WHERE utuOut.startDate = (SELECT max(utuIn.startDate) FROM UsageTierUser utuIn WHERE utuIn.user.id = ?1) AND utuOut.user.id = ?1")
   public boolean hasSubscription(Long userId);
	
	/**
	 * Returns null when the user has no rows. The latest startDate must be unique per user,
	 * because a single entity is returned.
	 */
	@Query("select utuOut FROM UsageTierUser utuOut WHERE utuOut.startDate = (SELECT max(utuIn.startDate) FROM UsageTierUser utuIn WHERE utuIn.user.id = ?1) AND utuOut.user.id = ?1")
	public UsageTierUser findUsageTierByUserId(Long userId);
    
	@Query("select utuOut.usageTier.name FROM UsageTierUser utuOut WHERE utuOut.startDate = (SELECT max(utuIn.startDate) FROM UsageTierUser utuIn WHERE utuIn.user.id = ?1) AND utuOut.user.id = ?1")
	public String findNameUsageTierByUserId(Long userId);
	
	@Query("select utuOut FROM UsageTierUser utuOut WHERE utuOut.user.id = ?1")
	public List<UsageTierUser> findGroupOfUsageTierByUserId(Long userId);
	
	/**
	 * Parameters bind by position: ?1 and ?2 are the inclusive completedDate bounds, ?3 is the
	 * user and ?4 is the scan type. Only scans with words and a Complete or Deleted status count.
	 */
	@Query("SELECT count(s.scanType) FROM Scan s WHERE s.user.id = ?3 AND s.scanType = ?4 AND s.completedDate BETWEEN ?1 AND ?2 AND s.wordCount > 0 and (status = 'Complete' or status = 'Deleted')")
	public Integer calculateMonthUsageByUserIdAndScanType(Timestamp startDate, Timestamp endDate, Long userId, Integer scanType);
	
	/**
	 * Each Object[] holds year, month, totalUrl, totalDoc and totalText, in that order, for each
	 * month in which the user has scans. totalDoc keeps a type 2 scan only when its scan_stats
	 * JSON has a wordCount above zero.
	 */
	@Query(value = "SELECT distinct CAST(date_part('YEAR', s.completed_date) AS integer) as year,\n" + 
			"cast(date_part('MONTH', s.completed_date) AS integer) as month,\n" + 
			"(SELECT count(sIn.id)\n" + 
			"FROM scans sIn WHERE sIn.scan_type = 1 AND sIn.user_id = ?1\n" + 
			"AND date_part('YEAR', sIn.completed_date) = date_part('YEAR', s.completed_date)\n" + 
			"AND date_part('MONTH', sIn.completed_date) = date_part('MONTH', s.completed_date)) as totalUrl,\n" + 
			"(SELECT count(sIn.id) FROM scans sIn\n" + 
			"WHERE sIn.scan_type = 2 AND sIn.user_id = ?1\n" + 
			"AND date_part('YEAR', sIn.completed_date) = date_part('YEAR', s.completed_date)\n" + 
			"AND date_part('MONTH', sIn.completed_date) = date_part('MONTH', s.completed_date)\n" + 
			"AND (SELECT CAST(CAST(value AS text) AS integer)\n" + 
			"FROM json_each(CAST(sIn.scan_stats AS json))\n" + 
			"WHERE key = 'wordCount') > 0) as totalDoc, (SELECT count(sIn.id) FROM scans sIn WHERE sIn.scan_type = 3 AND sIn.user_id = ?1\n" + 
			"AND date_part('YEAR', sIn.completed_date) = date_part('YEAR', s.completed_date)\n" + 
			"AND date_part('MONTH', sIn.completed_date) = date_part('MONTH', s.completed_date)) as totalText\n" + 
			"FROM scans s JOIN users u ON u.id = s.user_id WHERE u.id = ?1\n" + 
			"GROUP BY date_part('YEAR', s.completed_date), date_part('MONTH', s.completed_date), s.completed_date\n", nativeQuery = true)
	List<Object[]> fetchListUsageMonth(Long userId);
}
