/*
 * Repository for chat sessions keyed by their session id string.
 */
package com.calvitra.domain;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ChatSessionHistoryStore extends CrudRepository<ChatSessionHistory, String> {

    /**
     * Native SQL that deletes a row only when both the session id and the owning user id match,
     * and silently deletes nothing otherwise; Modifying and Transactional are needed for it to run
     * as a write.
     */
    @Transactional
    @Modifying
    @Query(value = "delete from chat_session_history where session_id = :sessionId and user_id = :userId", nativeQuery = true)
    void deleteChatSessionBySessionIdAndUser(String sessionId, Long userId);

}
