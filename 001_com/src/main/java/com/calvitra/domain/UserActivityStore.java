/*
 * Loads user activity records by user or by account. Account lookups join users on account_id and
 * sort by completed_date.
 */
package com.calvitra.domain;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface UserActivityStore extends CrudRepository<UserActivity, Long> {
	
	/**
	 * Spring Data builds these two queries from the method names, matching through the user
	 * relationship's id.
	 */
	List<UserActivity> findByUserId(Long userId);
	
	List<UserActivity> findByUserIdOrderByCompletedDateDesc(Long userId);

	/**
	 * The single ? is bound to accountId. Rows come back newest first.
	 */
	@Query(value="Select ua.* from user_activity ua inner join users us on ua.user_id = us.id where us.account_id =  ? order by ua.completed_date desc", nativeQuery = true)
	List<UserActivity> findByAccountIdOrderByCompletedDateDesc(Long accountId);
	
	@Query(value="Select ua.* from user_activity ua inner join users us on ua.user_id = us.id where us.account_id =  ? order by ua.completed_date asc", nativeQuery = true)
	List<UserActivity> findByAccountIdOrderByCompletedDateAsc(Long accountId);

}
