/*
 * Checker answer for one file: whether it must be uploaded and/or indexed, echoed with the name,
 * source and hash it was asked about.
 */
package com.calvitra.rag.domain;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class DocumentRagCheckerResult {
    private final String fileName;
    private final String source;
    private final String fileNameFromDatabase;
    private final String hash;
    private final boolean hasToBeUploaded;
    private final boolean hasDifferentContent;
    private final boolean hasToBeIndexed;
    private final String message;
    private final String status;
}
