/*
 * Spring Data repository for InsightsUser rows, mixing derived finders with JPQL that matches
 * users to InsightsRecordView by email.
 */
package com.calvitra.vtinsights.domain;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface InsightsUserStore extends CrudRepository<InsightsUser, Long> {

	/**
	 * Exact match on userEmail; several rows may come back, oldest subscription first.
	 */
	public List<InsightsUser> findByUserEmailOrderBySubscriptionDateAsc(String encrypted_email_str) ;
	
	/**
	 * Redeclared to return a List instead of Iterable.
	 */
	@Override
	public List<InsightsUser> findAll();
	
	public InsightsUser findByClearTextUserEmail(String userEmail);

	/**
	 * fromDate is excluded and toDate included (> and <=).
	 */
	@Query("SELECT DISTINCT u FROM InsightsUser u WHERE u.userEmail IN (select i.userEmail from InsightsRecordView i where i.dateActual > ?1 AND i.dateActual <= ?2)")
	public List<InsightsUser> findAllActiveBetweenDates(Date fromDate, Date toDate);

	@Query("SELECT DISTINCT u FROM InsightsUser u WHERE u.userEmail NOT IN (select i.userEmail from InsightsRecordView i where i.dateActual > ?1 AND i.dateActual <= ?2)")
	public List<InsightsUser> findAllInactiveBetweenDates(Date fromDate, Date toDate);
	
	/**
	 * No account or date filter: counts distinct emails across the whole view.
	 */
	@Query(value="select count(distinct user_email) as total_users\r\n" + 
			"from vw_insights_record", nativeQuery = true)
	public Integer getTotalUsers();

	public List<InsightsUser> findAllByInsightsAccountId(long accountId);

	public List<InsightsUser> findAllByInsightsAccountIdAndTeamId(long accountId, long teamId);

}
