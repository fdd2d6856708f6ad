/*
 * Relays an event-stream style LLM reply to the HTTP client as a series of small JSON objects,
 * each with done and response keys. At the end it saves the concatenated text through the
 * chat-session consumer. The StreamingResponseBody built in the constructor first checks the
 * upstream status, then reads line by line. handleEvent parses each line into the shared fields
 * responseJSON, responseFromJsonStream, isLastMessage and partialResponseString. handleChatEvent
 * then consumes those fields to append and forward the text. The body keeps its per-run state in
 * these fields; fullResponse is reset at each run but partialResponseString is not.
 */
package com.calvitra.llm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.coyote.CloseNowException;
import org.apache.http.StatusLine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

public class LLMResponseStream implements LLMResponse<StreamingResponseBody> {
    public static final String RESPONSE = "response";
    public static final String CHOICES = "choices";
    public static final String CONTENT = "content";
    private static final Logger LLM_LOGGER = LoggerFactory.getLogger("com.calvitra.llm.LLMLogger");
    public static final String ERROR = "error";
    protected final String requestID;
    protected final Consumer<String> saveChat;
    private final StreamingResponseBody responseStream;
    /**
     * Unprocessed text from every parsed event, before citation rewriting; this is what gets saved
     * as the chat session.
     */
    protected StringBuilder fullResponse = new StringBuilder();
    protected StringBuilder buffer = new StringBuilder();
    protected JSONObject responseJSON;
    protected boolean isLastMessage;
    protected String responseFromJsonStream;
    /**
     * Holds an unparseable line so the next line is appended to it before parsing again; it is
     * empty when the last parse succeeded.
     */
    protected String partialResponseString = "";
    private final LLMCitationProcessor citationProcessor;

    public LLMResponseStream(InputStream inputStream, String requestID, Consumer<String> saveChat, Supplier<Object> citations) {
        // The body is only created here; it runs when Spring invokes it with the client's output
        // stream.
        this.responseStream = createStreamingResponseBody(inputStream);
        this.requestID = requestID;
        this.saveChat = saveChat;
        this.citationProcessor = new LLMCitationProcessor(requestID, citations);
    }

    protected StreamingResponseBody createStreamingResponseBody(InputStream inputStream) {
        return outputStream -> {
            try {
                // A non-200 upstream status is turned into an exception here, so the catch replies
                // with the error and skips the reading loop.
                handleErrorResponse(inputStream);
            } catch (Exception e) {
                handleError(outputStream, e);
                try {
                    // Closed here because this early return never reaches the finally block of the
                    // reading try below.
                    outputStream.close();
                } catch (IOException ex) {
                    LLM_LOGGER.warn("ID = {} Error closing output stream", requestID, ex);
                }
                return;
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                String decodedString = "";
                fullResponse = new StringBuilder();
    
                while ((decodedString = in.readLine()) != null) {
                    if (decodedString.trim().isEmpty()) {
                        continue;
                    }
                    // The sentinel ends reading immediately and sends responseFromJsonStream as it
                    // stands, with done true and an empty context.
                    if ("data: [DONE]".equals(decodedString.trim())) {
                        sendSignalOfLastMessage(outputStream);
                        break;
                    }
                    handleEvent(decodedString);
                    handleChatEvent(outputStream);
                }
                // Citations go out only if the last parsed event marked the end of the stream; a
                // [DONE] line alone does not set isLastMessage.
                handleCitations(outputStream);
                if (isDebugMode()) {
                    LLM_LOGGER.debug("ID = {} LLM full response = '{}'", requestID, fullResponse);
                }
                // Runs only after the loop, so the full text is saved only when reading completes
                // without an exception; the error paths save a fixed error text instead.
                saveChatSession(fullResponse.toString());
            } catch (Exception e) {
                handleError(outputStream, e);
            } finally {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    LLM_LOGGER.warn("ID = {} Error closing output stream", requestID, ex);
                }
            }
        };
    }

    protected void handleErrorResponse(InputStream inputStream)
            throws IOException {
        // Only the wrapper exposes a status line; a plain InputStream skips the check entirely.
        if (inputStream instanceof ClosableHttpEntityStream entityStream) {
            StatusLine statusLine = entityStream.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            if (statusCode != 200) {
                StringBuilder errorResponse = new StringBuilder();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                    String decodedString;
                    while ((decodedString = in.readLine()) != null) {
                        if (decodedString.trim().isEmpty()) {
                            continue;
                        }
                        if ("data: [DONE]".equals(decodedString)) {
                            break;
                        }
                        // Strips the data prefix so the error payload lines join into one JSON
                        // text.
                        if (decodedString.startsWith("data: ")) {
                            decodedString = decodedString.substring(6).trim();
                        }
                        errorResponse.append(decodedString);
                    }
                }

                LLM_LOGGER.error("ID = {} LLM Error : {}", requestID, errorResponse);
                // The joined body must be a JSON object. A plain-text error body makes this throw
                // JSONException, which the caller handles as a generic error, not an
                // LLMGenericError.
                JSONObject errorResponseJSON = new JSONObject(errorResponse.toString());
                // Indented by four spaces so the message sent to the client is readable.
                String prettyErrorResponse = errorResponseJSON.toString(4);
                throw new LLMGenericError(prettyErrorResponse);
            }
        }
    }

    private void saveChatSession(String fullResponse) {
        saveChat.accept(fullResponse);
    }

    /**
     * Debug logging of each event and of the full text turns on whenever DEBUG_MODE is set,
     * whatever its value.
     */
    protected boolean isDebugMode() {
        return System.getenv("DEBUG_MODE") != null;
    }

    @Override
    public Optional<StreamingResponseBody> getResponse() {
        return Optional.of(responseStream);
    }

    protected void handleError(OutputStream outputStream, Exception e) throws IOException {
        // Disconnects raised by Tomcat or by the client are only logged; nothing is saved and
        // nothing is written back.
        if (e instanceof CloseNowException) {
            LLM_LOGGER.info("ID = {} Connection closed by tomcat: {}", requestID, e.getMessage());
        } else if (e instanceof ClientAbortException) {
            LLM_LOGGER.info("ID = {} Client aborted connection: {}", requestID, e.getMessage());
        } else if (e instanceof LLMGenericError error) {
            LLM_LOGGER.error("ID = {} Error processing LLM response", requestID, e);
            saveChatSession("Error during the request response");
            replyBackWithLLMError(outputStream, error.getMessage());
        } else {
            LLM_LOGGER.error("ID = {} Error processing LLM response", requestID, e);
            saveChatSession("Error during the request response");
            replyBackWithError(outputStream);
        }
    }

    protected void replyBackWithError(OutputStream outputStream) throws IOException {
        // Skips writing when the serving thread has been interrupted; failures while writing are
        // logged, not rethrown.
        if (!Thread.currentThread().isInterrupted()) {
            try {
                JSONObject result = new JSONObject();
                result.put(RESPONSE, "There was an error during the streaming process");
                result.put("done", true);
                result.put(ERROR, true);
                outputStream.write(result.toString().getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
            } catch (Exception e) {
                LLM_LOGGER.error("ID = {} Error trying to reply back to the front-end after an error at the LLM response", requestID, e);
            }
        }
    }

    protected void replyBackWithLLMError(OutputStream outputStream, String message) throws IOException {
        if (!Thread.currentThread().isInterrupted()) {
            try {
                JSONObject result = new JSONObject();
                result.put(RESPONSE, message);
                result.put("done", true);
                result.put(ERROR, true);
                outputStream.write(result.toString().getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
            } catch (Exception e) {
                LLM_LOGGER.error("ID = {} Error trying to reply back to the front-end after a LLM error", requestID, e);
            }
        }
    }

    /**
     * Streaming chunks carry their text in choices[0].delta.content rather than message.content. A
     * delta without content, or an empty choices array, yields an empty string, and a missing
     * delta throws.
     */
    public String extractResponseFromJSON(JSONObject responseJSON) {
        boolean containsPropertyNamedAsChoices = responseJSON.has(CHOICES);
        if (containsPropertyNamedAsChoices) {
            JSONArray choices = responseJSON.getJSONArray(CHOICES);
            if (!choices.isEmpty()) {
                JSONObject choice = choices.getJSONObject(0);
                JSONObject delta = choice.getJSONObject("delta");
                if (delta.has(CONTENT) && !delta.isNull(CONTENT)) {
                    return delta.getString(CONTENT);
                }
            }
            return "";
        } 
        
        boolean containsPropertyNamedAsResponse = responseJSON.has(RESPONSE);
        if (containsPropertyNamedAsResponse) {
            return responseJSON.getString(RESPONSE);
        } 

        // Fallback shape: message.content must exist, otherwise JSONException propagates to the
        // stream's error handling.
        JSONObject responseMessage = responseJSON.getJSONObject("message");
        return responseMessage.getString(CONTENT);
    }

    public Boolean extractEndOfStreamFromJSON(JSONObject responseJSON) {
        boolean containsPropertyNamedAsChoices = responseJSON.has(CHOICES);
        if (containsPropertyNamedAsChoices) {
            JSONArray choices = responseJSON.getJSONArray(CHOICES);
            if (!choices.isEmpty()) {
                JSONObject choice = choices.getJSONObject(0);
                // A JSON null finish_reason is JSONObject.NULL, whose toString is "null", so it
                // gives false. Any other value, for example "stop" or "length", gives true. A
                // missing key makes get throw JSONException.
                String finishReason = choice.get("finish_reason").toString();
                return finishReason.equals("stop") || !finishReason.equals("null");
            }
            return false;
        }
        // A shape without choices must have a boolean done key, or getBoolean throws.
        return responseJSON.getBoolean("done");
    }

    protected void handleEvent(String decodedString) {
        // Removes the data prefix; lines without it are parsed as they are.
        if (decodedString.startsWith("data: ")) {
            decodedString = decodedString.substring(6).trim();
        }

        if (isDebugMode()) {
            LLM_LOGGER.debug("ID = {} LLM JSON response = '{}'", requestID, decodedString);
        }

        // Example: an object split over two lines as {"response":"Hel and lo","done":false} fails
        // on the first line and is kept. It then parses once the second line is appended.
        decodedString = partialResponseString + decodedString;
        try {
            responseJSON = new JSONObject(decodedString);
        } catch (Exception exception) {
            // keep the incomplete JSON so the next line can be appended to it
            partialResponseString = decodedString;
            // A failed parse still leads to an empty, not-done chunk being sent, because
            // handleChatEvent runs after this return.
            responseFromJsonStream = "";
            isLastMessage = false;
            return;
        }

        isLastMessage = extractEndOfStreamFromJSON(responseJSON);
        responseFromJsonStream = extractResponseFromJSON(responseJSON);
        partialResponseString = "";
    }

    protected void handleChatEvent(OutputStream outputStream) throws IOException {
        // Appended before citation rewriting, so the saved chat keeps the model's raw text.
        fullResponse.append(responseFromJsonStream);
        if (citationProcessor.containsCitations()) {
            responseFromJsonStream = citationProcessor.processResponseText(responseFromJsonStream);
        }
        
        // While the citation processor reports a citation in progress, nothing is written for this
        // chunk.
        if (!citationProcessor.isCitationInProgress()) {
            sendResponseFromStream(outputStream, responseFromJsonStream);
        }
        
    }

    protected void sendResponseFromStream(OutputStream outputStream, String responseText) throws IOException {
        JSONObject result = new JSONObject();
        result.put("done", isLastMessage);
        result.put(RESPONSE, responseText);

        if (isLastMessage) {
            result.put("context", new ArrayList<>()); //add an empty context field to the last message
        }

        outputStream.write(result.toString().getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
    }

    protected void sendSignalOfLastMessage(OutputStream outputStream) throws IOException {
        JSONObject result = new JSONObject();
        result.put(RESPONSE, responseFromJsonStream);
        result.put("done", true);
        result.put("context", new ArrayList<>());

        outputStream.write(result.toString().getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
    }

    private void handleCitations(OutputStream outputStream) throws IOException {
        // Sent as a separate JSON object after the text chunks, and only when a parsed event
        // signalled the end.
        if (isLastMessage && citationProcessor.containsCitations()) {
            JSONObject result = new JSONObject();
            result.put("citations", citationProcessor.getCitationsArray());
            result.put("done", true);
            byte[] citationsBytes = result.toString().getBytes(StandardCharsets.UTF_8);
            // Written one byte at a time, which gives the same output as one array write, followed
            // by a single flush.
            for (byte citationsByte : citationsBytes) {
                outputStream.write(citationsByte);
            }
            outputStream.flush();
        }
    }
}
