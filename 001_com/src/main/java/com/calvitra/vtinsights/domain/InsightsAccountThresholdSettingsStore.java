/*
 * Spring Data repository for per-account threshold settings: a derived lookup by account id, plus
 * a native query that makes Postgres compute the MD5 of the stored thresholds JSON.
 */
package com.calvitra.vtinsights.domain;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface InsightsAccountThresholdSettingsStore extends CrudRepository<InsightsAccountThresholdSettings, Long> {
    /**
     * Returns null when no row exists for the id, since the return type is not Optional.
     */
    InsightsAccountThresholdSettings findByInsightsAccountId(Long insightsAccountId);

    // 'thresholds::text' because 'thresholds' is a postgres column with the type of 'jsonb'
    @Query(value = "select md5(thresholds::text) from insights_account_threshold_settings where insights_account_id = ?",
            nativeQuery = true)
    String getThresholdJsonObjectHash(Long insightsAccountId);
}
