/*
 * Rewrites source markers in streamed model text, such as "§3§" or "(§3§)", into numbered
 * citations while passing other text through. Characters pass one at a time through a two-state
 * machine: SEARCHING flushes plain text to the result and the callback, and IN_CONTENT collects a
 * candidate marker in the buffer until it closes, gets too long, or stops looking like a marker. A
 * closed marker's number picks a 1-based entry from the chunk list. That entry gets a display id
 * in first-cited order, and a citation segment with offsets into the result is emitted. getResult
 * wraps up the text, segments, errors and the list of cited chunks.
 */
package com.calvitra.llm;

import com.calvitra.domain.DocumentChunksRag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CitationTagParser implements TagParser {
    private static final Logger log = LoggerFactory.getLogger(CitationTagParser.class);
    private static final String SECTION_SYMBOL = "§";
    private static final String OPEN_PARENTHESIS = "(";
    private static final String CLOSE_PARENTHESIS = ")";
    private static final String SPACE = " ";
    private static final String COMMA = ",";
    /**
     * Buffers longer than 6 characters are abandoned, so the parenthesised form allows at most two
     * digits ("(§12§)") and the plain form four ("§1234§").
     */
    private static final int MAX_CITATION_LENGTH = 6;

    /**
     * Maps the source number found in the text to a display id plus the cited chunk, so the same
     * source always renders with the same number.
     */
    private final Map<Integer, Citation> citationToPosition = new HashMap<>();
    private final List<DocumentChunksRag> citations;
    private final StringBuilder buffer = new StringBuilder();
    private final StringBuilder result = new StringBuilder();

    private final List<ParsedSegment> segments = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private ParserState state = ParserState.SEARCHING;

    /**
     * Chosen when the marker starts, this flag decides which prefix, middle and closing rules all
     * later checks use.
     */
    private boolean citationStartedWithParentheses = false;
    private Consumer<ParsedSegment> segmentParsedCallback;
    /**
     * Offset in the result where the pending citation will be appended, recorded before any of its
     * characters enter the result. It is -1 when no citation is pending.
     */
    private int citationStartPosition = -1;

    public CitationTagParser(List<DocumentChunksRag> citations) {
        this.citations = citations;
    }

    @Override
    public void setTagParsedCallback(Consumer<ParsedSegment> segmentParsedCallback) {
        this.segmentParsedCallback = segmentParsedCallback;
    }

    @Override
    public void parse(String input) {
        if (input == null || input.isEmpty()) {
            return;
        }
        for (char c : input.toCharArray()) {
            // State survives between calls, so a marker split across stream chunks is still
            // recognised.
            parseChar(c);
        }
    }

    private void parseChar(char c) {
        // Every character is buffered first, and the state handlers then decide whether the buffer
        // is flushed, kept or interpreted.
        buffer.append(c);
        switch (state) {
            case SEARCHING:
                checkForCitationStart(c);
                break;
            case IN_CONTENT:
                processCitationInProgress();
                break;
            default:
                break;
        }
    }

    private void checkForCitationStart(char c) {
        String bufferStr = buffer.toString();

        // A lone "§" starts a plain marker. The buffer is always flushed back to empty in
        // SEARCHING, so the comparison sees only the newest characters.
        if (bufferStr.equals(SECTION_SYMBOL)) {
            state = ParserState.IN_CONTENT;
            citationStartedWithParentheses = false;
            citationStartPosition = result.length();
        } else if (!bufferStr.equals(OPEN_PARENTHESIS)) {
            if (bufferStr.equals(OPEN_PARENTHESIS + SECTION_SYMBOL)) {
                state = ParserState.IN_CONTENT;
                citationStartedWithParentheses = true;
                citationStartPosition = result.length();
            } else if (bufferStr.length() > 2 || (bufferStr.length() == 2 && !bufferStr.startsWith(OPEN_PARENTHESIS))) {
                result.append(buffer);
                sendBufferToStreamingWriter();
            } else if (c != '(' && c != '§' && buffer.length() == 1) {
                result.append(c);
                sendBufferToStreamingWriter();
            }
        }
    }

    private void sendBufferToStreamingWriter() {
        final ParsedSegment segment = ParsedSegment.builder()
                .content(buffer.toString())
                .tagType("text")
                .isComplete(true)
                .build();
        if (segmentParsedCallback != null) {
            segmentParsedCallback.accept(segment);
        }
        // Clearing the buffer is what lets the equality checks above see only a fresh start.
        buffer.setLength(0);
    }

    private void processCitationInProgress() {
        if (isCitationFormat()) {
            // If the buffer is both well-formed and too long, the overflow check wins, so
            // "(§123§)" is treated as plain text even though it is closed.
            if (buffer.length() > MAX_CITATION_LENGTH) {
                result.append(buffer);
                sendBufferToStreamingWriter();
                resetCitationProcess(false);
            } else if (isEndOfCitation()) {
                processCitation();
            }
        } else {
            // Plain text that began like a marker is appended to the result and sent to the
            // callback as a text segment.
            result.append(buffer);
            sendBufferToStreamingWriter();
            resetCitationProcess(false);
        }
    }

    private boolean isCitationFormat() {
        String bufferStr = buffer.toString();
        if (citationStartedWithParentheses) {
            if (!bufferStr.startsWith(OPEN_PARENTHESIS + SECTION_SYMBOL)) {
                return false;
            }
            // Skips the two-character "(§" prefix. The middle must be empty or all digits for the
            // buffer to stay in progress.
            String middle = extractMiddlePart(bufferStr, 2);
            return middle.isEmpty() || middle.matches("\\d+");
        } else {
            if (!bufferStr.startsWith(SECTION_SYMBOL)) {
                return false;
            }
            String middle = extractMiddlePart(bufferStr, 1);
            return middle.isEmpty() || middle.matches("\\d+");
        }
    }

    private String extractMiddlePart(String bufferStr, int startOffset) {
        // By default the newest character is left out of the middle, so a non-digit is only
        // rejected once another character follows it. For example, "§1a" still passes, and "§1a§"
        // fails because its middle is "1a".
        int endIndex = bufferStr.length() - 1;
        if (citationStartedWithParentheses) {
            if (bufferStr.endsWith(SECTION_SYMBOL + CLOSE_PARENTHESIS)) {
                // For a closed "(§3§)", the middle is substring(2, 3), which is "3".
                endIndex = bufferStr.length() - 2;
            } else if (bufferStr.endsWith(SECTION_SYMBOL + SPACE) || bufferStr.endsWith(SECTION_SYMBOL + COMMA)) {
                endIndex = bufferStr.length() - 2;
            } else if (bufferStr.endsWith(SECTION_SYMBOL)) {
                endIndex = bufferStr.length() - 1;
            }
        } else if (bufferStr.endsWith(SECTION_SYMBOL)) {
            endIndex = bufferStr.length() - 1;
        }
        // An empty middle is allowed, so "§", "(§" and "(§§" remain in progress.
        if (endIndex <= startOffset) {
            return "";
        }
        return bufferStr.substring(startOffset, endIndex);
    }

    private boolean isEndOfCitation() {
        String bufferContent = buffer.toString();
        if (citationStartedWithParentheses) {
            // A parenthesised marker closes only on the character after the second "§", which must
            // be ")", a space or a comma. So "(§3§" keeps waiting.
            return bufferContent.endsWith(SECTION_SYMBOL + CLOSE_PARENTHESIS)
                    || bufferContent.endsWith(SECTION_SYMBOL + SPACE)
                    || bufferContent.endsWith(SECTION_SYMBOL + COMMA);
        }
        // A plain marker closes on its second "§". The length test stops the opening "§" from
        // counting as the close.
        return bufferContent.length() > 1 && bufferContent.endsWith(SECTION_SYMBOL);
    }

    private void processCitation() {
        String citation = buffer.toString();
        try {
            // "(§§)" carries no number and is kept verbatim as a citation segment without touching
            // the source mapping. The return still runs the finally block.
            if (citation.equals("(§§)")) {
                result.append(citation);
                createParsedSegment(citation, citationStartPosition, result.length());
                resetCitationProcess(false);
                return;
            }
            // Parsing or lookup failures land in the catch below. Examples are "§§" with an empty
            // number, a number past the end of the chunk list, or a missing or empty chunk list.
            Integer citationPosition = extractCitationPosition(citation);
            boolean endsWithSpaceOrComma = citation.endsWith(SPACE) || citation.endsWith(COMMA);
            // Example: "(§7§)" for the first source cited becomes "§1§", while "(§7§," becomes
            // "(§1§" and drops the comma, so the closing character never reaches the result.
            String formattedCitation = formatCitation(citationPosition, endsWithSpaceOrComma);
            result.append(formattedCitation);
            createParsedSegment(formattedCitation, citationStartPosition, result.length());
        } catch (Exception ex) {
            // After a failure, the marker text is kept as plain text and an error is recorded.
            log.error("Error processing citation: {}", citation, ex);
            if (!citation.equals("(§§)")) {
                errors.add("Invalid citation: " + citation);
                result.append(buffer);
                sendBufferToStreamingWriter();
            }
        } finally {
            resetCitationProcess(false);
        }
    }

    private void createParsedSegment(String citation, int start, int end) {
        // start and end bracket the appended citation in the result. optionNumber is the count of
        // distinct sources mapped so far, which is 0 for a "(§§)" that comes before any numbered
        // citation.
        ParsedSegment segment = ParsedSegment.builder()
                .content(citation)
                .tagType("citation")
                .startPosition(start)
                .endPosition(end)
                .optionNumber(citationToPosition.size())
                .isComplete(true)
                .build();

        segments.add(segment);

        if (segmentParsedCallback != null) {
            segmentParsedCallback.accept(segment);
        }
    }

    private String formatCitation(Integer citationPosition, boolean endsWithSpaceOrComma) {
        return endsWithSpaceOrComma
                ? OPEN_PARENTHESIS + SECTION_SYMBOL + citationPosition + SECTION_SYMBOL
                : SECTION_SYMBOL + citationPosition + SECTION_SYMBOL;
    }

    private Integer extractCitationPosition(String citation) {
        if (citations != null && !citation.isEmpty()) {
            int positionOffset = citationStartedWithParentheses ? 2 : 1;
            int citationLength = citation.length();
            int endOffset = 1;
            if (citationStartedWithParentheses) {
                boolean endsWithCloseParen = citation.endsWith(CLOSE_PARENTHESIS);
                boolean endsWithSpaceOrComma = citation.endsWith(SPACE) || citation.endsWith(COMMA);
                if (endsWithCloseParen || endsWithSpaceOrComma) {
                    endOffset = 2;
                }
            }
            // Cuts off the one- or two-character prefix and the closing marker. For example,
            // "(§12§)" keeps substring(2, 4), which is "12".
            String numberPart = citation.substring(positionOffset, citationLength - endOffset);
            int sourceId = Integer.parseInt(numberPart);
            // Source numbers in the text are 1-based, so 1 selects the first chunk, and 0 or a
            // negative number throws.
            DocumentChunksRag citedChunk = citations.get(sourceId - 1);
            return mapSourceIdToCitationPosition(sourceId, citedChunk);
        } else {
            throw new IllegalStateException("Citations not available");
        }
    }

    private Integer mapSourceIdToCitationPosition(Integer sourceId, DocumentChunksRag citedChunk) {
        // The size is read before the insert, so the first new source gets 1. Example: sources
        // cited in the order 7, 3, 7 become display ids 1, 2, 1.
        return citationToPosition.computeIfAbsent(sourceId, k -> new Citation(citationToPosition.size() + 1, citedChunk)).id();
    }

    /**
     * Pass true to keep the buffered characters as plain result text, or false to discard them
     * because they were already rendered or could not be used.
     */
    private void resetCitationProcess(boolean updateResult) {
        state = ParserState.SEARCHING;
        if (updateResult) {
            result.append(buffer);
        }
        buffer.setLength(0);
        citationStartPosition = -1;
    }

    @Override
    public ParserState getState() {
        return state;
    }

    @Override
    public ParserResult getResult() {
        // Call this after the last chunk. A pending marker is recorded as an error and its raw
        // characters are appended. The state is not reset, so a later call repeats both.
        // Characters still held in SEARCHING, such as a trailing "(", are appended and streamed.
        if (state == ParserState.IN_CONTENT) {
            errors.add("Incomplete citation at end of input");
            result.append(buffer);
        } else if (buffer.length() > 0) {
            result.append(buffer);
            sendBufferToStreamingWriter();
        }
        // A non-empty result is also returned as a single text segment with option 0. Cited-chunk
        // metadata is attached only here, and only when a chunk list was supplied.
        if (!result.isEmpty()) {
            ParsedSegment textSegment = ParsedSegment.builder()
                    .content(result.toString())
                    .tagType("text")
                    .optionNumber(0)
                    .isComplete(true)
                    .build();
            ParserResult parserResult = ParserResult.builder()
                    .content(textSegment)
                    .segments(segments)
                    .errors(errors)
                    .hasErrors(!errors.isEmpty())
                    .rawContent(result.toString())
                    .build();
            if (citations != null && !citations.isEmpty()) {
                parserResult.addAdditionalMetadata("citations", getCitationsArray());
            }
            return parserResult;
        }
        return ParserResult.builder()
                .segments(segments)
                .errors(errors)
                .hasErrors(!errors.isEmpty())
                .rawContent(result.toString())
                .build();
    }

    public String getProcessedText() {
        return result.toString();
    }

    public JSONArray getCitationsArray() {
        // Lists only the chunks that were actually cited, ordered by display id, so "id" matches
        // the numbers written into the text.
        final JSONArray citationsArray = new JSONArray();
        citationToPosition.values().stream()
                .sorted(Comparator.comparing(Citation::id))
                .forEach(citation -> {
                    JSONObject citationJson = new JSONObject();
                    citationJson.put("id", citation.id());
                    citationJson.put("text", citation.content().getText());
                    citationJson.put("metadata", citation.content().getMetadata());
                    citationsArray.put(citationJson);
                });
        return citationsArray;
    }

    public boolean containsCitations() {
        return citations != null && !citations.isEmpty();
    }

    public boolean isCitationInProgress() {
        return state == ParserState.IN_CONTENT;
    }

    /**
     * Clears all parsing output and the source mapping, but keeps the chunk list and the callback
     * so the same instance can parse a new response.
     */
    public void reset() {
        buffer.setLength(0);
        result.setLength(0);
        segments.clear();
        errors.clear();
        citationToPosition.clear();
        state = ParserState.SEARCHING;
        citationStartedWithParentheses = false;
        citationStartPosition = -1;
    }

    public boolean isCitationStartedWithParentheses() {
        return citationStartedWithParentheses;
    }

    private record Citation(Integer id, DocumentChunksRag content) {
    }
}
