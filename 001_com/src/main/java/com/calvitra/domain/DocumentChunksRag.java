/*
 * One document chunk returned by the RAG service's similarity search: its id, text, metadata and
 * embedding. The embedding is left out (null) when chunks are handed to the LLM.
 */
package com.calvitra.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentChunksRag {
    private String id;
    private String text;
    private Map<String, Object> metadata;
    private List<Double> embedding;
}
