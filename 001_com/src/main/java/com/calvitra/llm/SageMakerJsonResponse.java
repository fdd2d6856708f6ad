/*
 * Sends the prepared request JSON to a SageMaker endpoint in one blocking call and wraps the whole
 * reply. The constructor copies the connection, request and callback pieces from the LLMContext.
 * getResponse then invokes the endpoint, hands the raw body to the saveChat callback, and picks a
 * chat or VisiTag JSON response according to the prompt's operation.
 */
package com.calvitra.llm;

import com.calvitra.llm.domain.LLMContext;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.sagemakerruntime.SageMakerRuntimeClient;
import software.amazon.awssdk.services.sagemakerruntime.model.InvokeEndpointRequest;
import software.amazon.awssdk.services.sagemakerruntime.model.InvokeEndpointResponse;

public class SageMakerJsonResponse {
    private static final Logger LLM_LOGGER = LoggerFactory.getLogger("com.calvitra.llm.LLMLogger");

    protected LLMConnection llmConnection;
    protected String requestJson;
    protected LLMConfiguration configuration;
    protected TGISagemakerHelper tgiSagemakerHelper;
    protected PromptLLM prompt;
    private final Consumer<String> saveChat;
    private final String requestID;
    private final Supplier<Object> citations;
    
    public SageMakerJsonResponse(LLMContext context) {
        this.llmConnection = context.connectionConfig().llmConnection();
        this.configuration = context.connectionConfig().configuration();
        this.tgiSagemakerHelper = context.connectionConfig().tgiSagemakerHelper();
        this.prompt = context.requestData().prompt();
        this.requestJson = context.requestData().requestJson();
        this.requestID = context.requestData().requestID();

        this.saveChat = context.callbackHandlers().saveChat();
        this.citations = context.callbackHandlers().citations();
    }
    
    public LLMResponse<?> getResponse() {
        try {
            SageMakerRuntimeClient sagemakerClient = tgiSagemakerHelper.getSageMakerSyncClient();
            
            // The endpoint is always the CHAT one, whatever the prompt's operation; only the
            // response wrapper differs.
            InvokeEndpointRequest request = InvokeEndpointRequest.builder()
                    .endpointName(configuration.getEndpoint(LLMOperation.CHAT))
                    .contentType("application/json")
                    .body(SdkBytes.fromUtf8String(requestJson))
                    .build();
            
            InvokeEndpointResponse response = sagemakerClient.invokeEndpoint(request);
            String responseBody = response.body().asUtf8String();
            
            // Log the raw SageMaker response
            if (isDebugMode()) {
                LLM_LOGGER.debug("ID = {} LLM SageMaker JSON response = '{}'", requestID, responseBody);
            }

            // The raw body is saved before wrapping, so it is persisted for both chat and non-chat
            // prompts.
            saveChat.accept(responseBody);

            if (prompt.isChat()) {
                // Only chat responses receive the citations supplier.
                return new LLMResponseJson(responseBody, requestID, citations);
            }

            return new LLMResponseVisiTagJson(responseBody, requestID);
                        
        } catch (Exception e) {
            // Any failure, whether from the client, decoding or saveChat, is logged and turned
            // into a chat-style response whose body is a fixed error message, so callers get an
            // LLMResponse instead of an exception.
            LLM_LOGGER.error("Error processing SageMaker JSON response", e);
            return new LLMResponseJson("Error processing SageMaker JSON response", requestID, citations);
        }
    }

    private boolean isDebugMode() {
        // Any value of DEBUG_MODE, even an empty one, turns on logging of the raw reply.
        return System.getenv("DEBUG_MODE") != null;
    }
}
