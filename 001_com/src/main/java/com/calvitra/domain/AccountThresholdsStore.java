/*
 * Repository for per-account threshold rows, with a lookup by owning account and a native
 * PostgreSQL export of every row as one JSON text.
 */
package com.calvitra.domain;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface AccountThresholdsStore extends CrudRepository<AccountThresholds, Long> {
	/**
	 * Derived query through account.id; it returns null when the account has no row and throws if
	 * it has more than one.
	 */
	AccountThresholds findByAccountId(Long accountId);
	
	/**
	 * Builds one JSON array holding an object per threshold row, joined to its account to add
	 * anon_user_names and ordered by threshold id. With no rows, array_agg yields NULL, so the
	 * method returns null instead of "[]".
	 */
	@Query(value="select cast(array_to_json(pg_catalog.array_agg(pg_catalog.row_to_json(t))) as text)\n"
			+ " from(\n"
			+ "  select account_id, long_sentence_good, long_sentence_bad, avg_sentence_good, avg_sentence_bad, passive_good, passive_bad, readability_bad,\n"
			+ "  readability_good, long_sentence_cutoff, very_long_sentence_cutoff, grade_level_good, grade_level_bad, lix_good, lix_bad, anon_user_names\n"
			+ "  from account_threshold_settings\n"
			+ "  join accounts on (account_id = accounts.id)\n"
			+ "  order by account_threshold_settings.id asc\n"
			+ " ) t", nativeQuery = true)
	public String extractAllthresholdsAsJSON();
}
