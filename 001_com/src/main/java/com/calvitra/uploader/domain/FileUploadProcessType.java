/*
 * Names how an uploaded file is processed; only RAG exists.
 */
package com.calvitra.uploader.domain;

public enum FileUploadProcessType {
    RAG
}
