/*
 * TagParser for the rewrite prompts, whose replies hold the options as <VISI>text</VISI>. Only text
 * inside a tag pair is passed on, numbered by option from 1, and both newline forms are dropped; a
 * possible tag or newline is held back until it resolves, so markers split across chunks are still
 * recognised. Text outside the tags is discarded. A reply that never opens a tag is reported as an
 * error, so the caller sends the formatting-issue message instead of a done message.
 */
package com.calvitra.llm;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class VisiTagParser implements TagParser {
    private static final String TAG_TYPE = "visi";

    private final StringBuilder fullResponse = new StringBuilder();
    private final List<ParsedSegment> segments = new ArrayList<>();
    private StringBuilder buffer = new StringBuilder();
    private StringBuilder optionContent = new StringBuilder();
    private ParserState state = ParserState.SEARCHING;
    private int optionNumber = 0;
    private boolean hasFoundAtLeastOneStartTag = false;
    private Consumer<ParsedSegment> callback;

    @Override
    public void parse(String input) {
        if (input == null || input.isEmpty()) {
            return;
        }
        fullResponse.append(input);
        for (char c : input.toCharArray()) {
            parseChar(c);
        }
    }

    private void parseChar(char c) {
        buffer.append(c);
        String text = buffer.toString();
        // Same order as LLMResponseStreamVisiTag: start tag, escaped newline, newline, end tag.
        switch (Tags.START_VISI_TAG.match(text)) {
            case FULL_MATCH -> {
                closeOption(false);
                buffer = new StringBuilder();
                optionNumber++;
                hasFoundAtLeastOneStartTag = true;
                state = ParserState.IN_CONTENT;
                return;
            }
            case POSSIBLE_MATCH -> {
                return;
            }
            default -> {
            }
        }
        if (state != ParserState.IN_CONTENT) {
            buffer = new StringBuilder();
            return;
        }
        // Newlines are dropped from option text; a possible one is held until it resolves.
        if (isNewLine(Tags.NEW_LINE_ASCII_ESCAPED, text) || isNewLine(Tags.NEW_LINE_ASCII, text)) {
            return;
        }
        switch (Tags.END_VISI_TAG.match(text)) {
            case FULL_MATCH -> {
                closeOption(true);
                state = ParserState.SEARCHING;
            }
            case POSSIBLE_MATCH -> {
                return;
            }
            case NO_MATCH -> send(text);
        }
        buffer = new StringBuilder();
    }

    private boolean isNewLine(Tags newLine, String text) {
        switch (newLine.match(text)) {
            case FULL_MATCH -> {
                buffer = new StringBuilder();
                return true;
            }
            case POSSIBLE_MATCH -> {
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private void send(String text) {
        optionContent.append(text);
        if (callback != null) {
            callback.accept(ParsedSegment.builder()
                    .optionNumber(optionNumber)
                    .content(text)
                    .tagType(TAG_TYPE)
                    .isComplete(false)
                    .build());
        }
    }

    /**
     * Records the option being read; closed tells whether its end tag was seen.
     */
    private void closeOption(boolean closed) {
        if (state == ParserState.IN_CONTENT) {
            segments.add(ParsedSegment.builder()
                    .optionNumber(optionNumber)
                    .content(optionContent.toString())
                    .tagType(TAG_TYPE)
                    .isComplete(closed)
                    .build());
        }
        optionContent = new StringBuilder();
    }

    @Override
    public ParserState getState() {
        return state;
    }

    @Override
    public ParserResult getResult() {
        List<ParsedSegment> result = new ArrayList<>(segments);
        if (state == ParserState.IN_CONTENT) {
            result.add(ParsedSegment.builder().optionNumber(optionNumber).content(optionContent.toString())
                    .tagType(TAG_TYPE).isComplete(false).build());
        }
        List<String> errors = hasFoundAtLeastOneStartTag ? List.of() : List.of("No <VISI> tag found in the response");
        return ParserResult.builder()
                .segments(result)
                .hasErrors(!errors.isEmpty())
                .errors(errors)
                .rawContent(fullResponse.toString())
                .build();
    }

    @Override
    public void setTagParsedCallback(Consumer<ParsedSegment> callback) {
        this.callback = callback;
    }
}
