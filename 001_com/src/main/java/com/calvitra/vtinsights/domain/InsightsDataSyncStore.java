/*
 * Repository for sync rows. Its single query returns the last readability record id of the newest
 * run that did a readability pull.
 */
package com.calvitra.vtinsights.domain;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface InsightsDataSyncStore extends CrudRepository<InsightsDataSync, Long> {
    /**
     * Returns null when no row has readability_pull true or when that row's column is null.
     */
    @Query(value = "SELECT last_retrieved_readability_record_id FROM data_retrieval_sync WHERE readability_pull = true ORDER BY id DESC LIMIT 1", nativeQuery = true)
    public Long getLastPulledReadabilityRecordId();
}
