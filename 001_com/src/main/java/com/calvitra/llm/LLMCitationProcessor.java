/*
 * Rewrites citation markers in streamed LLM text so each cited source gets a short number in order
 * of first use, and records which chunk each number refers to. Text arrives through
 * processResponseText one chunk at a time. Characters pass straight to the output unless they
 * could open a citation (§ or "("). Such characters are held in buffer, across calls if needed,
 * until the marker ends, breaks format or grows too long. Completed markers are resolved against
 * the supplied chunk list and replaced, and getCitationsArray later reports what was collected.
 * State lives across calls, so one response's chunks must go through one instance in order.
 */
package com.calvitra.llm;

import com.calvitra.domain.DocumentChunksRag;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides capabilities to process LLM response containing citations.
 */
public class LLMCitationProcessor {
    private static final Logger LLM_LOGGER = LoggerFactory.getLogger("com.calvitra.llm.LLMLogger");
    private static final String SECTION_SYMBOL = "§";
    private static final String OPEN_PARENTHESIS = "(";
    private static final String CLOSE_PARENTHESIS = ")";
    private static final String SPACE = " ";
    private static final String COMMA = ",";
    /**
     * Longest buffer, in characters, still treated as a citation. The length test runs before the
     * end test, so this allows up to four digits in the §n§ form and two in the (§n§) form; for
     * example "(§12§)" is exactly 6.
     */
    private static final int MAX_CITATION_LENGTH = 6;

    /**
     * Maps each cited source id (a 1-based index into the chunk list) to its renumbered Citation.
     * It only grows for the life of the instance, and it is what getCitationsArray reports.
     */
    private final Map<Integer, Citation> citationToPosition = new HashMap<>();
    private final String requestID;
    /**
     * Evaluated on every containsCitations and processResponseText call. Only a List result
     * enables citation handling; any other value leaves text untouched.
     */
    private final Supplier<Object> citations;
    /**
     * Holds the characters of a possible citation while inProgress is true. Otherwise it holds at
     * most the current character, and that is emptied again straight away.
     */
    private StringBuilder buffer = new StringBuilder();
    /**
     * Output for the current chunk. It is recreated at the start of a call only when no citation
     * is pending from the previous chunk.
     */
    private StringBuilder result = new StringBuilder();
    /**
     * Set when a citation starts and left as is until the next start, so it always describes the
     * most recent citation.
     */
    private boolean citationStartedWithParentheses = false;
    private boolean inProgress = false;

    public LLMCitationProcessor(String requestID, Supplier<Object> citations) {
        this.requestID = requestID;
        this.citations = citations;
    }

    /**
     * Checks if citation information exists
     * @return true if citations exist, false otherwise
     */
    public boolean containsCitations(){
        // Calls the supplier, so each check re-reads the current citation data.
        return citations != null && citations.get() instanceof List<?>;
    }
    /**
     * True while characters are held back in buffer awaiting a decision; those characters are not
     * yet in any returned text.
     */
    public boolean isCitationInProgress(){
        return inProgress;
    }
    /**
     * Processes the response, replacing original citations with new citations.
     * @param responseText A chunk of text from LLM response.
     * @return The processed text with replaced citations.
     */
    public String processResponseText(String responseText) {
        if(citations == null) {
            return responseText;
        }

        // Any non-List value falls through and the text is returned unchanged.
        if(citations.get() instanceof List<?> chunks) {
            if(!inProgress) {
                result = new StringBuilder();
            }

            char[] chunkChars = responseText.toCharArray();

            // Each character goes into buffer first. When no citation is open,
            // checkForCitationStart decides whether the character starts one (and is held) or is
            // copied to result. Example: "ab§3§c" yields "ab§1§c" when source 3 is the first one
            // cited.
            for (char currentChar : chunkChars) {
                buffer.append(currentChar);

                if(inProgress) {
                    processCitationInProgress(chunks);
                } else {
                    checkForCitationStart();
                    if(!inProgress) {
                        result.append(currentChar);
                    }
                }
            }
            return result.toString();
        }
        return responseText;
    }

    /**
     * A buffer that no longer has the expected prefix, or that exceeds MAX_CITATION_LENGTH, is
     * flushed to result as plain text. A complete marker is replaced by its renumbered form, and
     * anything else stays buffered. Example: "(" followed by "a" gives "(a", which is flushed
     * unchanged.
     */
    private void processCitationInProgress(List<?> chunks) {
        if(isCitationFormat()) {
            if(buffer.length() > MAX_CITATION_LENGTH) {
                resetCitationProcess(true);
            } else if(isEndOfCitation()) {
                result.append(processCitation(chunks));
            }
        } else {
            resetCitationProcess(true);
        }
    }

    /**
     * The buffer was empty before this character, so comparing the whole buffer tests just that
     * one character. Any other character is dropped from buffer here and copied to result by the
     * caller.
     */
    private void checkForCitationStart() {
        boolean isSectionSymbol = buffer.toString().equals(SECTION_SYMBOL);
        boolean isOpenParenthesis = buffer.toString().equals(OPEN_PARENTHESIS);

        if(isSectionSymbol || isOpenParenthesis) {
            inProgress = true;
            citationStartedWithParentheses = isOpenParenthesis;
        } else {
            buffer = new StringBuilder();
        }
    }

    /**
     * The parenthesised form must have § right after the opening parenthesis; the bare form only
     * needs its leading §.
     */
    private boolean isCitationFormat() {
        if(citationStartedWithParentheses) {
            return buffer.toString().startsWith(OPEN_PARENTHESIS + SECTION_SYMBOL);
        }
        return buffer.toString().startsWith(SECTION_SYMBOL);
    }

    /**
     * The bare form ends at its second §. The parenthesised form ends when a § is followed by ), a
     * space or a comma. Example: "§§" ends at once with no digits, and processCitation then turns
     * it into nothing.
     */
    private boolean isEndOfCitation() {
        String bufferContent = buffer.toString();
        if(citationStartedWithParentheses) {
            return bufferContent.endsWith(SECTION_SYMBOL + CLOSE_PARENTHESIS) ||
                    bufferContent.endsWith(SECTION_SYMBOL + SPACE) ||
                    bufferContent.endsWith(SECTION_SYMBOL + COMMA);
        } else {
            return bufferContent.endsWith(SECTION_SYMBOL);
        }
    }

    /**
     * Any failure is logged and the marker is dropped, except the literal "(§)", which is kept.
     * Failures include an empty or non-numeric number, an id of 0 or past the end of the list, or
     * a chunk of another type. The finally block clears buffer without flushing, so the original
     * marker never reaches the output.
     */
    private String processCitation(List<?> chunks) {
        String citation = buffer.toString();
        try {
            Integer citationPosition = extractCitationPosition(chunks, citation);
            boolean endsWithSpaceOrComma = citation.endsWith(SPACE) || citation.endsWith(COMMA);
            return formatCitation(citationPosition, endsWithSpaceOrComma);

        } catch (Exception ex) {
            LLM_LOGGER.error("ID = {} LLM Error trying to get the chunk position = '{}'", requestID, ex.getMessage());

            if(citation.equals(OPEN_PARENTHESIS + SECTION_SYMBOL + CLOSE_PARENTHESIS)) {
                return citation;
            }
            return "";
        } finally {
            resetCitationProcess(false);
        }
    }

    /**
     * A marker ended by a space or comma keeps its opening parenthesis but loses that space or
     * comma. One closed by ) loses both parentheses. Example: if source 3 was cited first, "(§3§)"
     * becomes "§1§" and "(§3§," becomes "(§1§".
     */
    private String formatCitation(Integer citationPosition, boolean endsWithSpaceOrComma) {
        String formattedCitation;

        if(endsWithSpaceOrComma) {
            formattedCitation = OPEN_PARENTHESIS + SECTION_SYMBOL + citationPosition + SECTION_SYMBOL;
        } else {
            formattedCitation = SECTION_SYMBOL + citationPosition + SECTION_SYMBOL;
        }
        return formattedCitation;
    }

    /**
     * Strips a prefix and suffix of equal width: one character each for §n§, two for the
     * parenthesised forms. Example: "(§12§)" has length 6, so substring(2, 4) gives "12". The id
     * is 1-based, hence the minus one when indexing chunks.
     */
    private Integer extractCitationPosition(List<?> chunks, String citation) {
        int positionOffset = citationStartedWithParentheses ? 2 : 1;
        int citationLength = citation.length();
        int sourceId = Integer.parseInt(citation.substring(positionOffset, citationLength - positionOffset));

        DocumentChunksRag citedChunk = (DocumentChunksRag) chunks.get(sourceId - 1);

        return mapSourceIdToCitationPosition(sourceId, citedChunk);
    }

    /**
     * Gives each distinct source id the next number in order of first citation and reuses it
     * afterwards. Example: citing sources 3, 1, 3 produces 1, 2, 1.
     */
    private Integer mapSourceIdToCitationPosition(Integer sourceId, DocumentChunksRag citedChunk) {
        return citationToPosition.computeIfAbsent(sourceId, k -> new Citation(citationToPosition.size() + 1, citedChunk)).id;
    }

    /**
     * With updateResult the held characters are emitted as ordinary text. Without it they are
     * discarded, because a replacement has been produced instead.
     */
    private void resetCitationProcess(boolean updateResult) {
        inProgress = false;
        if(updateResult) {
            result.append(buffer);
        }
        buffer = new StringBuilder();
    }

    /**
     * Returns a JSONArray containing the citations information.
     * @return a JSONArray containing the citations information.
     */
    public JSONArray getCitationsArray(){
        JSONArray citationsArray = new JSONArray();
        // Sorting by assigned id lists citations in order of first use, each with the cited
        // chunk's text and metadata.
        citationToPosition.values().stream()
                .sorted(Comparator.comparing(c -> c.id))
                .forEach(citation -> {
                    JSONObject citationJson = new JSONObject();
                    citationJson.put("id", citation.id);
                    citationJson.put("text", citation.content.getText());
                    citationJson.put("metadata", citation.content.getMetadata());
                    citationsArray.put(citationJson);
                });
        return citationsArray;
    }
    public boolean isCitationStartedWithParentheses() {
        return citationStartedWithParentheses;
    }
    /**
     * Pairs the number shown in the rewritten text with the chunk it refers to.
     */
    private record Citation(Integer id, DocumentChunksRag content){}
}
