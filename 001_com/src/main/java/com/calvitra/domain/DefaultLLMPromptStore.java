/*
 * Spring Data JPA repository over DefaultLLMPrompt. The plain finders and the exists check are
 * derived from their method names, while the annotated methods are JPQL projections that fetch a
 * single column for a prompt key instead of the whole entity. Because promptKey is unique, each
 * key lookup matches at most one row. The Optional-returning methods are empty when the key is
 * absent, and a projected column that holds null also comes back empty.
 */
package com.calvitra.domain;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The options projection is typed as Object because the query returns the JSON-mapped value, which
 * callers have to cast to the map they expect. The ordered listing sorts by type first and then by
 * key, both ascending.
 */
@Repository
public interface DefaultLLMPromptStore extends JpaRepository<DefaultLLMPrompt, Long> {
    
    /**
     * Find a prompt by its unique key
     * @param promptKey The unique key identifying the prompt
     * @return Optional containing the DefaultLLMPrompt if found
     */
    Optional<DefaultLLMPrompt> findByPromptKey(String promptKey);
    
    /**
     * Find all prompts of a specific type
     * @param promptType The type of prompt to search for
     * @return List of DefaultLLMPrompt objects matching the type
     */
    List<DefaultLLMPrompt> findByPromptType(String promptType);
    
    /**
     * Find all prompts ordered by type and key
     * @return List of all DefaultLLMPrompt objects ordered by promptType and promptKey
     */
    List<DefaultLLMPrompt> findAllByOrderByPromptTypeAscPromptKeyAsc();
    
    /**
     * Check if a prompt exists by its key
     * @param promptKey The unique key identifying the prompt
     * @return true if prompt exists, false otherwise
     */
    boolean existsByPromptKey(String promptKey);
    
    /**
     * Get the prompt template for a specific prompt key
     * @param promptKey The unique key identifying the prompt
     * @return Optional containing the prompt template if found
     */
    @Query("SELECT d.promptTemplate FROM DefaultLLMPrompt d WHERE d.promptKey = :promptKey")
    Optional<String> findPromptTemplateByPromptKey(@Param("promptKey") String promptKey);
    
    /**
     * Get the system prompt for a specific prompt key
     * @param promptKey The unique key identifying the prompt
     * @return Optional containing the system prompt if found
     */
    @Query("SELECT d.systemPrompt FROM DefaultLLMPrompt d WHERE d.promptKey = :promptKey")
    Optional<String> findSystemPromptByPromptKey(@Param("promptKey") String promptKey);
    
    /**
     * Get the LLM options for a specific prompt key
     * @param promptKey The unique key identifying the prompt
     * @return Optional containing the LLM options if found
     */
    @Query("SELECT d.llmOptions FROM DefaultLLMPrompt d WHERE d.promptKey = :promptKey")
    Optional<Object> findLlmOptionsByPromptKey(@Param("promptKey") String promptKey);
}
