/*
 * Carries everything one prompt execution needs: the prompt, the model configuration, the servlet
 * request and response, a streaming writer, a session id, a persistence flag, free-form named
 * parameters and streaming listeners. Setters return this so that a caller can build the object in
 * one chained expression; addStreamingEventListener is the exception and returns void. No setter
 * validates its argument. Only the map and the list start non-empty, so every other getter returns
 * null until its setter has run. Fields are plain and the collections are an unsynchronized
 * HashMap and ArrayList, so concurrent writers need outside locking.
 */
package com.calvitra.llm;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The prompt execution parameter to configure and execute a prompt in the LLM.
 */
public class LLMPromptExecutionParameter {

    /**
     * A hashmap that holds any other additional useful parameters.
     */
    private final Map<String, Object> additionalParameters = new HashMap<>();
    /**
     * The streaming writer to write and print the data to the response stream.
     */
    private StreamingWriter streamingWriter;
    /**
     * The prompt that has the rendered text from the ui part.
     */
    private PromptLLM prompt;
    /**
     * The configuration of the LLM that the client sets and the application wants to use to execute the prompt.
     */
    private LLMConfiguration llmConfiguration;
    /**
     * The response sent back to the client.
     */
    private HttpServletResponse response;
    /**
     * The request that can has more information about the current request.
     */
    private HttpServletRequest request;
    /**
     * The flag that holds if there is a need to persist this response.
     */
    private Boolean persistResponse;
    /**
     * The session id to know which session this execution is related to.
     */
    private String sessionId;

    /**
     * A list of listeners that should be notified on different streaming events.
     */
    private List<LLMStreamEventListener> streamEventListeners = new ArrayList<>();

    /**
     * Set the streaming writer to write and print the data to the response stream.
     *
     * @param streamingWriter the streaming writer to write and print the data to the response stream.
     * @return the current instance of LLMPromptExecutionParameter.
     */

    public LLMPromptExecutionParameter setStreamingWriter(StreamingWriter streamingWriter) {
        // Overwrites any earlier writer; getStreamingWriter returns only the last one set.
        this.streamingWriter = streamingWriter;
        // Returning this is what allows chaining, and the other setters work the same way.
        return this;
    }

    /**
     * Add any other additional useful parameters.
     *
     * @param key the key of the parameter.
     * @param value the value of the parameter.
     * @return the current instance of LLMPromptExecutionParameter.
     */
    public LLMPromptExecutionParameter addParameter(String key, Object value) {
        // HashMap.put replaces any earlier value under the same key and accepts null keys and
        // values.
        this.additionalParameters.put(key, value);
        return this;
    }

    /**
     * Set the prompt that has the rendered text from the ui part.
     *
     * @param prompt the prompt that has the rendered text from the ui part.
     * @return the current instance of LLMPromptExecutionParameter.
     */
    public LLMPromptExecutionParameter setPrompt(PromptLLM prompt) {
        // The prompt is stored by reference, so later changes made to it through other references
        // are seen here.
        this.prompt = prompt;
        return this;
    }

    /**
     * Set the configuration of the LLM that the client sets and the application wants to use to execute the prompt.
     *
     * @param llmConfiguration the configuration of the LLM.
     * @return the current instance of LLMPromptExecutionParameter.
     */
    public LLMPromptExecutionParameter setLLMConfiguration(LLMConfiguration llmConfiguration) {
        // Stored without a null check; getLlmConfiguration returns exactly what was set here.
        this.llmConfiguration = llmConfiguration;
        return this;
    }

    /**
     * Set the response sent back to the client.
     *
     * @param response the response sent back to the client.
     * @return the current instance of LLMPromptExecutionParameter.
     */
    public LLMPromptExecutionParameter setResponse(HttpServletResponse response) {
        // Kept only for later readers; nothing in this class reads the response or the request
        // itself.
        this.response = response;
        return this;
    }

    /**
     * Set the request that can hold more information about the current request.
     *
     * @param request the request that can hold more information about the current request.
     * @return the current instance of LLMPromptExecutionParameter.
     */
    public LLMPromptExecutionParameter setRequest(HttpServletRequest request) {
        this.request = request;
        return this;
    }

    /**
     * Set the flag that holds if there is a need to persist this response.
     *
     * @param persistResponse the flag that holds if there is a need to persist this response.
     * @return the current instance of LLMPromptExecutionParameter.
     */
    public LLMPromptExecutionParameter persistResponse(Boolean persistResponse) {
        // Stored boxed, so until this is called getPersistResponse returns null, and unboxing that
        // null into a boolean throws NullPointerException.
        this.persistResponse = persistResponse;
        return this;
    }

    /**
     * Get the parameter using the key.
     *
     * @param key the key of the parameter.
     * @return the value of the parameter.
     */
    public Object getParameter(String key) {
        // Returns null both for an unknown key and for a key stored with a null value, so the two
        // cases cannot be told apart here.
        return this.additionalParameters.get(key);
    }

    /**
     * Set the session id to know which session this execution is related to.
     *
     * @param sessionId the session id.
     * @return the current instance of LLMPromptExecutionParameter.
     */
    public LLMPromptExecutionParameter setSessionId(String sessionId) {
        // A plain string with no format check; an empty or null id is stored as given.
        this.sessionId = sessionId;
        return this;
    }

    /**
     * Adds an event listener that will be triggered on different streaming events.
     *
     * @param streamEventListener the event listener
     */
    public void addStreamingEventListener(final LLMStreamEventListener streamEventListener) {
        // There is no duplicate check: adding the same listener twice keeps both entries, and the
        // list keeps insertion order.
        this.streamEventListeners.add(streamEventListener);
    }

    /**
     * Get the streaming writer to write and print the data to the response stream.
     *
     * @return the streaming writer to write and print the data to the response stream.
     */
    public StreamingWriter getStreamingWriter() {
        return streamingWriter;
    }

    /**
     * Get the prompt that has the rendered text from the ui part.
     *
     * @return the prompt that has the rendered text from the ui part.
     */
    public PromptLLM getPrompt() {
        return prompt;
    }

    /**
     * Get the configuration of the LLM that the client sets and the application wants to use to execute the prompt.
     *
     * @return the configuration of the LLM.
     */
    public LLMConfiguration getLlmConfiguration() {
        return llmConfiguration;
    }

    /**
     * Get the response sent back to the client.
     *
     * @return the response sent back to the client.
     */
    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * Get the request that can hold more information about the current request.
     *
     * @return the request that can hold more information about the current request.
     */
    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * Get the flag that holds if there is a need to persist this response.
     *
     * @return the flag that holds if there is a need to persist this response.
     */
    public Boolean getPersistResponse() {
        // A boxed Boolean, so it has three states: null when never set, true, or false.
        return persistResponse;
    }

    /**
     * Get the session id to know which session this execution is related to.
     *
     * @return the session id.
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns a list of listeners that should be notified on different streaming events.
     *
     * @return the list of listeners.
     */
    public List<LLMStreamEventListener> getStreamEventListeners() {
        // Hands out the live list, not a copy, so changes made through the returned list alter
        // this object's listeners.
        return streamEventListeners;
    }
}
