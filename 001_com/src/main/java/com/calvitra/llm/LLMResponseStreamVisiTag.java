/*
 * Reads a line-based LLM response stream and forwards to the client only the text found between
 * start and end Visi tags, as a series of small JSON objects numbered by option. Each non-blank
 * line goes to the inherited handleEvent, and then handleVisiTagEvent scans the inherited
 * responseFromJsonStream fragment one character at a time. The partial-match buffer, option
 * counter and open-tag flag live on the instance and carry over between lines, so a tag split
 * across two events is still recognised. One instance therefore serves exactly one response.
 */
package com.calvitra.llm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

public class LLMResponseStreamVisiTag extends LLMResponseStream {
    private static final Logger LLM_LOGGER = LoggerFactory.getLogger("com.calvitra.llm.LLMLogger");
    public static final String RESPONSE_KEY = "response";

    public LLMResponseStreamVisiTag(InputStream inputStream, String requestID, Consumer<String> saveChat) {
        super(inputStream, requestID, saveChat,  null);
    }

    /**
     * Incremented on every full start tag, so the first option sent is 1 and later options count
     * upward.
     */
    protected int optionNumber = 0;
    /**
     * True from a start tag until its end tag; characters seen while it is false are thrown away.
     */
    protected boolean startTagFound = false;
    protected boolean hasFoundAtLeastOneStartTag = false;

    @Override
    protected StreamingResponseBody createStreamingResponseBody(InputStream inputStream) {
        // The lambda runs later, when the response body is written, so nothing is read from the
        // stream when this method returns.
        return outputStream -> {
            handleErrorResponse(inputStream);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                String decodedString;
                fullResponse = new StringBuilder();

                while ((decodedString = in.readLine()) != null) {
                    if (decodedString.trim().isEmpty()) {
                        continue; // Skip empty lines
                    }

                    // The sentinel stops reading, and any lines after it are ignored.
                    if ("data: [DONE]".equals(decodedString.trim())) {
                        break;
                    }

                    // handleEvent runs first because handleVisiTagEvent works on the inherited
                    // responseFromJsonStream and isLastMessage fields.
                    handleEvent(decodedString);
                    handleVisiTagEvent(outputStream);
                }

                if(isDebugMode())
                    LLM_LOGGER.debug("ID = {} LLM full response = '{}'", requestID, fullResponse);

            } catch (Exception e) {
                handleError(outputStream, e);
            } finally {
                try {
                    // Closed in finally so the client connection ends on both the normal and the
                    // error path.
                    outputStream.close();
                } catch (IOException e) {
                    LLM_LOGGER.warn("ID = {} Error closing output stream", requestID, e);
                }
            }
        };
    }

    /**
     * Sent instead of any final done object when the whole response never opened a tag; retry is
     * true and option is fixed at 1.
     */
    protected void streamFormattingIssue(OutputStream outputStream) throws IOException {
        JSONObject result = new JSONObject();
        String message = "Visi here, unfortunately I was unable to correctly format my response to you. Normally if you just try again, I should be able to give you options to rephrase/simplify. Click \"Generate more\" to try again.";
        result.put(RESPONSE_KEY, message);
        result.put("option", 1);
        result.put("done", true);
        result.put("retry", true);
        outputStream.write((result.toString().getBytes()));
        outputStream.flush();
    }

    /**
     * Each call writes one JSON object and flushes, so each fragment reaches the client at once.
     */
    protected void streamText(OutputStream outputStream, String buffer, int optionNumber, boolean done) throws IOException {
        JSONObject result = new JSONObject();
        result.put(RESPONSE_KEY, buffer);
        result.put("option", optionNumber);
        result.put("done", done);
        result.put("retry", false);
        outputStream.write((result.toString().getBytes(StandardCharsets.UTF_8)));
        outputStream.flush();
    }

    /**
     * Appends the new fragment to fullResponse, then feeds it into the shared buffer character by
     * character and checks the buffer against the tags in a fixed order: start, escaped newline,
     * newline, end.
     */
    protected void handleVisiTagEvent(OutputStream outputStream) throws IOException {
        fullResponse.append(responseFromJsonStream);
        for (int i = 0; i < responseFromJsonStream.length(); i++) {
            buffer.append(responseFromJsonStream.charAt(i));

            // A NO_MATCH here has no case and falls through to the checks below, so the buffered
            // text is kept or dropped depending on startTagFound.
            switch (Tags.START_VISI_TAG.match(String.valueOf(buffer))) {
                case FULL_MATCH -> {
                    buffer = new StringBuilder();
                    optionNumber++;
                    startTagFound = true;
                    continue;
                }
                case POSSIBLE_MATCH -> {
                    continue;
                }
            }

            if (!startTagFound) {
                buffer = new StringBuilder();
                continue;
            }

            hasFoundAtLeastOneStartTag = true;
            // Both newline forms are removed from option text, and a possible partial match is
            // held back until it resolves.
            switch (Tags.NEW_LINE_ASCII_ESCAPED.match(String.valueOf(buffer))) {
                case FULL_MATCH -> {
                    buffer = new StringBuilder();
                    continue;
                }
                case POSSIBLE_MATCH -> {
                    continue;
                }
            }

            switch (Tags.NEW_LINE_ASCII.match(String.valueOf(buffer))) {
                case FULL_MATCH -> {
                    buffer = new StringBuilder();
                    continue;
                }
                case POSSIBLE_MATCH -> {
                    continue;
                }
            }

            // The end tag closes the option, and its text is never streamed. On NO_MATCH the whole
            // buffer is sent, usually one character but sometimes a held prefix that turned out
            // not to be a tag.
            switch (Tags.END_VISI_TAG.match(String.valueOf(buffer))) {
                case FULL_MATCH -> {
                    startTagFound = false;
                }
                case POSSIBLE_MATCH -> {
                    continue;
                }
                case NO_MATCH -> {
                    streamText(outputStream, String.valueOf(buffer), optionNumber, false);
                }
            }


            buffer = new StringBuilder();
        }

        // The final message, done or retry, is sent only once the last event has been processed.
        if (!isLastMessage)
            return;

        if (!hasFoundAtLeastOneStartTag) {
            LLM_LOGGER.debug("ID = {} LLM formatting issue response = '{}'", requestID, fullResponse);
            streamFormattingIssue(outputStream);
        } else {
            streamText(outputStream, "", optionNumber, true);
        }
    }
}
