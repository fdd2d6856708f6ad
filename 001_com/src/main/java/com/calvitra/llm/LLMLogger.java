/*
 * Logs prompts, request bodies and response status for one request id to the shared named logger
 * that LLMCitationProcessor also writes to. Prompt and request-body lines are produced only when
 * DEBUG_MODE is set in the environment, and are then still subject to the logger's debug level.
 * Status, info and error lines are always passed to the logger.
 */
package com.calvitra.llm;

import java.util.UUID;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The LLMLogger class provides methods to log information related to LLM requests and responses.
 */
public class LLMLogger {

    private final Logger LLM_LOGGER = LoggerFactory.getLogger("com.calvitra.llm.LLMLogger");
    private final UUID requestID;

    public LLMLogger(UUID requestID) {
        this.requestID = requestID;
    }

    /**
     * Logs the LLM prompt.
     *
     * @param prompt The LLM input prompt.
     */
    public void logPrompt(String prompt) {
        if (isDebugMode()) {
            LLM_LOGGER.debug("ID = {} LLM prompt = '{}'", requestID, prompt);
        }
    }

    /**
     * Logs an error message.
     *
     * @param message   The error message.
     * @param exception The exception causing the error.
     */
    public void logError(String message, Exception exception) {
        LLM_LOGGER.error(message, exception);
    }

    /**
     * Logs an info message.
     *
     * @param message    The info message.
     * @param parameters Additional parameters to be included in the log message.
     */
    public void logInfo(String message, Object... parameters) {
        LLM_LOGGER.info(message, parameters);
    }

    /**
     * Logs the LLM response and includes the request JSON body if in debug mode.
     *
     * @param requestJSON The JSON body of the LLM request.
     * @param response    The LLM response.
     */
    public void logLLMResponse(String requestJSON, CloseableHttpResponse response) {
        if (isDebugMode()) {
            LLM_LOGGER.debug("ID = {} LLM Request JSON= '{}'", requestID, requestJSON);
        }
        // The response must be non-null and carry a status line.
        LLM_LOGGER.info("ID = {} LLM request response code = {}", requestID, response.getStatusLine().getStatusCode());
    }

    /**
     * Any value enables debug output, even an empty one; only an unset variable disables it. The
     * environment is read on every call.
     */
    private boolean isDebugMode() {
        return System.getenv("DEBUG_MODE") != null;
    }
}
