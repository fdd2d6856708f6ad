/*
 * Sends prompts to the configured LLM and streams the answers back through a StreamingWriter
 * supplied in the execution parameters. Simple rewrite requests use VisiTagParser and do not save
 * anything, while chat and document questions also save the assistant reply to the session
 * history. The document flow first runs keyword extraction, and optionally a creative-or-factual
 * classification, concurrently on the common pool, carrying the caller's user onto the worker
 * threads. It then does a similarity search for chunks, and after the stream completes it sends
 * citations to the client from a listener. Failures are logged and replaced by defaults rather
 * than thrown to the caller.
 */
package com.calvitra.llm;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountInfo;
import com.calvitra.domain.DocumentChunksRag;
import com.calvitra.domain.User;
import com.calvitra.llm.factory.LLMConfigurationFactory;
import com.calvitra.rag.service.DocumentRagApiService;
import com.calvitra.service.ChatSessionHistoryService;
import com.calvitra.service.CurrentSession;
import com.calvitra.service.DefaultLLMPromptService;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LLMService {
    private static final Logger log = LoggerFactory.getLogger(LLMService.class);
    public static final String CITATIONS = "citations";

    private final LLMConnection llmConnection;
    private final DocumentRagApiService documentRagApiService;
    private final ChatSessionHistoryService chatSessionService;
    private final AccountInfo accountInfo;
    private final LLMConfigurationFactory llmConfigurationFactory;
    private final DefaultLLMPromptService defaultLLMPromptService;

    /**
     * Default chunk limit, used only when the account's own setting cannot be read.
     */
    @Value("${calvitra.rag.max-chunks}")
    private int maxChunks;

    /**
     * When false, the classification call is skipped and needsCreativity is always false.
     */
    @Value("${calvitra.llm.use-creativity-rag-flow}")
    private boolean useCreativityRagFlow;

    public LLMService(
            LLMConnection llmConnection,
            ChatSessionHistoryService chatSessionService,
            AccountInfo accountInfo,
            LLMConfigurationFactory llmConfigurationFactory,
            DocumentRagApiService documentRagApiService,
            DefaultLLMPromptService defaultLLMPromptService
    ) {
        this.llmConnection = llmConnection;
        this.chatSessionService = chatSessionService;
        this.accountInfo = accountInfo;
        this.llmConfigurationFactory = llmConfigurationFactory;
        this.documentRagApiService = documentRagApiService;
        this.defaultLLMPromptService = defaultLLMPromptService;
    }

    /**
     * The prompt is built lazily by the supplier inside executeStreamingPrompt, and the
     * three-argument overload gives VisiTagParser with no persistence; the other rewrite methods
     * below work the same way.
     */
    public void simplifyParagraphModern(final String paragraph, LLMPromptExecutionParameter parameters) {
        executeStreamingPrompt(
                () -> new LLMSimplifyPrompt(this.defaultLLMPromptService, paragraph).getPrompt(),
                parameters,
                "Error simplifying paragraph"
        );
    }

    public void transformPassiveVoiceToActiveVoiceModern(final String paragraph, final String sentence, LLMPromptExecutionParameter parameters) {
        executeStreamingPrompt(
                () -> new LLMPassiveVoiceToActiveVoicePrompt(this.defaultLLMPromptService, paragraph, sentence).getPrompt(),
                parameters,
                "Error transforming passive voice to active voice"
        );
    }

    public void rephraseParagraphModern(final String paragraph, LLMPromptExecutionParameter parameters) {
        executeStreamingPrompt(
                () -> new LLMRephraseParagraphPrompt(this.defaultLLMPromptService, paragraph).getPrompt(),
                parameters,
                "Error rephrasing paragraph"
        );
    }

    public void simplifyLongSentenceModern(final String longSentence, LLMPromptExecutionParameter parameters) {
        executeStreamingPrompt(
                () -> new LLMSimplifyLongSentencePrompt(this.defaultLLMPromptService, longSentence).getPrompt(),
                parameters,
                "Error simplifying long sentence"
        );
    }

    /**
     * The history is read before the prompt is built, and the session id is stored on parameters
     * so the persistence listener created later saves the reply to the same session.
     */
    public void chatModern(String prompt, String sessionId, LLMPromptExecutionParameter parameters) {
        String chatHistory = chatSessionService.getPreviousChatSessionAsStringOrCreateOneIfDoesNotExists(sessionId, prompt, "user", "chat");
        parameters.setSessionId(sessionId);
        executeStreamingPrompt(
                () -> new LLMChatPrompt(this.defaultLLMPromptService, chatHistory).getPrompt(),
                parameters,
                new ChatStreamParser(),
                "Error in chat session", true
        );
    }

    /**
     * The user's message is saved before the RAG lookup, so the assistant reply that is persisted
     * on completion comes after it in the session.
     */
    public void executeDocRagPromptModern(String userPrompt, List<String> documentIds, String sessionId, LLMPromptExecutionParameter parameters) {
        chatSessionService.createChatSessionHistory(sessionId, userPrompt, "user", "chat");

        RagContext ragContext = prepareRagContext(userPrompt, documentIds, sessionId);
        LLMDocumentRagPrompt ragPrompt = new LLMDocumentRagPrompt(this.defaultLLMPromptService,
                userPrompt,
                ragContext.documentTexts(),
                sessionId,
                ragContext.needsCreativity());

        // Only "chunks" and the session id set here outlast executeStreamingPrompt, which sets
        // configuration, prompt and persistence again and calls getPrompt a second time through
        // the supplier.
        parameters.setLLMConfiguration(getLLMConfiguration())
                .setPrompt(ragPrompt.getPrompt())
                .persistResponse(true)
                .addParameter("chunks", ragContext.sanitizedChunks())
                .setSessionId(sessionId);

        // Must be registered before executeStreamingPrompt, because that method copies listeners
        // from parameters when it starts processing.
        addCitationEventListener(parameters);

        // The unsanitized chunks go to CitationTagParser, while the sanitized copies travel as the
        // "chunks" parameter.
        executeStreamingPrompt(ragPrompt::getPrompt,
                parameters,
                new CitationTagParser(ragContext.documentChunks()),
                "Error in user files session",
                true);
    }

    private void executeStreamingPrompt(
            Supplier<PromptLLM> promptSupplier,
            LLMPromptExecutionParameter parameters,
            String errorMessage
    ) {
        executeStreamingPrompt(promptSupplier, parameters, new VisiTagParser(), errorMessage, false);
    }

    /**
     * A fresh configuration is fetched for every call and cast to LLMStreamMessageJsonParser; a
     * failed cast, an HTTP error or a processing error is caught below and only logged. Listeners
     * are added in a fixed order: request logging, then persistence, then caller listeners.
     * try-with-resources closes the HTTP response after process() returns.
     */
    private void executeStreamingPrompt(
            Supplier<PromptLLM> promptSupplier,
            LLMPromptExecutionParameter parameters,
            TagParser tagParser,
            String errorMessage,
            boolean persistResponse
    ) {
        LLMConfiguration llmConfiguration = getLLMConfiguration();
        StreamingWriter streaming = parameters.getStreamingWriter();
        PromptLLM prompt = promptSupplier.get();


        parameters.setLLMConfiguration(llmConfiguration)
                .setPrompt(prompt)
                .persistResponse(persistResponse);

        UUID llmRequestId = UUID.randomUUID();
        try (CloseableHttpResponse response = llmConnection.executePromptOnLLMModern(parameters, llmRequestId)) {
            LLMStreamingProcessor processor = setupStreamingProcessor(response, (LLMStreamMessageJsonParser) llmConfiguration, streaming, tagParser);

            processor.addListener(new LLMStreamLogHandler(llmRequestId.toString()));

            // Boolean.TRUE.equals treats a null flag as false.
            if (Boolean.TRUE.equals(parameters.getPersistResponse()))
                processor.addListener(createStreamEventListener(parameters));

            for (LLMStreamEventListener listener : parameters.getStreamEventListeners()) {
                processor.addListener(listener);
            }

            processor.process();

        } catch (Exception e) {
            log.error(errorMessage, e);
        }
    }

    /**
     * Builds the chain raw entity stream, then ClosableHttpEntityStream holding the response, then
     * LLMStreamReader using the configuration as its message parser, then the processor that
     * writes through the writer using tagParser.
     */
    private static LLMStreamingProcessor setupStreamingProcessor(CloseableHttpResponse response, LLMStreamMessageJsonParser llmConfiguration, StreamingWriter streaming, TagParser tagParser) throws IOException {
        final InputStream responseStream = response.getEntity().getContent();
        final InputStream closeableStream = new ClosableHttpEntityStream(responseStream, response);
        final LLMStreamReader reader = new LLMStreamReader(closeableStream, llmConfiguration);
        return new LLMStreamingProcessor(streaming, reader, tagParser);
    }

    /**
     * The session id is read now, when the listener is created, not when the event fires. Only
     * ON_COMPLETE is handled, and the parser's raw content is preferred over the full response
     * when a parser result exists.
     */
    private LLMStreamEventListener createStreamEventListener(LLMPromptExecutionParameter parameters) {
        String sessionId = parameters.getSessionId();
        return event -> {
            if (event.getEventType().equals(LLMStreamEventType.ON_COMPLETE)) {
                LLMStreamingOnCompleteEvent eventResponse = (LLMStreamingOnCompleteEvent) event;
                String responseToBeSaved = eventResponse.getFullResponse();
                if (eventResponse.getParserResult() != null) {
                    responseToBeSaved = eventResponse.getParserResult().getRawContent();
                }
                chatSessionService.createChatSessionHistory(sessionId, responseToBeSaved, "assistant", "chat");
            }
        };
    }

    /**
     * Both futures start before either is joined, so keyword extraction and classification run in
     * parallel. The creativity result is joined only after the similarity search, so
     * classification also overlaps the search. Failures become the user prompt as keywords and
     * false for creativity.
     */
    private RagContext prepareRagContext(String userPrompt, List<String> documentIds, String sessionId) {

        Executor contextAwareExecutor = createContextAwareExecutor();


        CompletableFuture<String> keywordsFuture = extractKeywordsAsync(userPrompt, sessionId, contextAwareExecutor);

        CompletableFuture<Boolean> creativityFuture = useCreativityRagFlow
                ? determineCreativityNeedAsync(userPrompt, sessionId, contextAwareExecutor)
                : CompletableFuture.completedFuture(false);

        String keywords = keywordsFuture.join();

        int maxChunksPerAccount = getMaxChunksForAccount();

        List<DocumentChunksRag> documentChunks = documentRagApiService.getSimilaritySearch(keywords, maxChunksPerAccount, documentIds);
        List<DocumentChunksRag> sanitizedChunks = sanitizeDocumentChunks(documentChunks);
        List<String> relevantDocumentTexts = extractDocumentTexts(documentChunks);
        boolean needsCreativity = creativityFuture.join();

        return new RagContext(documentChunks, sanitizedChunks, relevantDocumentTexts, needsCreativity);
    }

    /**
     * orElseThrow throws when no account is found; that case and any other failure, such as
     * missing settings, fall back to maxChunks.
     */
    private int getMaxChunksForAccount() {
        try {
            Account currentAccount = this.accountInfo.getAccountBasedOnProfile().orElseThrow();
            return  currentAccount.getAccountSettings().getMaxAmountChunksRAG();
        } catch (Exception e) {
            log.warn("Failed to retrieve account information for the max amount of chunks, defaulting {}", maxChunks, e);
            return maxChunks;
        }
    }

    private void addCitationEventListener(LLMPromptExecutionParameter parameters) {

        StreamingWriter writer = parameters.getStreamingWriter();

        parameters.addStreamingEventListener(event -> {
            if (event.getEventType().equals(LLMStreamEventType.ON_COMPLETE)) {
                LLMStreamingOnCompleteEvent eventResponse = (LLMStreamingOnCompleteEvent) event;

                if (eventResponse.getParserResult() != null) {
                    ParserResult result = eventResponse.getParserResult();

                    handleCitationCompletion(result, writer);
                }
            }
        });
    }


    /**
     * A JSONArray is sent according to its size, and any other non-null value is sent as one
     * message. If the thread is interrupted while sending, its interrupt flag is set again.
     */
    private void handleCitationCompletion(ParserResult result,  StreamingWriter writer) {
        Object newCitations = result.getAdditionalMetadata(CITATIONS);
        if (newCitations == null)
            return;

        try {
            if (newCitations instanceof JSONArray citationsArray) {
                processCitationsArray(citationsArray, writer);
            } else {
                sendNonArrayCitations(newCitations, writer);
            }
        } catch (InterruptedException e) {
            log.warn("Failed to send citation metadata to the client", e);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.warn("Failed to send citation metadata to the client", e);
        }
    }


    /**
     * The threshold is strict: 10 citations go as one message, while 11 are split into batches.
     */
    private void processCitationsArray(JSONArray citationsArray,  StreamingWriter writer) throws InterruptedException, IOException {
        int totalCitations = citationsArray.length();
        if (totalCitations > 10) {
            sendCitationsInBatches(citationsArray, totalCitations, writer);
        } else {
            sendSmallCitationsArray(citationsArray, writer);
        }
    }


    /**
     * Sends batches of 5 and pauses 50 ms after each, including the last. For example, 12
     * citations give i = 0, 5, 10, which yields batches of 5, 5 and 2 with batchIndex 0, 1 and 2.
     */
    private void sendCitationsInBatches(JSONArray citationsArray, int totalCitations, StreamingWriter writer)
            throws InterruptedException, IOException {
        int batchSize = 5;

        for (int i = 0; i < totalCitations; i += batchSize) {
            JSONArray batch = createCitationBatch(citationsArray, i, batchSize, totalCitations);
            JSONObject batchJson = createBatchJson(batch, i, batchSize, totalCitations);

            writer.writeAndSend(batchJson.toString());
            Thread.sleep(50);
        }
    }


    private JSONArray createCitationBatch(JSONArray citationsArray, int startIndex, int batchSize, int totalCitations) {
        JSONArray batch = new JSONArray();
        // Clamps the last batch. For example, start 10 with 12 citations gives end 12, so it holds
        // two items.
        int end = Math.min(startIndex + batchSize, totalCitations);

        for (int j = startIndex; j < end; j++) {
            batch.put(citationsArray.get(j));
        }

        return batch;
    }


    /**
     * end is computed the same way as in createCitationBatch, so isLastBatch and the "done" flag
     * appear only on the batch that reaches the final citation.
     */
    private JSONObject createBatchJson(JSONArray batch, int startIndex, int batchSize, int totalCitations) {
        int end = Math.min(startIndex + batchSize, totalCitations);
        boolean isLastBatch = (end >= totalCitations);

        JSONObject batchJson = new JSONObject();
        batchJson.put("citationsBatch", batch);
        batchJson.put("batchIndex", startIndex / batchSize);
        batchJson.put("isLastBatch", isLastBatch);

        if (isLastBatch) {
            batchJson.put("done", true);
        }

        return batchJson;
    }


    private void sendSmallCitationsArray(JSONArray citationsArray, StreamingWriter writer) throws IOException {
        JSONObject finalJson = new JSONObject();

        finalJson.put(CITATIONS, citationsArray);
        finalJson.put("done", true);

        writer.writeAndSend(finalJson.toString());
    }


    private void sendNonArrayCitations(Object citations, StreamingWriter writer) throws IOException {
        JSONObject finalJson = new JSONObject();
        finalJson.put(CITATIONS, citations);
        finalJson.put("done", true);

        writer.writeAndSend(finalJson.toString());
    }

    /**
     * The user is captured on the calling thread, because common-pool threads do not carry it. It
     * is cleared in finally so a pooled thread never keeps the user for an unrelated later task.
     */
    private Executor createContextAwareExecutor() {
        User capturedUser = CurrentSession.getCurrentThreadUser();

        return command -> ForkJoinPool.commonPool().execute(() -> {
            try {
                CurrentSession.setCurrentThreadUser(capturedUser);
                command.run();
            } finally {
                CurrentSession.clearCurrentThreadUser();
            }
        });
    }

    /**
     * extractKeyWordsFromUserPrompt already catches its own errors, so this fallback covers
     * failures outside that method, such as a rejected task.
     */
    private CompletableFuture<String> extractKeywordsAsync(String userPrompt, String sessionId, Executor executor) {
        return CompletableFuture.supplyAsync(() ->
                        extractKeyWordsFromUserPrompt(userPrompt, sessionId),
                executor
        ).exceptionally(ex -> {
            log.warn("Failed to extract keywords, falling back to original user prompt", ex);
            return userPrompt;
        });
    }

    private CompletableFuture<Boolean> determineCreativityNeedAsync(String userPrompt, String sessionId, Executor executor) {
        return CompletableFuture.supplyAsync(() ->
                        classifyUserPromptType(userPrompt, sessionId),
                executor
        ).exceptionally(ex -> {
            log.warn("Failed to classify user prompt type, defaulting to FACT type", ex);
            return false;
        });
    }

    /**
     * A blocking, non-streamed call: the entity is read whole, parsed as JSON, and the text is
     * pulled out by the configuration acting as a parser. That text is used as the
     * similarity-search query.
     */
    private String extractKeyWordsFromUserPrompt(String userPrompt, String sessionId) {
        UUID llmRequestId = UUID.randomUUID();
        try {
            LLMRagKeyWordsExtraction prompt = new LLMRagKeyWordsExtraction(userPrompt, sessionId);
            LLMPromptExecutionParameter parameters = new LLMPromptExecutionParameter()
                    .setLLMConfiguration(getLLMConfiguration())
                    .setPrompt(prompt.getPrompt());

            try (CloseableHttpResponse response = llmConnection.executePromptOnLLMModern(parameters, llmRequestId)) {
                String jsonResponse = EntityUtils.toString(response.getEntity());
                JSONObject jsonObject = new JSONObject(jsonResponse);

                LLMStreamMessageJsonParser jsonParser = (LLMStreamMessageJsonParser) getLLMConfiguration();
                String jsonStringResult = jsonParser.getResponse(jsonObject);
                log.debug("Key words extracted from user prompt: {}", jsonStringResult);
                return jsonStringResult;
            }
        } catch (Exception e) {
            log.warn("There was a problem trying to extract the user prompt key word, defaulting the original user query", e);
            return userPrompt;
        }
    }

    /**
     * Returns true if the reply contains either marker, for example "<TYPE>CREATIVE" or
     * "<TYPE>CREATIVITY"; any other reply, or any error, counts as factual.
     */
    private boolean classifyUserPromptType(String userPrompt, String sessionId) {
        UUID llmRequestId = UUID.randomUUID();
        try {
            LLMRagUserTypeRequest ragUserTypeRequest = new LLMRagUserTypeRequest(userPrompt, sessionId);
            LLMPromptExecutionParameter parameters = new LLMPromptExecutionParameter()
                    .setLLMConfiguration(getLLMConfiguration())
                    .setPrompt(ragUserTypeRequest.getPrompt());

            try (CloseableHttpResponse response = llmConnection.executePromptOnLLMModern(parameters, llmRequestId)) {
                String jsonResponse = EntityUtils.toString(response.getEntity());
                JSONObject jsonObject = new JSONObject(jsonResponse);
                LLMStreamMessageJsonParser jsonParser = (LLMStreamMessageJsonParser) getLLMConfiguration();
                String jsonStringResult = jsonParser.getResponse(jsonObject);
                return jsonStringResult.contains("<TYPE>CREATIVITY") || jsonStringResult.contains("<TYPE>CREATIVE");
            }
        } catch (Exception e) {
            log.warn("There was a problem trying to classifying the user prompt type, defaulting the result to type as FACT");
            return false;
        }
    }

    /**
     * Rebuilds each chunk with id, text and metadata, passing null as the fourth argument. Order
     * and count match the input.
     */
    private List<DocumentChunksRag> sanitizeDocumentChunks(
            List<DocumentChunksRag> documentChunks) {
        return documentChunks.stream()
                .map(doc -> new DocumentChunksRag(doc.getId(), doc.getText(), doc.getMetadata(), null))
                .toList();
    }

    /**
     * Keeps the similarity-search order, so texts line up index by index with documentChunks.
     */
    private List<String> extractDocumentTexts(List<DocumentChunksRag> documentChunks) {
        return documentChunks.stream()
                .map(DocumentChunksRag::getText)
                .toList();
    }

    /**
     * Asks the factory for a new configuration on every call, based on the current accountInfo.
     */
    private LLMConfiguration getLLMConfiguration() {
        return llmConfigurationFactory.createConfiguration(accountInfo);
    }

    private record RagContext(
            List<DocumentChunksRag> documentChunks,
            List<DocumentChunksRag> sanitizedChunks,
            List<String> documentTexts,
            boolean needsCreativity
    ) {
    }
}
