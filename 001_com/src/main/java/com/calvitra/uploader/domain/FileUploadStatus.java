/*
 * Possible processing states of a single uploaded file.
 */
package com.calvitra.uploader.domain;

public enum FileUploadStatus {
    WAITING,
    PROCESSING,
    COMPLETED,
    FAILED
}
