/*
 * Turns a completed Apache HTTP response into an LLMResponse. It chooses between a streamed body
 * and a fully read JSON body, and between chat and non-chat handling. Both paths read the
 * LLM-Request-ID header and pass it on for logging. In the JSON path the chat-session consumer
 * gets the raw body at once, while the streaming classes receive the consumer and call it
 * themselves once the stream ends.
 */
package com.calvitra.llm;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

public class LLMResponseFactory {

    private final LLMConfiguration llmConfiguration;

    public LLMResponseFactory(LLMConfiguration llmConfiguration) {
        this.llmConfiguration = llmConfiguration;
    }

    /**
     * Always reads the whole body, whatever the configuration says about streaming.
     */
    public LLMResponse<?> createResponseJson(CloseableHttpResponse response, boolean isChatMode, Consumer<String> chatSessionSaver, Supplier<Object> citations) throws IOException {    
        return createJsonResponse(response, isChatMode, chatSessionSaver, citations);
    }
    
    public LLMResponse<?> createResponse(CloseableHttpResponse response, boolean isChatMode, Consumer<String> chatSessionSaver, Supplier<Object> citations) throws IOException {
        if (llmConfiguration.isStreamingAllowed()) {
            return createStreamingResponse(response, isChatMode, chatSessionSaver, citations);
        } else {
            return createJsonResponse(response, isChatMode, chatSessionSaver, citations);
        }
    }
    
    private LLMResponse<StreamingResponseBody> createStreamingResponse(CloseableHttpResponse response, boolean isChatMode, Consumer<String> chatSessionSaver, Supplier<Object> citations) throws IOException {
        InputStream responseStream = response.getEntity().getContent();
        // LLMResponseStream reads the upstream status line from this wrapper to detect an error
        // response before relaying anything.
        InputStream closeableStream = new ClosableHttpEntityStream(responseStream, response);
        // The header must be present: getFirstHeader yields null otherwise, and the getValue call
        // then throws.
        String requestID = response.getFirstHeader("LLM-Request-ID").getValue();
        if (isChatMode) {
            return new LLMResponseStream(closeableStream, requestID, chatSessionSaver, citations);
        } else {
            return new LLMResponseStreamVisiTag(closeableStream, requestID, chatSessionSaver);
        }
    }
    
    private LLMResponse<JSONObject> createJsonResponse(CloseableHttpResponse response, boolean isChatMode, Consumer<String> chatSessionSaver, Supplier<Object> citations) throws IOException {
        String jsonResponse = EntityUtils.toString(response.getEntity());
        String requestID = response.getFirstHeader("LLM-Request-ID").getValue();
        // The raw body is saved before any parsing, so it is recorded even if the JSON later fails
        // to parse.
        chatSessionSaver.accept(jsonResponse);
        if (isChatMode) {
            return new LLMResponseJson(jsonResponse, requestID, citations);
        } else {
            return new LLMResponseVisiTagJson(jsonResponse, requestID);
        }
    }
}
