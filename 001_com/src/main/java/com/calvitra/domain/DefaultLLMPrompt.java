/*
 * Persists a default LLM prompt definition, addressed by a unique key and grouped by type,
 * together with its template text, optional system prompt and JSON options. The JPA lifecycle
 * callbacks fill the two mandatory timestamps, so callers need not set them.
 */
package com.calvitra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.sql.Timestamp;
import java.util.Map;

import lombok.AccessLevel;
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
@Table(name = "default_llm_prompts")
@ToString
@Builder
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@NoArgsConstructor
public class DefaultLLMPrompt {
    
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "default_llm_prompts_id_seq")
    @SequenceGenerator(name = "default_llm_prompts_id_seq", sequenceName = "default_llm_prompts_id_seq", allocationSize = 1)
    private Long id;
    
    /**
     * Unique across the table, so lookups by this key yield at most one prompt.
     */
    @Column(name = "prompt_key", nullable = false, unique = true)
    private String promptKey;
    
    @Column(name = "prompt_type", nullable = false)
    private String promptType;
    
    @Column(name = "prompt_template", nullable = false, columnDefinition = "TEXT")
    private String promptTemplate;
    
    @Column(name = "system_prompt", columnDefinition = "TEXT")
    private String systemPrompt;
    
    @Column(name = "description", columnDefinition = "TEXT")
    private String description;
    
    /**
     * Hibernate serialises the map to JSON and stores it in a jsonb column.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(columnDefinition = "jsonb")
    private Map<String, Object> llmOptions;
    
    @Column(name = "created_at", nullable = false)
    private Timestamp createdAt;
    
    @Column(name = "updated_at", nullable = false)
    private Timestamp updatedAt;
    
    /**
     * Runs before the first insert and gives both timestamps the same instant, which satisfies
     * their non-null constraints; any value set beforehand is overwritten.
     */
    @PrePersist
    protected void onCreate() {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        createdAt = now;
        updatedAt = now;
    }
    
    /**
     * Runs before an update is flushed and refreshes only updatedAt, leaving createdAt at its
     * insert value.
     */
    @PreUpdate
    protected void onUpdate() {
        updatedAt = new Timestamp(System.currentTimeMillis());
    }
}
