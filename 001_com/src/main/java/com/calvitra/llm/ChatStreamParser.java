/*
 * Passes streamed text straight through without looking for tags. Each non-empty chunk is added to
 * the full response and also forwarded at once to the callback as an incomplete segment. The state
 * is always IN_CONTENT, and the error flag is set only from outside through setHasErrors.
 */
package com.calvitra.llm;

import java.util.function.Consumer;

public class ChatStreamParser implements TagParser {

    private final StringBuilder fullResponse = new StringBuilder();

    private Consumer<ParsedSegment> callback;

    private boolean hasErrors = false;

    @Override
    public void parse(String input) {
        if (input == null || input.isEmpty()) {
            return;
        }

        // Chunks are kept even when no callback is set, so getResult always returns the whole
        // text.
        fullResponse.append(input);

        if (callback != null) {
            ParsedSegment segment = ParsedSegment.builder()
                    .content(input)
                    .isComplete(false)
                    .build();
            callback.accept(segment);
        }
    }

    @Override
    public ParserState getState() {
        return ParserState.IN_CONTENT;
    }

    @Override
    public ParserResult getResult() {
        // The result carries only the raw text and the error flag. No segments or content segment
        // are built.
        return ParserResult.builder()
                .hasErrors(hasErrors)
                .rawContent(fullResponse.toString())
                .build();
    }

    @Override
    public void setTagParsedCallback(Consumer<ParsedSegment> callback) {
        this.callback = callback;
    }

    public void setHasErrors(final boolean hasErrors) {
        this.hasErrors = hasErrors;
    }
}
