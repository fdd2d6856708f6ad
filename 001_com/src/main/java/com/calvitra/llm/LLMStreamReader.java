/*
 * Turns a line-based event stream from the model into an iterator of parsed messages. Blank lines,
 * comment lines and event/id/retry fields are skipped, and the "data: " prefix is stripped. JSON
 * split over several lines is buffered until it parses. Iteration ends at a "data: [DONE]" line
 * or at end of input; a read error is raised as an UncheckedIOException.
 */
package com.calvitra.llm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.json.JSONObject;

public class LLMStreamReader implements Iterator<LLMStreamMessage> {
    private final BufferedReader reader;
    private final LLMStreamMessageJsonParser jsonParser;
    /**
     * Text of lines that did not yet parse as JSON; it is prepended to the next line so an object
     * split across lines is reassembled.
     */
    private String partialResponseString = "";
    private LLMStreamMessage nextMessage = null;
    private boolean endOfStream = false;

    /**
     * Set only when the input stream is a ClosableHttpEntityStream; getStatusCode reads the status
     * from it.
     */
    private ClosableHttpEntityStream entityStream;

    public LLMStreamReader(InputStream inputStream, LLMStreamMessageJsonParser jsonParser) {
        this.reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        this.jsonParser = jsonParser;
        if(inputStream instanceof ClosableHttpEntityStream stream) {
            this.entityStream = stream;
        }
    }

    @Override
    public boolean hasNext() {
        // hasNext reads one message ahead and caches it, so repeated calls consume no extra input.
        if (nextMessage != null) return true;
        if (endOfStream) return false;
        try {
            nextMessage = readNextMessage();
            return nextMessage != null;
        } catch (IOException e) {
            endOfStream = true;
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public LLMStreamMessage next() {
        if (!hasNext()) {
            throw new NoSuchElementException("No more events in the stream");
        }
        LLMStreamMessage event = nextMessage;
        nextMessage = null;
        return event;
    }

    private LLMStreamMessage readNextMessage() throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
               if (line.trim().isEmpty() || isSseMetadataLine(line)) {
                continue;
            }

            // The [DONE] sentinel stops iteration even if more lines follow.
            if ("data: [DONE]".equals(line.trim())) {
                endOfStream = true;
                return null;
            }

            // A null here means the text is still incomplete JSON, so the loop moves on to the
            // next line.
            LLMStreamMessage message = parseMessage(line);
            if (message != null) {
                return message;
            } else if (endOfStream) {
                return null;
            }
        }

        // Any text still buffered in partialResponseString at end of input is dropped.
        endOfStream = true;
        return null;
    }

    /**
     * Package-private and static, so it can be called without a reader. Leading whitespace is
     * ignored before matching the SSE field prefixes.
     */
    static boolean isSseMetadataLine(String line) {
        String trimmed = line.stripLeading();
        return trimmed.startsWith(":") || trimmed.startsWith("event:")
                || trimmed.startsWith("id:") || trimmed.startsWith("retry:");
    }

    private LLMStreamMessage parseMessage(String line) {
        // Only the exact prefix "data: " with one space is stripped, and the rest is trimmed.
        if (line.startsWith("data: ")) {
            line = line.substring(6).trim();
        }

        // Example: "data: {\"a\":" fails and is buffered as {"a":. The next line "1}" then
        // combines to {"a":1}, which parses and clears the buffer.
        line = partialResponseString + line;

        try {
            JSONObject json = new JSONObject(line);
            partialResponseString = "";
            // The last-message flag is only carried on the message; reading does not stop when it
            // is true.
            boolean isLastMessage = jsonParser.isLastMessage(json);
            String response = jsonParser.getResponse(json);
            return new DefaultLLMStreamMessage(json, response, isLastMessage);
        } catch (Exception e) {
            // Any parse or jsonParser failure keeps the combined text for the next line instead of
            // raising.
            partialResponseString = line;
            return null;
        }
    }

    public void close() throws IOException {
        reader.close();
    }

    public int getStatusCode(){
        return this.entityStream.getStatusLine().getStatusCode();
    }
}
