/*
 * Exposes text-rewriting endpoints that stream language-model output back to the client, plus one
 * endpoint that returns readability scores synchronously. Each streaming endpoint wraps its
 * service call in a StreamingOperation lambda and hands it to handleStreamingRequest. That method
 * defers the call into a StreamingProcessStarter, which runs only once a writer is supplied to it.
 * The writer is put into a fresh LLMPromptExecutionParameter, so the service writes its output
 * straight into the response. Values taken from the request, such as the session id or session
 * user, are read before the deferred call, and the thread user set for document queries is cleared
 * after it.
 */
package com.calvitra.web;

import com.calvitra.domain.Paragraph;
import com.calvitra.domain.SessionDetails;
import com.calvitra.domain.User;
import com.calvitra.llm.AnalyserAPI;
import com.calvitra.llm.LLMPromptExecutionParameter;
import com.calvitra.llm.LLMService;
import com.calvitra.llm.StreamingProcessStarter;
import com.calvitra.llm.WriterStreamingResponse;
import com.calvitra.ratelimiting.RateLimiting;
import com.calvitra.service.CurrentSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/llm")
@AllArgsConstructor
@SuppressWarnings("NestedMethodCall")
public class LLMController {
    private static final Logger LOGGER = LoggerFactory.getLogger(LLMController.class);
    /**
     * Filled with the user's email and a short description of the request, as scoreParagraphs
     * does.
     */
    private static final String USER_LOG_FORMAT = "User {} requested {}";
    private static final String NO_RESPONSE_LOG_FORMAT =
            "No response received from {} for {} request by user {}";
    private static final String SUCCESSFUL_RESPONSE_LOG_FORMAT =
            "Successful response from {} for {} request by user {}";
    private final AnalyserAPI analyserAPI;
    private final LLMService llmService;
    /**
     * Supplies the session user whose email is logged in scoreParagraphs and when closing a
     * streaming writer fails.
     */
    private final SessionDetails sessionDetails;

    private ResponseEntity<WriterStreamingResponse> handleStreamingRequest(
            final StreamingOperation operation,
            final HttpServletRequest httpRequest,
            final HttpServletResponse httpResponse) {

        // Nothing in this lambda runs inside handleStreamingRequest; it executes when the
        // WriterStreamingResponse invokes it with a writer, and whatever the operation writes goes
        // to that writer through the parameter.
        final StreamingProcessStarter process = writer -> {
            try {
                final LLMPromptExecutionParameter parameter = new LLMPromptExecutionParameter()
                        .setStreamingWriter(writer);
                operation.execute(parameter);
            } finally {
                // The finally block runs even when the operation throws, so the thread user set by
                // documentRag is always cleared and the writer always gets a close attempt.
                CurrentSession.clearCurrentThreadUser();
                try {
                    writer.close();
                } catch (final Exception e) {
                    // A failure to close is only logged as a warning and not rethrown, so it
                    // cannot replace an exception already thrown by the operation.
                    LOGGER.warn("There was an error closing the writer for user {}: {}",
                            sessionDetails.getSessionUser().getUserEmail(), e.getMessage());
                }
            }
        };

        final WriterStreamingResponse streamingResponse =
                new WriterStreamingResponse(httpResponse, httpRequest, process);

        // The entity is built with status 200 and an octet-stream type before the operation has
        // run, so failures inside the operation are not reflected in this status.
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(streamingResponse);
    }

    @PostMapping(value = "/simplify", produces = {"application/octet-stream", "application/json"})
    @RateLimiting(bucketName = "llm-user-bucket")
    public ResponseEntity<WriterStreamingResponse> simplifyParagraph(
            @RequestBody final SummarisationRequest request,
            final HttpServletRequest httpRequest,
            final HttpServletResponse httpResponse) {
        // Picks the service method from the request's issue type through
        // processModernBasedOnIssueType, so this one endpoint can also do the passive-voice and
        // long-sentence work.
        return handleStreamingRequest(
                parameter -> processModernBasedOnIssueType(
                        request, request.getIssueType(), parameter),
                httpRequest, httpResponse);
    }

    @PostMapping(value = "/rephrase", produces = {"application/octet-stream", "application/json"})
    @RateLimiting(bucketName = "llm-user-bucket")
    public ResponseEntity<WriterStreamingResponse> rephraseParagraph(
            @RequestBody final SummarisationRequest request,
            final HttpServletRequest httpRequest,
            final HttpServletResponse httpResponse) {
        // Only the request text is passed to the rephrase call.
        return handleStreamingRequest(
                parameter -> llmService.rephraseParagraphModern(
                        request.getText(), parameter),
                httpRequest, httpResponse);
    }

    @PostMapping(value = "/transformPassiveVoice",
            produces = {"application/octet-stream", "application/json"})
    @RateLimiting(bucketName = "llm-user-bucket")
    public ResponseEntity<WriterStreamingResponse> transformPassiveVoice(
            @RequestBody final SummarisationRequest request,
            final HttpServletRequest httpRequest,
            final HttpServletResponse httpResponse) {
        // Passes the issue text along with the full text, unlike the rephrase and long-sentence
        // endpoints.
        return handleStreamingRequest(
                parameter -> llmService.transformPassiveVoiceToActiveVoiceModern(
                        request.getText(),
                        request.getIssueText(),
                        parameter),
                httpRequest, httpResponse);
    }

    @PostMapping(value = "/simplifyLongSentence",
            produces = {"application/octet-stream", "application/json"})
    @RateLimiting(bucketName = "llm-user-bucket")
    public ResponseEntity<WriterStreamingResponse> simplifyLongSentence(
            @RequestBody final SummarisationRequest request,
            final HttpServletRequest httpRequest,
            final HttpServletResponse httpResponse) {
        return handleStreamingRequest(
                parameter -> llmService.simplifyLongSentenceModern(
                        request.getText(),
                        parameter),
                httpRequest, httpResponse);
    }

    @PostMapping("/scoreParagraphs")
    public ResponseEntity<List<Float>> scoreParagraphs(@RequestBody final String[] paragraphs) {
        // Runs synchronously and answers with a JSON list of scores, and carries no rate-limiting
        // annotation, unlike the streaming endpoints.
        final User user = sessionDetails.getSessionUser();
        // The Supplier only builds the log description, for example "to score 3 paragraphs" for a
        // three-element array.
        final Supplier<String> response =
                () -> "to score " + paragraphs.length + " paragraphs";
        LOGGER.info(USER_LOG_FORMAT, user.getUserEmail(), response.get());
        final List<Float> scores = analyseAndScoreParagraphs(paragraphs);
        LOGGER.info(SUCCESSFUL_RESPONSE_LOG_FORMAT, "Analyzer", "score paragraphs",
                user.getUserEmail());
        return ResponseEntity.ok().body(scores);
    }

    @PostMapping(value = "/generalise", produces = {"application/octet-stream", "application/json"})
    @RateLimiting(bucketName = "llm-user-bucket")
    public ResponseEntity<WriterStreamingResponse> generalisePrompt(
            @RequestBody final GeneralisationRequest request,
            final HttpServletRequest httpRequest,
            final HttpServletResponse httpResponse) {
        // The session id is read here on the request path, where getSession creates a session if
        // none exists, and the lambda captures it for the deferred chat call.
        final String sessionId = httpRequest.getSession().getId();
        return handleStreamingRequest(
                parameter -> llmService.chatModern(
                        request.getPrompt(),
                        sessionId,
                        parameter),
                httpRequest, httpResponse);
    }

    @PostMapping(value = "/documentRag", produces = {"application/octet-stream", "application/json"})
    @RateLimiting(bucketName = "llm-user-bucket")
    public ResponseEntity<WriterStreamingResponse> documentRag(
            @RequestBody final RagDocRequest request,
            final HttpServletRequest httpRequest,
            final HttpServletResponse httpResponse) {
        // The user and session id are captured before streaming starts; the user is then set as
        // the current thread user inside the operation, on whichever thread runs it, and
        // handleStreamingRequest clears it afterwards.
        final User user = sessionDetails.getSessionUser();
        final String sessionId = httpRequest.getSession().getId();
        return handleStreamingRequest(
                parameter -> {
                    CurrentSession.setCurrentThreadUser(user);
                    llmService.executeDocRagPromptModern(
                            request.prompt(),
                            request.documentIds(),
                            sessionId,
                            parameter);
                },
                httpRequest, httpResponse);
    }

    /**
     * Routes by issue type: "passives" goes to passive-to-active rewriting with the issue text,
     * "veryLongSentences" and "longSentences" share the long-sentence call, and any other value,
     * such as "grammar", falls to whole-paragraph simplification.
     */
    private void processModernBasedOnIssueType(
            final SummarisationRequest request,
            String issueType,
            final LLMPromptExecutionParameter parameters) {
        // A switch on a null String throws NullPointerException, so a missing issue type becomes
        // "" and takes the default branch.
        issueType = (issueType == null ? "" : issueType);
        switch (issueType) {
            case "passives":
                llmService.transformPassiveVoiceToActiveVoiceModern(
                        request.getText(), request.getIssueText(), parameters);
                break;
            case "veryLongSentences":
            case "longSentences":
                llmService.simplifyLongSentenceModern(request.getText(), parameters);
                break;
            default:
                llmService.simplifyParagraphModern(request.getText(), parameters);
                break;
        }
    }

    private List<Float> analyseAndScoreParagraphs(final String[] paragraphs) {
        final StringBuilder sb = new StringBuilder();
        // Every paragraph, the last one included, is followed by CRLF, so ["A","B"] becomes
        // "A\r\nB\r\n" as a single text for the analyser; an empty array sends an empty string.
        Arrays.stream(paragraphs).forEach(paragraph -> sb.append(paragraph).append("\r\n"));
        final List<Float> scores = new ArrayList<>();
        final List<Paragraph> analysedParagraphs = analyserAPI.analyseText(sb.toString());
        // One score is added per paragraph the analyser returns, in its order, so the result
        // follows the analyser's split of the joined text rather than the input array directly.
        analysedParagraphs.forEach(paragraph -> {
            // Language "EN" selects the Flesch-Kincaid grade level; every other language code uses
            // the LIX grade level.
            final boolean isEnglish = paragraph.getParagraphStats().getSentenceStats()
                    .getLanguage().equals("EN");
            final float score = isEnglish ?
                    paragraph.getParagraphStats().getSentenceStats()
                            .getFleschKincaidGradeLevel() :
                    paragraph.getParagraphStats().getSentenceStats().getLixGradeLevel();
            scores.add(score);
        });
        return scores;
    }

    @FunctionalInterface
    private interface StreamingOperation {
        void execute(LLMPromptExecutionParameter parameters);
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SummarisationRequest {
        private String text;
        private boolean score;
        private String issueType;
        private String issueText;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class GeneralisationRequest {
        private String prompt;
        private Object context;
    }

    /**
     * Request body for documentRag: the prompt and the document ids passed with it to the service.
     */
    public record RagDocRequest(String prompt, List<String> documentIds) {}
}
