/*
 * Reads a document's stored bytes from the file_content column of document_rag by id and offers
 * them three ways: as a raw InputStream, copied into a temporary file (optionally wrapped as a
 * Spring Resource), or fed chunk by chunk to a consumer. Temporary files, including copies of
 * caller-supplied streams, go into one directory created in init, are restricted to the owner and
 * are marked for deletion at JVM exit. A single-thread scheduler, started in init and stopped in
 * destroy, deletes files in that directory whose last write is more than an hour old, so a
 * handed-out file lives at least an hour.
 */
package com.calvitra.rag.service;

import com.calvitra.rag.store.DocumentRagStore;
import com.calvitra.utils.FileUtils;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DefaultDocumentStreamManager implements DocumentStreamManager {

    private static final Logger log = LoggerFactory.getLogger(DefaultDocumentStreamManager.class);
    private final DocumentRagStore documentRagStore;
    private final DataSource dataSource;
    
    @Value("${upload.directory}")
    private String uploadDirectory;
    private static final String TEMP_PREFIX = "vt-stream-";
    private static final int BUFFER_SIZE = 8192; // 8KB buffer for streaming
    /**
     * Set once in init; cleanupTemporaryFiles does nothing while it is still null.
     */
    private Path tempDirectory;
    /**
     * One thread suffices because the hourly cleanup is the only scheduled task; it is created
     * with the bean and shut down in destroy.
     */
    private final ScheduledExecutorService cleanupScheduler = Executors.newScheduledThreadPool(1);
    private final JdbcTemplate jdbcTemplate;
    
    @PostConstruct
    public void init() throws IOException {
        // Creates a fresh randomly named directory under the system temp location on each startup,
        // then schedules cleanup every hour with the first run one hour after init.
        tempDirectory = Files.createTempDirectory(TEMP_PREFIX);
        // Registered before any file inside it; deleteOnExit removes entries in reverse
        // registration order, so the files go first and the then-empty directory last.
        tempDirectory.toFile().deleteOnExit();
        
        // Schedule cleanup of temporary files every hour
        cleanupScheduler.scheduleAtFixedRate(
            this::cleanupTemporaryFiles, 1, 1, TimeUnit.HOURS
        );
        
        log.info("Initialized DocumentStreamManager with temp directory: {}", tempDirectory);
    }
    
    @PreDestroy
    public void destroy() {
        // A running cleanup gets up to 10 seconds to finish before a forced shutdown, and on
        // interrupt the flag is restored for the caller. The final cleanup pass below still
        // deletes only files older than an hour; younger ones rely on deleteOnExit.
        cleanupScheduler.shutdown();
        try {
            if (!cleanupScheduler.awaitTermination(10, TimeUnit.SECONDS)) {
                cleanupScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            cleanupScheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
        
        // Final cleanup of any remaining temporary files
        cleanupTemporaryFiles();
    }
    
    @Override
    public InputStream getDocumentStream(Long documentId) throws IOException {
        // Any failure, including the IOException already built below, is wrapped once more here,
        // so callers get an IOException whose cause chain leads to the original error.
        try {
            return getDocumentStreamFromDatabase(documentId);
        } catch (Exception e) {
            throw new IOException("Failed to stream document with id " + documentId, e);
        }
    }

    private InputStream getDocumentStreamFromDatabase(Long documentId) throws IOException {
        try {
            // The query runs on a connection supplied by the JdbcTemplate; a missing row or a NULL
            // file_content raises an IOException inside the callback.
            return jdbcTemplate.execute((Connection conn) -> {
                try (PreparedStatement stmt = conn.prepareStatement(
                        "SELECT file_content FROM document_rag WHERE id = ?")) {
                    
                    stmt.setLong(1, documentId);
                    ResultSet rs = stmt.executeQuery();
                    
                    if (!rs.next()) {
                        throw new IOException("Document with id " + documentId + " not found or has no content");
                    }
                    
                    InputStream inputStream = rs.getBinaryStream("file_content");
                    if (inputStream == null) {
                        throw new IOException("Document with id " + documentId + " has no content");
                    }
                    
                    try (inputStream) {
                        return new ByteArrayInputStream(inputStream.readAllBytes());
                    }
                    
                } catch (Exception e) {
                    // A connection callback may only throw SQLException or unchecked exceptions,
                    // so every failure, the not-found IOException included, leaves it wrapped in a
                    // RuntimeException.
                    throw new RuntimeException("Database error", e);
                }
            });
        } catch (Exception e) {
            throw new IOException("Failed to stream document with id " + documentId, e);
        }
    }
    
    @Override
    public File createTemporaryFile(Long documentId) throws IOException {
        // The name is vt-stream- plus the id, a random part and .tmp; for id 42 that gives
        // vt-stream-42-<random>.tmp inside the private directory.
        File tempFile = Files.createTempFile(
                tempDirectory, 
                TEMP_PREFIX + documentId + "-", 
                ".tmp"
        ).toFile();

        // Permissions are narrowed before any content is written.
        FileUtils.setFilePermissionsToOwnerOnly(tempFile);

        // Ensure the file is deleted when the JVM exits
        tempFile.deleteOnExit();

        // Both streams close after the copy; if reading fails, the partly written file stays until
        // deleteOnExit or the hourly cleanup removes it.
        try (InputStream inputStream = getDocumentStream(documentId);
             FileOutputStream outputStream = new FileOutputStream(tempFile)) {
            
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            // Copies in 8 KB chunks, writing only the bytesRead prefix because the last read
            // usually fills the buffer only partly.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
        
        return tempFile;
    }
    
    @Override
    public File createTemporaryFile(InputStream inputStream, String fileName) throws IOException {
        // Replace unsafe characters in the file name before using it as a temp file prefix
        String safeName = fileName.replaceAll("[^a-zA-Z0-9.-]", "_");
        // Anything other than letters, digits, dot and hyphen becomes an underscore, so "my report
        // (v2).pdf" yields vt-stream-my_report__v2_.pdf-<random>.tmp; a null fileName throws
        // NullPointerException before any file is created.
        File tempFile = Files.createTempFile(
                tempDirectory,
                TEMP_PREFIX + safeName + "-",
                ".tmp"
        ).toFile();

        FileUtils.setFilePermissionsToOwnerOnly(tempFile);
        
        // Ensure the file is deleted when the JVM exits
        tempFile.deleteOnExit();
        
        // Only the output stream is in try-with-resources, so the caller still owns inputStream
        // and must close it.
        try (FileOutputStream outputStream = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
        
        return tempFile;
    }
    
    @Override
    public void processDocumentWithStream(Long documentId, Consumer<ByteBuffer> processor) throws IOException {
        try (InputStream inputStream = getDocumentStream(documentId);
             ReadableByteChannel channel = Channels.newChannel(inputStream)) {
            
            // One buffer is reused for every chunk: flip exposes just the bytes read and clear
            // resets it after the consumer returns, so processor must copy any bytes it wants to
            // keep. A read that returns 0 still hands over an empty buffer.
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
            
            while (channel.read(buffer) != -1) {
                buffer.flip();
                processor.accept(buffer);
                buffer.clear();
            }
        }
    }
    
    @Override
    public Resource getDocumentAsResource(Long documentId) throws IOException {
        // Each call makes a new temporary file, so the Resource stays readable only until cleanup
        // removes it, at least an hour after it was written.
        File tempFile = createTemporaryFile(documentId);

        FileUtils.setFilePermissionsToOwnerOnly(tempFile);

        return new FileSystemResource(tempFile);
    }
    
    @Override
    public void cleanupTemporaryFiles() {
        if (tempDirectory != null && Files.exists(tempDirectory)) {
            // An IOException while listing is logged rather than thrown, because an exception
            // escaping a scheduleAtFixedRate task would cancel all later runs.
            try (var files = Files.list(tempDirectory)) {
                // Keeps only files last modified more than one hour before now; a file whose time
                // cannot be read is left in place.
                files.filter(path -> {
                    try {
                        // Delete files older than 1 hour
                        return Files.getLastModifiedTime(path).toMillis() < 
                               System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1);
                    } catch (IOException e) {
                        return false;
                    }
                }).forEach(path -> {
                    try {
                        // A failed delete is logged and the loop moves on to the remaining files.
                        Files.deleteIfExists(path);
                        log.debug("Deleted temporary file: {}", path);
                    } catch (IOException e) {
                        log.warn("Failed to delete temporary file: {}", path, e);
                    }
                });
            } catch (IOException e) {
                log.error("Error cleaning up temporary files", e);
            }
        }
    }


}
