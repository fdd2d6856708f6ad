/*
 * Carries the outcome of a parse: the segments found, an error flag with its messages, the raw
 * streamed text, one optional content segment and an open metadata map. Static factories give an
 * empty result or a single-error result. Only the metadata map can be changed after construction.
 */
package com.calvitra.llm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class ParserResult {
    @Builder.Default
    private final List<ParsedSegment> segments = new ArrayList<>();
    @Builder.Default
    private final boolean hasErrors = false;
    @Builder.Default
    private final List<String> errors = new ArrayList<>();
    @Builder.Default
    private final String rawContent = ""; // Original streaming content
    private final ParsedSegment content;
    @Builder.Default
    private Map<String, Object> additionalMetadata = new HashMap<>(); // For extensibility

    // Utility methods
    public boolean isValid() {
        // Neither empty() nor error() is ever valid, because both have no segments; error() also
        // sets hasErrors.
        return !segments.isEmpty() && !hasErrors;
    }

    public static ParserResult empty() {
        return ParserResult.builder().build();
    }

    public static ParserResult error(String errorMessage) {
        return ParserResult.builder()
                .hasErrors(true)
                .errors(List.of(errorMessage))
                .build();
    }

    public boolean hasContent() {
        return content != null;
    }

    public void addAdditionalMetadata(String key, Object value) {
        // A repeated key overwrites the earlier value; reads of an absent key return null.
        this.additionalMetadata.put(key, value);
    }

    public Object getAdditionalMetadata(String key) {
        return this.additionalMetadata.get(key);
    }
}
