/*
 * Immutable value for one piece of parsed option content: its option number, text, tag type,
 * whether its tag was closed and its stream positions. Instances come from the Lombok builder or
 * from of().
 */
package com.calvitra.llm;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Getter
@ToString
@EqualsAndHashCode
public class ParsedSegment {
    private final int optionNumber;     // Option number
    private final String content;       // Extracted content
    private final String tagType;       // Type of tag that was parsed
    @Builder.Default
    private final boolean isComplete = true;          // Whether tag was properly closed
    @Builder.Default
    private final int startPosition = -1;  // Start position in stream
    @Builder.Default
    private final int endPosition = -1;    // End position in stream

    public String toFormatedResponse(LLMStreamingResponseFormatter formatter, boolean lastMessage) {
        // Only the content and option number reach the formatter, with the option number as the
        // sole metadata entry under the key "option".
        return formatter.formatResponse(content, lastMessage, Map.of("option", optionNumber));
    }

    public static ParsedSegment of(int optionNumber, String content) {
        // Segments made here are marked incomplete and keep a null tag type and -1 positions,
        // whereas the builder's default for isComplete is true.
        return ParsedSegment.builder().optionNumber(optionNumber).content(content).isComplete(false).build();
    }
}
