/*
 * Metadata sent as JSON with a document to the RAG service's index call: the document id, who
 * uploaded it and where it came from.
 */
package com.calvitra.rag.domain;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class DocumentMetadata {
    private final String id;
    private final String uploadedBy;
    private final DocumentSourceType sourceType;
}
