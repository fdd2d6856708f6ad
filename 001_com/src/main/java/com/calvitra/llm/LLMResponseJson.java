/*
 * Holds a non-streamed LLM reply as a small JSON object whose response key carries the extracted
 * text, plus citations when any exist. The raw body is parsed once. The text is taken from the
 * choices array, a top-level response field, or message.content, checked in that order. Citation
 * processing may then rewrite that text.
 */
package com.calvitra.llm;

import java.util.Optional;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LLMResponseJson implements LLMResponse<JSONObject>
{
    private static final Logger LLM_LOGGER = LoggerFactory.getLogger("com.calvitra.llm.LLMLogger");
    public static final String CHOICES_FIELD = "choices";
    public static final String CONTENT_FIELD = "content";
    public static final String RESPONSE_FIELD = "response";
    public static final String MESSAGE_FIELD = "message";
    protected final JSONObject originalJson;
    /**
     * The reply returned to callers; only the response, citations or error keys are ever put into
     * it.
     */
    protected final JSONObject response = new JSONObject();
    
    public LLMResponseJson(String jsonAsString, String requestID) {
        originalJson = parseJSONFromString(jsonAsString, requestID);
        // On a parse failure originalJson is null, so an error response is produced instead.
        if (originalJson == null) {
            response.put("error", "Failed to parse JSON response");
            return;
        }
        addContentToResponse(getTextResponseFromLLM(originalJson));
    }

    public LLMResponseJson(String jsonAsString, String requestID, Supplier<Object> citations) {
        originalJson = parseJSONFromString(jsonAsString, requestID);
        if (originalJson == null) {
            response.put("error", "Failed to parse JSON response");
            return;
        }
        addContentToResponse(getTextResponseFromLLM(originalJson));
        processCitations(requestID, citations);
    }
    
    public LLMResponseJson(String errorMessage) {
        originalJson = null;
        response.put("error", errorMessage);
    }

    private void addContentToResponse(String llmResponseContent) {
        // A null text leaves the response key absent rather than storing null.
        if(llmResponseContent!=null) response.put(RESPONSE_FIELD, llmResponseContent);
    }

    private JSONObject parseJSONFromString(String jsonAsString, String requestID) {
        JSONObject tempResponse;
        try {
            tempResponse = new JSONObject(jsonAsString);
            if (LLM_LOGGER.isDebugEnabled() || isDebugMode()) {
                LLM_LOGGER.debug("ID = {} LLM processed response = '{}'", requestID, tempResponse);
            }
        }
        catch(Exception ex){
            tempResponse=null;
            // Passing an array puts the exception after the two placeholders, so SLF4J logs it as
            // a throwable with its stack trace.
            LLM_LOGGER.error("ID = {} Failed to parse JSON response: {}", new Object[] {requestID, jsonAsString, ex});
        }
        return tempResponse;
    }

    private void processCitations(String requestID, Supplier<Object> citations) {
        LLMCitationProcessor citationProcessor = new LLMCitationProcessor(requestID, citations);
        if (citationProcessor.containsCitations()) {
            // Re-extracts the original text rather than reading the response key, then overwrites
            // that key with the citation-processed version.
            String responseText = getTextResponseFromLLM(originalJson);
            responseText = citationProcessor.processResponseText(responseText);
            response.put(RESPONSE_FIELD, responseText);
            response.put("citations", citationProcessor.getCitationsArray());
        }
    }

    @Override
    public Optional<JSONObject> getResponse() {
        return Optional.of(response);
    }

    protected String getTextResponseFromLLM(JSONObject response) {
        boolean containsPropertyNamedAsChoices = response.has(CHOICES_FIELD);
        if (containsPropertyNamedAsChoices) {
            JSONArray choices = response.getJSONArray(CHOICES_FIELD);
            if (!choices.isEmpty()) {
                JSONObject choice = choices.getJSONObject(0);
                Optional<JSONObject> message = getFieldValue(choice, MESSAGE_FIELD);
                if (message.isPresent() && message.get().has(CONTENT_FIELD) && !message.get().isNull(CONTENT_FIELD)) {
                    return message.get().getString(CONTENT_FIELD);
                }
            }
            // An empty choices array, or a first choice without message.content, yields an empty
            // string rather than an exception.
            return "";
        } 
        
        boolean containsPropertyNamedAsResponse = response.has(RESPONSE_FIELD);
        if (containsPropertyNamedAsResponse) {
            return response.getString(RESPONSE_FIELD);
        } 

        // With neither choices nor response present, message.content is required, and
        // getJSONObject or getString throw JSONException if it is missing.
        JSONObject responseMessage = response.getJSONObject(MESSAGE_FIELD);
        return responseMessage.getString(CONTENT_FIELD);
    }

    protected boolean isDebugMode() {
        return System.getenv("DEBUG_MODE") != null;
    }

    protected Optional<JSONObject> getFieldValue(JSONObject object, String property)
    {
        // getJSONObject throws if the property exists but is not a JSON object.
        return object.has(property) ? Optional.of(object.getJSONObject(property)) : Optional.empty();
    }
}
