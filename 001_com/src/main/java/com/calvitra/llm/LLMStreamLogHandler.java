/*
 * Listener that logs the outcome of one streamed model request, tagging every line with the
 * request ID given at construction. Client disconnects are logged at info and other exceptions at
 * error. Raw model output is logged at debug: always for formatting failures, and only in debug
 * mode for successful completions.
 */
package com.calvitra.llm;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.coyote.CloseNowException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LLMStreamLogHandler implements LLMStreamEventListener {
    private static final Logger LLM_LOGGER = LoggerFactory.getLogger("com.calvitra.llm.LLMLogger");
    private final String requestID;

    public LLMStreamLogHandler(String requestID) {
        this.requestID = requestID;
    }

    @Override
    public void onEvent(LLMStreamEvent event) {
        // The two type checks are independent; an event matches at most one of them.
        if (event instanceof LLMStreamingOnErrorEvent errorEvent) {
            handleException(errorEvent.getException());
            handleParserResult(errorEvent.getParserResult());
        }
        if (event instanceof LLMStreamingOnCompleteEvent completeEvent) {
            ParserResult parserResult = completeEvent.getParserResult();
            // The full response is logged only when the DEBUG_MODE environment variable is set,
            // whatever its value, and a parser result is present.
            if (parserResult != null && isDebugMode()) {
                LLM_LOGGER.debug("ID = {} LLM full response = '{}'", requestID, parserResult.getRawContent());
            }
        }
    }

    /**
     * Protected, so a subclass can replace the environment check.
     */
    protected boolean isDebugMode() {
        return System.getenv("DEBUG_MODE")!= null;
    }

    /**
     * Unlike completions, formatting failures log the raw content without the DEBUG_MODE check;
     * only the logger's level decides.
     */
    private void handleParserResult(ParserResult parserResult) {
        if (parserResult != null) {
            LLM_LOGGER.debug("ID = {} LLM formatting issue response = '{}'", requestID, parserResult.getRawContent());
        }
    }

    private void handleException(Exception exception) {
        // Both exceptions mean the client side of the connection went away, so they are logged at
        // info rather than as errors.
        if (exception instanceof CloseNowException) {
                LLM_LOGGER.info("ID = {} Connection closed by tomcat: {}", requestID, exception.getMessage());
        } else if (exception instanceof ClientAbortException) {
            LLM_LOGGER.info("ID = {} Client aborted connection: {}", requestID, exception.getMessage());
        } else {
            LLM_LOGGER.error("ID = {} Error processing LLM response", requestID, exception);
        }
    }
}
