/*
 * Processing status of the user's collection in progress: its id and name, the per-file progress
 * and whether it is a reindex.
 */
package com.calvitra.uploader.domain;

import com.calvitra.rag.domain.DocumentRagProcessingInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DocumentStatusResponseDTO {
    private Long id;
    private String collectionName;
    private List<DocumentRagProcessingInfo> files;
    private boolean reindexing;
}
