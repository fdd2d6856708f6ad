/*
 * Sends a prompt to the LLM service and returns the raw HTTP response. executePromptOnLLMModern
 * logs the user prompt and has LLMRequestBuilder render it as JSON using the configuration. It
 * then picks the endpoint for the prompt's operation and passes everything to LLMHttpClient. Every
 * failure along that path surfaces as LLMConnectionException.
 */
package com.calvitra.llm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.calvitra.exceptions.LLMConnectionException;
import com.calvitra.service.ChatSessionHistoryService;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.springframework.stereotype.Component;

/**
 * The LLMConnection class provides methods to interact with the LLM API.
 */
@Component
public class LLMConnection {

    /**
     * Header name LLMHttpClient uses to tag responses with the request id.
     */
    public static final String LLM_REQUEST_ID = "LLM-Request-ID";
    public static final String ERROR_WHILE_EXECUTING_PROMPT_ON_LLM = "Error while executing prompt on LLM";
    private final LLMHttpClient llmHttpClient;
    private final ChatSessionHistoryService chatSessionService;

    /**
     * Executes a prompt on the LLM and returns the response.
     *
     * @param llmPromptExecutionParameter The LLM prompt execution parameter.
     * @param requestID                   The request ID.
     * @return The CloseableHttpResponse containing the HTTP response data.
     * @throws LLMConnectionException If an error occurs during the LLM interaction.
     */
    public CloseableHttpResponse executePromptOnLLMModern(LLMPromptExecutionParameter llmPromptExecutionParameter, UUID requestID) {
        // JsonProcessingException from building the body is an IOException, so serialisation
        // failures also get the "Failed to connect" message. Everything else, including a null
        // requestID, gets the generic message. The response comes back open and the caller owns
        // it.
        try {
            LLMLogger logger = new LLMLogger(requestID);
            PromptLLM prompt = llmPromptExecutionParameter.getPrompt();
            logger.logPrompt(prompt.getUserPrompt());

            LLMConfiguration llmConfiguration = llmPromptExecutionParameter.getLlmConfiguration();

            String requestJSON = createRequestJson(llmConfiguration, prompt);
            String endpoint = llmConfiguration.getEndpoint(prompt.getOperation());

            return llmHttpClient.executeRequest(endpoint, requestJSON, requestID.toString(), llmConfiguration.getCustomHttpHeader());

        } catch (IOException e) {
            String errorMessage = "Failed to connect to LLM service: " + e.getMessage();
            throw new LLMConnectionException(errorMessage, e);
        } catch (Exception e) {
            String errorMessage = "Error executing prompt on LLM: " + e.getMessage();
            throw new LLMConnectionException(errorMessage, e);
        }
    }

    private String createRequestJson(LLMConfiguration configuration, PromptLLM prompt) throws JsonProcessingException {
        LLMRequestBuilder requestBuilder = new LLMRequestBuilder(configuration);
        return requestBuilder.buildRequestJSON(prompt);
    }

    public LLMConnection(final LLMHttpClient llmHttpClient, final ChatSessionHistoryService chatSessionService) {
        this.llmHttpClient = llmHttpClient;
        this.chatSessionService = chatSessionService;
    }
}
