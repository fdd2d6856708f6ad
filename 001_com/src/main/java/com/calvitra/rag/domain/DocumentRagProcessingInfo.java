/*
 * In-memory progress of one file being processed for a collection, reported to the client by the
 * status endpoint. The document and collection entities are kept for the status updates but left
 * out of the JSON.
 */
package com.calvitra.rag.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvitra.uploader.domain.FileSourceEnum;

import java.time.LocalDateTime;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DocumentRagProcessingInfo {
    @JsonIgnore
    private DocumentRag document;
    @JsonIgnore
    private DocumentRagCollection collection;
    private String fileName;
    private FileSourceEnum fileSourceEnum;
    private String userEmail;
    private String hash;
    private DocumentRagProcessingStatus status;
    private String errorMessage;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private boolean isReindexing;
    private Long initiatorUserId;
}
