package com.calvitra.notification.sse.repository;

import com.calvitra.notification.sse.persistence.SseEventQueueEntity;

import java.time.Instant;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * JPA repository for managing SSE events in the distributed queue.
 */
@Repository
public interface SseEventQueueRepository extends JpaRepository<SseEventQueueEntity, Long> {

    /**
     * Finds unexpired events created after the given time that have not yet been consumed by a specific node.
     * It uses a JPQL query to check for membership in the consumedByNodes collection.
     */
    @Query("SELECT e FROM SseEventQueueEntity e WHERE e.createdAt > :since AND e.ttl > CURRENT_TIMESTAMP AND :nodeId NOT MEMBER OF e.consumedByNodes")
    List<SseEventQueueEntity> findUnconsumedEvents(@Param("nodeId") String nodeId, @Param("since") Instant since);

    /**
     * Deletes events older than a certain timestamp.
     * @param cutoff The timestamp before which events are to be deleted.
     * @return The number of deleted records.
     */
    @Modifying
    @Query("DELETE FROM SseEventQueueEntity e WHERE e.createdAt < :cutoff")
    int deleteEventsOlderThan(@Param("cutoff") Instant cutoff);
}
