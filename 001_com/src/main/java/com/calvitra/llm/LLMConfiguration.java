/*
 * Contract a model backend implements so requests can be built and sent: the model name, the
 * endpoint for each LLMOperation, extra headers applied to each HttpPost, and how a PromptLLM is
 * rendered as chat or instruction JSON.
 */
package com.calvitra.llm;

import java.util.function.Consumer;

import org.apache.http.client.methods.HttpPost;

/**
 * The LLMConfiguration interface defines the necessary methods for configuring an LLM client.
 * It includes methods to get the model details, endpoint, custom headers and JSON request formats for different types of prompts.
 */
public interface LLMConfiguration {

    /**
     * Returns the name of the model to be used in the LLM client.
     *
     * @return The name of the model.
     */
    String getModel();

    /**
     * Returns the endpoint URL to be used in the LLM client for the given operation.
     *
     * @return The endpoint URL.
     */
    String getEndpoint(LLMOperation llmOperation);

    /**
     * Defines a custom HTTP header configuration to be applied to the LLM client's requests.
     *
     * @return A Consumer that accepts an HttpPost call and applies custom headers to it.
     */
    Consumer<HttpPost> getCustomHttpHeader();

    /**
     * Returns the JSON to be used in chat mode.
     *
     * @param prompt         The LLM prompt.
     * @param promptTemplate The prompt template.
     * @return The JSON string for chat mode.
     */
    String getChatJson(PromptLLM prompt, String promptTemplate);

    /**
     * Returns the JSON to be used in instruction mode.
     *
     * @param prompt The LLM prompt.
     * @return The JSON string for instruction mode.
     */
    String getInstructionJson(PromptLLM prompt);

    /**
     * Streaming is reported as unavailable unless an implementation overrides this.
     */
    default boolean isStreamingAllowed() {
        return false;
    }
}
