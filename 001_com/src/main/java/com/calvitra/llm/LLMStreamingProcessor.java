/*
 * Drives one streamed model reply from reader to client. Tagged segments are written as they
 * complete, through the parser callback. At the end, either a closing message or an error is sent,
 * and listeners are told the outcome. An upstream non-200 status short-circuits to a single error
 * reply with that status and fires no events. The reader is consumed as it goes, so a second
 * process call finds no messages.
 */
package com.calvitra.llm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.coyote.CloseNowException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  LLMStreamingProcessor manages the flow of streaming interactions with a large language model (LLM).
 *  It handles reading from a data source (LLMStreamReader), parsing the streamed data, writing to
 *  the client (StreamingWriter), and formatting the output.
 */

public class LLMStreamingProcessor {
    private static final Logger log = LoggerFactory.getLogger(LLMStreamingProcessor.class);

    /**
     * Sent with status 500 and option 1 when the parser reports errors.
     */
    public final static String FORMAT_ERROR_MESSAGE = "Visi here, unfortunately I was unable to correctly format my response to you. Normally if you just try again, I should be able to give you options to rephrase/simplify. Click \"Generate more\" to try again.";
    private final StreamingWriter writer;
    private final LLMStreamReader reader;
    private final TagParser parser;
    /**
     * Listeners run in insertion order on the calling thread. Events fire only after streaming
     * ends, so listeners added before that point still receive them.
     */
    private final List<LLMStreamEventListener> listeners = new ArrayList<>();
    private final LLMStreamingResponseFormatter formatter = new LLMStreamingResponseFormatter();
    public void addListener(LLMStreamEventListener listener) {
        listeners.add(listener);
    }

    public void process() throws IOException {
        // Callback for parser closures, could be tag or end stream
        Consumer<ParsedSegment> parsedSegmentConsumer = createStreamingSegmentWriter(writer);
        // The callback must be set before any parse call, or segments completed during the loop
        // would never be written.
        parser.setTagParsedCallback(parsedSegmentConsumer);

        // Handle non-200 HTTP statuses
        String error = handleNonSuccessHttpStatus(reader);
        // The status check sits before the try, so an exception here propagates to the caller
        // instead of becoming an error event.
        if (error != null) {
            writer.writeAndSend(error, reader.getStatusCode());
            return;
        }
        // Normal streaming process
        try {
            while (reader.hasNext()) {
                LLMStreamMessage message = reader.next();
                String response = message.getResponse();
                // Parsed segments reach the client only through the callback; nothing is written
                // here directly.
                parser.parse(response);
            }

            ParserResult result = parser.getResult();
            // Listeners hear about the outcome before the final message goes out.
            if (result.isHasErrors()) {
                triggerOnErrorEvent(result);
                writer.writeAndSend(formatter.formatError(FORMAT_ERROR_MESSAGE, Map.of(LLMStreamingResponseFormatter.OPTION_KEY, 1)), 500);

            } else {
                triggerOnCompleteEvent(result);
                // An empty response with done true marks the end of the stream, e.g.
                // {"response":"","done":true,"retry":false}.
                writer.writeAndSend(formatter.formatResponse("", true));
            }
        } catch (Exception e) {
            handleStreamingError(e);
        }
    }

    private String handleNonSuccessHttpStatus(LLMStreamReader reader) {
        // Example: messages with responses "a" and "b" become one error whose response is "ab".
        if (reader.getStatusCode() != 200) {
            StringBuilder errorResponse = new StringBuilder();
            while (reader.hasNext()) {
                LLMStreamMessage message = reader.next();
                errorResponse.append(message.getResponse());
            }
            return formatter.formatError(errorResponse.toString());
        }
        return null;
    }
    /**
     * An IOException while writing a segment is logged and swallowed so parsing continues; the
     * client then lacks that segment.
     */
    private Consumer<ParsedSegment> createStreamingSegmentWriter(StreamingWriter streamWriter){
        return parsedSegment -> {
            try {
                streamWriter.writeAndSend(parsedSegment.toFormatedResponse(formatter, false));
            } catch (IOException e) {
                log.error("Error writing streaming error",e);
            }

        };
    }
    private void triggerOnCompleteEvent(ParserResult parserResult) {
        LLMStreamEvent event = new LLMStreamingOnCompleteEvent(parserResult);
        for (LLMStreamEventListener listener : listeners) {
            listener.onEvent(event);
        }
    }

    private void triggerOnErrorEvent(Exception exception) {
        triggerOnErrorEvent(null, exception);
    }

    private void triggerOnErrorEvent(ParserResult result) {
        triggerOnErrorEvent(result, null);
    }

    private void triggerOnErrorEvent(ParserResult result, Exception exception) {
        // A non-null result takes precedence; otherwise the event carries the exception.
        LLMStreamEvent errorEvent = result != null ? new LLMStreamingOnErrorEvent(result) : new LLMStreamingOnErrorEvent(exception);

        for (LLMStreamEventListener listener : listeners) {
            listener.onEvent(errorEvent);
        }
    }

    private void handleStreamingError(Exception exception) {
        triggerOnErrorEvent(exception);

        // On CloseNowException or ClientAbortException the client has gone, so no error body is
        // written, though listeners were already notified.
        if (!(exception instanceof CloseNowException) &&
                !(exception instanceof ClientAbortException)) {
            try {
                writer.writeAndSend(formatter.formatError("There was an error during the streaming process"), 500);
            } catch (IOException e) {
                log.error("Error writing streaming error",e);
            }
        }
    }

    public LLMStreamingProcessor(final StreamingWriter writer, final LLMStreamReader reader, final TagParser parser) {
        this.writer = writer;
        this.reader = reader;
        this.parser = parser;
        
    }

}
