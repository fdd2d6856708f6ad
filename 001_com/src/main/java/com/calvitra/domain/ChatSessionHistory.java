/*
 * JPA entity storing a whole chat session in one row: the session id string is the key, and the
 * full message list is kept in a single jsonb column through Hibernate's JSON type. Each session
 * must belong to one user, and a user can own many sessions.
 */
package com.calvitra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@Entity
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "CHAT_SESSION_HISTORY")
public class ChatSessionHistory  {

    /**
     * Has no generated value, so the caller must set the session id before saving, and saving an
     * existing id overwrites that row.
     */
    @Id
    @Column(name = "SESSION_ID", nullable = false)
	private String sessionId;
    
    @Column(name = "CHAT_HISTORY", columnDefinition = "jsonb")
    @JdbcTypeCode(SqlTypes.JSON)
    private List<ChatHistory> chatHistory;

    @ManyToOne
    @JoinColumn(name = "USER_ID", nullable = false)
    private User user;
}
