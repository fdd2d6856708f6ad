package com.calvitra.notification.sse.repository;

import com.calvitra.notification.sse.persistence.SseConnectionEntity;

import java.time.Instant;
import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * JPA repository for managing SSE connection records.
 */
@Repository
public interface SseConnectionRepository extends JpaRepository<SseConnectionEntity, String> {

    /**
     * Finds all active SSE connections for a given user.
     */
    List<SseConnectionEntity> findByUserId(Long userId);

    /**
     * Updates the last heartbeat for all given connection IDs to the given time.
     * This is done in a single efficient query.
     */
    @Modifying
    @Query("UPDATE SseConnectionEntity s SET s.lastHeartbeat = :now WHERE s.connectionId IN :connectionIds")
    void updateHeartbeatForConnections(@Param("connectionIds") Collection<String> connectionIds, @Param("now") Instant now);

    /**
     * Deletes connections that haven't sent a heartbeat since a certain time.
     * @param cutoff The timestamp before which connections are considered stale.
     * @return The number of deleted records.
     */
    @Modifying
    @Query("DELETE FROM SseConnectionEntity s WHERE s.lastHeartbeat < :cutoff")
    int deleteStaleConnections(@Param("cutoff") Instant cutoff);
}
