/*
 * Declares how a stored document, looked up by id, is read as an InputStream, as a Spring Resource
 * or chunk by chunk through a ByteBuffer callback, and how it is copied into temporary files.
 * cleanupTemporaryFiles sits alongside for removing such files, and every read or copy reports
 * failure as IOException.
 */
package com.calvitra.rag.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import org.springframework.core.io.Resource;

public interface DocumentStreamManager {
    InputStream getDocumentStream(final Long documentId) throws IOException;

    File createTemporaryFile(final Long documentId) throws IOException;

    File createTemporaryFile(final InputStream inputStream, final String prefix) throws IOException;

    void processDocumentWithStream(final Long documentId, final Consumer<ByteBuffer> processor) throws IOException;

    Resource getDocumentAsResource(final Long documentId) throws IOException;

    void cleanupTemporaryFiles();
}
