/*
 * Chunk outcome; FileUpload counts only COMPLETED toward allChunksCompleted.
 */
package com.calvitra.uploader.domain;

public enum FileUploadChunkStatus {
    COMPLETED,
    FAILED;
}
