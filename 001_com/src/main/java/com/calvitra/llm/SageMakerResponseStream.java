/*
 * Streams a SageMaker endpoint reply to an HTTP client as it arrives. getResponse builds the
 * request and returns a StreamingResponseBody. When that body is written, the async client invokes
 * the endpoint with an inner ResponseHandler, which passes each kept payload part to the inherited
 * handleEvent and then to the chat or VisiTag writer. The writing thread blocks until the stream
 * ends, then saves the accumulated fullResponse through saveChat and closes the output stream.
 */
package com.calvitra.llm;

import com.calvitra.llm.domain.LLMContext;

import java.io.OutputStream;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.async.SdkPublisher;
import software.amazon.awssdk.services.sagemakerruntime.SageMakerRuntimeAsyncClient;
import software.amazon.awssdk.services.sagemakerruntime.model.InvokeEndpointWithResponseStreamRequest;
import software.amazon.awssdk.services.sagemakerruntime.model.InvokeEndpointWithResponseStreamResponse;
import software.amazon.awssdk.services.sagemakerruntime.model.InvokeEndpointWithResponseStreamResponseHandler;
import software.amazon.awssdk.services.sagemakerruntime.model.PayloadPart;
import software.amazon.awssdk.services.sagemakerruntime.model.ResponseStream;

public class SageMakerResponseStream extends LLMResponseStreamVisiTag {
    private static final Logger LLM_LOGGER = LoggerFactory.getLogger("com.calvitra.llm.LLMLogger");

    protected LLMConnection llmConnection;
    protected String requestJson;
    protected LLMConfiguration configuration;
    protected TGISagemakerHelper tgiSagemakerHelper;
    protected PromptLLM prompt;
    public SageMakerResponseStream(LLMContext context) {
        // The parent receives null as its first argument, plus the request ID and the saveChat
        // callback that getResponse calls after streaming.
        super(null, context.requestData().requestID(), context.callbackHandlers().saveChat());
        this.configuration = context.connectionConfig().configuration();
        this.llmConnection = context.connectionConfig().llmConnection();
        this.tgiSagemakerHelper = context.connectionConfig().tgiSagemakerHelper();
        this.requestJson = context.requestData().requestJson();
        this.prompt = context.requestData().prompt();
    }

    /**
     * Non-static, so each handler reads the outer prompt and the inherited handleEvent,
     * fullResponse and requestID of the stream that created it.
     */
    public class ResponseHandler implements InvokeEndpointWithResponseStreamResponseHandler {
        private final OutputStream outputStream;        

        public ResponseHandler(OutputStream outputStream) {
            this.outputStream = outputStream;
        }
                    
        /**
         * Nothing is taken from the initial response; all output comes from the event stream.
         */
        @Override
        public void responseReceived(InvokeEndpointWithResponseStreamResponse response) {
        }
                
        @Override
        public void onEventStream(SdkPublisher<ResponseStream> publisher) {
            publisher.subscribe(responseStream -> 
                responseStream.accept(new InvokeEndpointWithResponseStreamResponseHandler.Visitor() {
                        @Override
                        public void visitDefault(ResponseStream event) {
                            // This is called for all events if no specific visit method is implemented
                            InvokeEndpointWithResponseStreamResponseHandler.Visitor.super.visitDefault(event);
                        }

                        @Override
                        public void visitPayloadPart(PayloadPart event) {
                            InvokeEndpointWithResponseStreamResponseHandler.Visitor.super.visitPayloadPart(event);

                            try {
                                String decodedString = event.bytes().asUtf8String();
                                // Blank parts are dropped before handleEvent, so they never reach
                                // the output.
                                if (decodedString.trim().isEmpty()) {
                                    return;
                                }

                                // End-of-stream marker
                                if ("data: [DONE]".equals(decodedString.trim())) {
                                    return;
                                }

                                handleEvent(decodedString);

                                // handleEvent runs first for every kept part, and then the
                                // operation decides which writer sends it out.
                                if (prompt.isChat()) {
                                    handleChatEvent(outputStream);
                                } else {
                                    handleVisiTagEvent(outputStream);
                                }

                            } catch (Exception exception) {
                                // Failures are logged per part and swallowed, so one bad part does
                                // not stop the rest of the stream.
                                LLM_LOGGER.error("Problem handling SageMaker event: ", exception);
                            }
                        }
                    })
            );
        }

        @Override
        public void exceptionOccurred(Throwable throwable) {
            // The exception is only logged here; saving and closing are driven by the future
            // joined in getResponse.
            LLM_LOGGER.error("Detected SageMaker future exception", throwable);
        }

        @Override
        public void complete() {
            // Runs after the event stream ends and, in debug mode only, logs the whole accumulated
            // response.
            if (isDebugMode()) {
                LLM_LOGGER.debug("ID = {} LLM SageMaker future stream processing complete = '{}'", requestID, fullResponse);
            }
        }
    }

    @Override
    public Optional<StreamingResponseBody> getResponse() {
        // Built once per getResponse call, before streaming starts, and always aimed at the CHAT
        // endpoint.
        InvokeEndpointWithResponseStreamRequest request = InvokeEndpointWithResponseStreamRequest.builder()
                .endpointName(configuration.getEndpoint(LLMOperation.CHAT))
                .contentType("application/json")
                .body(SdkBytes.fromUtf8String(requestJson))
                .build();
                
        return Optional.of(outputStream -> {
            // The async client is fetched each time the body is written, not when getResponse is
            // called.
            SageMakerRuntimeAsyncClient sagemakerClient = tgiSagemakerHelper.getSageMakerClient();
        
            // The handler runs asynchronously, and join below blocks the writing thread until all
            // events are handled, so fullResponse is complete before it is saved. If the call
            // fails, join throws a CompletionException and the save and close are skipped.
            CompletableFuture<Void> future = sagemakerClient.invokeEndpointWithResponseStream(
                    request,
                    new ResponseHandler(outputStream));
            
            // Wait for completion
            future.join();
            // Persist
            saveChat.accept(fullResponse.toString());
            outputStream.close();
        });
    }
}
