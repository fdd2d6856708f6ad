/*
 * Reads and maintains default LLM prompt records through DefaultLLMPromptStore: whole records,
 * single fields looked up by prompt key, and save and delete operations. The OrDefault helpers
 * unwrap the Optional lookups so that callers such as ChatSessionHistoryService always get a
 * usable string, even when the table has no matching row.
 */
package com.calvitra.service;

import com.calvitra.domain.DefaultLLMPrompt;
import com.calvitra.domain.DefaultLLMPromptStore;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service for managing default LLM prompt templates.
 * Provides methods to retrieve prompts by key, type, or all prompts.
 */
@Service
public class DefaultLLMPromptService {

    private static final Logger log = LoggerFactory.getLogger(DefaultLLMPromptService.class);

    /**
     * Every method delegates to the store and nothing is cached here, so each call goes to the
     * store.
     */
    private final DefaultLLMPromptStore defaultLLMPromptStore;

    /**
     * Retrieves all default prompts ordered by type and key.
     *
     * @return List of all default prompts
     */
    public List<DefaultLLMPrompt> getAllDefaultPrompts() {
        // Sorted by prompt type first and by key within each type.
        return defaultLLMPromptStore.findAllByOrderByPromptTypeAscPromptKeyAsc();
    }

    /**
     * Retrieves a specific default prompt by its unique key.
     *
     * @param promptKey The unique prompt key
     * @return The default prompt if found, an empty Optional otherwise
     */
    public Optional<DefaultLLMPrompt> getDefaultPromptByKey(String promptKey) {
        return defaultLLMPromptStore.findByPromptKey(promptKey);
    }

    /**
     * Retrieves all default prompts for a specific type.
     *
     * @param promptType The prompt type
     * @return List of default prompts of the specified type
     */
    public List<DefaultLLMPrompt> getDefaultPromptsByType(String promptType) {
        return defaultLLMPromptStore.findByPromptType(promptType);
    }

    /**
     * Retrieves the prompt template for a specific key.
     * This is a convenience method that returns only the template text.
     *
     * @param promptKey The unique prompt key
     * @return The prompt template if found, an empty Optional otherwise
     */
    public Optional<String> getPromptTemplate(String promptKey) {
        return defaultLLMPromptStore.findPromptTemplateByPromptKey(promptKey);
    }

    /**
     * Retrieves the system prompt for a specific key.
     * This is a convenience method that returns only the system prompt text.
     *
     * @param promptKey The unique prompt key
     * @return The system prompt if found, an empty Optional otherwise
     */
    public Optional<String> getSystemPrompt(String promptKey) {
        return defaultLLMPromptStore.findSystemPromptByPromptKey(promptKey);
    }

    /**
     * Retrieves the LLM options for a specific prompt key.
     * This is a convenience method that returns only the llmOptions object.
     *
     * @param promptKey The unique prompt key
     * @return The LLM options if found, an empty Optional otherwise
     */
    public Optional<Map<String, Object>> getLlmOptions(String promptKey) {
        // The cast to Map<String, Object> is unchecked for key and value types, and this method
        // returns the store's map itself rather than a copy.
        return defaultLLMPromptStore.findLlmOptionsByPromptKey(promptKey)
                .map(options -> (Map<String, Object>) options);
    }

    /**
     * Checks if a prompt key exists in the default prompts table.
     *
     * @param promptKey The unique prompt key
     * @return true if the prompt key exists, false otherwise
     */
    public boolean promptKeyExists(String promptKey) {
        return defaultLLMPromptStore.existsByPromptKey(promptKey);
    }

    /**
     * Saves a new default prompt or updates an existing one.
     * Use with caution - this modifies default values used throughout the system.
     *
     * @param prompt The prompt to save
     * @return The saved prompt
     */
    public DefaultLLMPrompt saveDefaultPrompt(DefaultLLMPrompt prompt) {
        log.info("Saving default LLM prompt with key: {}", prompt.getPromptKey());
        // Whether this inserts or updates is decided by the store's save, based on whether the
        // entity is new.
        return defaultLLMPromptStore.save(prompt);
    }

    /**
     * Deletes a default prompt by key.
     * Use with extreme caution - ensure no active code references this prompt.
     *
     * @param promptKey The unique prompt key to delete
     */
    public void deleteDefaultPrompt(String promptKey) {
        // The record is looked up first, so an unknown key does nothing and logs nothing, and only
        // an existing record is logged and deleted.
        defaultLLMPromptStore.findByPromptKey(promptKey).ifPresent(prompt -> {
            log.info("Deleting default LLM prompt with key: {}", promptKey);
            defaultLLMPromptStore.delete(prompt);
        });
    }

    /**
     * Helper method to get prompt template with fallback to hardcoded default if not found in database.
     *
     * @param promptKey The prompt key to retrieve
     * @param defaultTemplate The hardcoded fallback template if not found in the database
     * @return The prompt template from database or fallback
     */
    public String getPromptTemplateOrDefault(String promptKey, String defaultTemplate) {
        // The fallback applies only when no value is found; a stored empty template is returned as
        // stored.
        return getPromptTemplate(promptKey).orElse(defaultTemplate);
    }

    /**
     * Helper method to get system prompt with fallback to hardcoded default if not found in database.
     *
     * @param promptKey The prompt key to retrieve
     * @param defaultSystemPrompt The hardcoded fallback system prompt if not found in the database
     * @return The system prompt from database or fallback
     */
    public String getSystemPromptOrDefault(String promptKey, String defaultSystemPrompt) {
        // ChatSessionHistoryService calls this with the key "visi_chat"; as with templates, only a
        // missing value triggers the fallback.
        return getSystemPrompt(promptKey).orElse(defaultSystemPrompt);
    }

    /**
     * Constructor injection of the store, which the final field requires.
     */
    public DefaultLLMPromptService(final DefaultLLMPromptStore defaultLLMPromptStore) {
        this.defaultLLMPromptStore = defaultLLMPromptStore;
    }
}
