/*
 * JSON-mapped prompt holding its text, type, category details and ordering values; unknown JSON
 * fields are ignored when reading.
 */
package com.calvitra.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Prompt - a prompt together with its category details, mapped from JSON
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Prompt {
    /**
     * When serialized, order is left out if it is null rather than written as null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long order;
    private String category;
    private String categoryDescription;
    private Long categoryOrder;
    private String prompt;
    private String promptText;
    private String promptType;

}
