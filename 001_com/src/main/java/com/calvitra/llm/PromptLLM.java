/*
 * Collects what is needed to send one prompt to an LLM: the user and system prompts, the operation
 * type, string-valued model options, and flags for streaming, vector-database context and session.
 * Setters return this so calls can chain, and getters expose the values in forms that callers
 * embed directly. Notably, getLLMOptions renders the options as a JSON fragment without braces.
 * Nothing guards concurrent configuration and reading of one instance.
 */
package com.calvitra.llm;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * A fluent builder class for constructing prompts to be sent to Large Language Models (LLMs).
 * This class encapsulates user prompts, system prompts, and various configuration options
 * for LLM operations.
 */
public class PromptLLM {
    private final String userPrompt;
    private final String systemPrompt;
    private final LLMOperation operation;
    /**
     * Every option is held as a string, and getLLMOptions writes values unquoted, so a value that
     * must be a JSON string has to carry its own quotes.
     */
    private final Map<String, String> llmOptions = new HashMap<>();
    /**
     * Streaming is on unless setStream(false) is called; sessionId stays null until it is set.
     */
    private boolean stream = true;
    /** Whether to use context from vector database */
    private boolean useContext = false;
    private String sessionId;

    /**
     * Constructs a new PromptLLM instance with the specified parameters.
     * 
     * @param userPrompt The user's input prompt to be processed by the LLM
     * @param systemPrompt The system prompt that defines the LLM's behavior and role
     * @param operation The type of operation to perform (e.g., CHAT)
     */
    public PromptLLM(String userPrompt, String systemPrompt, LLMOperation operation) {
        this.userPrompt = userPrompt;
        this.systemPrompt = systemPrompt;
        this.operation = operation;
    }

    /**
     * Adds a single LLM option key-value pair to the configuration.
     * 
     * @param property The LLM option key
     * @param value The LLM option value
     * @return This PromptLLM instance for method chaining
     */
    public PromptLLM addLLMOption(String property, String value) {
        this.llmOptions.put(property, value);
        return this;
    }

    /**
     * Adds multiple llm options to the configuration.
     * 
     * @param options A map of LLM option keys and their values
     * @return This PromptLLM instance for method chaining
     */
    public PromptLLM addLLMOptions(Map<String, Object> options) {
        // Each value is stored through toString(), so an Integer 512 becomes "512". A null value
        // throws NullPointerException, and existing keys are overwritten.
        options.forEach((key, value) -> this.llmOptions.put(key, value.toString()));
        return this;
    }

    /**
     * Retrieves the value of a specific llm option.
     * 
     * @param property The LLM option key
     * @return The LLM option value, or an empty string if not found
     */
    public String getLLMOption(String property) {
        // An absent key and a key set to "" both return "", so callers cannot tell them apart.
        return this.llmOptions.getOrDefault(property, "");
    }

    /**
     * Sets the streaming flag for the LLM request.
     * 
     * @param isStream Whether to enable streaming
     * @return This PromptLLM instance for method chaining
     */
    public PromptLLM setStream(boolean isStream) {
        this.stream = isStream;
        return this;
    }

    /**
     * Sets the session ID.
     * 
     * @param sessionId The session identifier
     * @return This PromptLLM instance for method chaining
     */
    public PromptLLM setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    /**
     * Sets whether to use context from the vector database.
     * 
     * @param useContext Whether to use context from vector database
     * @return This PromptLLM instance for method chaining
     */
    public PromptLLM useContext(boolean useContext) {
        this.useContext = useContext;
        return this;
    }

    /**
     * Retrieves the system prompt if it exists.
     * 
     * @return An Optional containing the system prompt if present, empty Optional otherwise
     */
    public Optional<String> getSystemPrompt() {
        // isEmpty treats null and "" as absent, but a whitespace-only system prompt is still
        // returned.
        if (StringUtils.isEmpty(systemPrompt)) {
            return Optional.empty();
        }
        return Optional.of(systemPrompt);
    }

    /**
     * Generates a JSON-formatted string representation of all llm options.
     * 
     * @return A comma-separated string of LLM option key-value pairs in JSON format
     */
    public String getLLMOptions() {
        // Options temperature=0.2 and max_new_tokens=512 give "temperature": 0.2,
        // "max_new_tokens": 512 in HashMap iteration order, which is unspecified. Keys are not
        // escaped, and no options give an empty string.
        return llmOptions.entrySet().stream()
                .map(entry -> "\"%s\": %s".formatted(entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(", "));
    }

    /**
     * Checks if streaming is enabled for this request.
     * 
     * @return True if streaming is enabled, false otherwise
     */
    public Boolean isStream() {
        // The primitive field is autoboxed, so this never returns null.
        return this.stream;
    }

    /**
     * Checks if this is a chat operation.
     * 
     * @return True if the operation is CHAT, false otherwise
     */
    public Boolean isChat() {
        // Enum identity comparison, so a null operation simply yields false.
        return operation == LLMOperation.CHAT;
    }

    /**
     * Checks if this prompt should use context from the vector database.
     * 
     * @return True if context should be used, false otherwise
     */
    public boolean hasContext() {
        return useContext;
    }

    /**
     * Retrieves the user's input prompt.
     * 
     * @return The user prompt
     */
    public String getUserPrompt() {
        return userPrompt;
    }

    /**
     * Retrieves the type of operation this prompt is configured for.
     * 
     * @return The LLM operation type
     */
    public LLMOperation getOperation() {
        return operation;
    }

    /**
     * Retrieves the current session ID.
     * 
     * @return The session ID if set, null otherwise
     */
    public String getSessionId() {
        return sessionId;
    }
}
