/*
 * Builds the JSON strings sent to the client for each chunk. Normal messages carry response, done
 * and retry set to false. Errors carry response, done set to true and error set to true, with no
 * retry key.
 */
package com.calvitra.llm;

import java.util.Map;

import org.json.JSONObject;

public class LLMStreamingResponseFormatter {
    public static final String RESPONSE_KEY = "response";
    public static final String OPTION_KEY = "option";
    public static final String DONE_KEY = "done";
    public static final String RETRY_KEY = "retry";
    public static final String ERROR_KEY = "error";

    public String formatResponse(String response, boolean isLastMessage) {
        return formatResponse(response, isLastMessage, null);
    }

    public String formatResponse(String response, boolean isLastMessage, Map<String, Object> additionalFields) {
        JSONObject result = new JSONObject();
        result.put(RESPONSE_KEY, response);
        result.put(DONE_KEY, isLastMessage);
        result.put(RETRY_KEY, false);
        if (additionalFields != null) {
            // Extra fields are put after the defaults, so a key of the same name replaces them;
            // e.g. a "done" entry of false overrides the given flag.
            additionalFields.forEach(result::put);
        }
        return result.toString();
    }

    public String formatError(String response) {
        return formatError(response,null);
    }

    /**
     * Example: formatError("x", Map.of("option", 1)) yields an object with response "x", done
     * true, error true and option 1. JSONObject does not keep key order.
     */
    public String formatError(String response, Map<String, Object> additionalFields) {
        JSONObject result = new JSONObject();
        result.put(RESPONSE_KEY, response);
        result.put(DONE_KEY, true);
        result.put(ERROR_KEY, true);
        if (additionalFields != null) {
            additionalFields.forEach(result::put);
        }
        return result.toString();
    }
}
