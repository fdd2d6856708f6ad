/*
 * Holds the upload settings under the upload prefix and, once the bean is built, makes sure the
 * upload directory exists. The directory is bound by the configuration-properties mechanism.
 * Retention, timeout and cleanup schedule are injected through @Value on their setters from their
 * own keys, so the field initialisers apply only until those setters run. Bean validation requires
 * a non-blank directory and cron expression and sets lower bounds on retention and timeout.
 */
package com.calvitra.uploader.property;

import jakarta.annotation.PostConstruct;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Configuration properties for file upload settings.
 * Uses the 'upload' prefix.
 */
@Component
@ConfigurationProperties(prefix = "upload")
@Validated
public class FileUploadProperties {
    
    private static final Logger log = LoggerFactory.getLogger(FileUploadProperties.class);
    
    // Directory where files are stored during upload
    @NotBlank
    private String directory;
    
    /*
     * Chunk retention in minutes
     * Initial value 10 minutes
     */
    @Min(1)
    private int chunkRetentionMinutes = 10;
    
    /*
     * Cron expression for chunk cleanup schedule
     * Initial value every 10 minutes
     * Format: "second minute hour day month weekday"
     */
    @NotBlank
    private String cleanupCron = "0 */10 * * * *";

    /*
     * Timeout configuration in seconds
     * Initial value 120 seconds
     */
    @Min(5)
    private int timeoutSeconds = 120;

    
    public int getChunkRetentionMinutes() {
        return chunkRetentionMinutes;
    }
    
    @Value("${upload.chunk.retention-minutes}")
    public void setChunkRetentionMinutes(int chunkRetentionMinutes) {
        this.chunkRetentionMinutes = chunkRetentionMinutes;
    }
    
    @Value("${upload.timeout.seconds}")
    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }
    
    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }
    
    public String getCleanupCron() {
        return cleanupCron;
    }
    
    @Value("${upload.cleanup.cron}")
    public void setCleanupCron(String cleanupCron) {
        this.cleanupCron = cleanupCron;
    }

    /**
     * Validates and creates the upload directory if needed.
     * Throws exception if directory path is not provided.
     */
    @PostConstruct
    public void validate() {
        // A null or empty path fails here with an IllegalStateException, and since this runs in
        // @PostConstruct the bean is not created.
        if (directory == null || directory.isEmpty()) {
            throw new IllegalStateException("Directory path must be provided");
        }
        try {
            // createDirectories also creates missing parents, e.g. all of "/var/app/uploads" when
            // only "/var" exists; an existing directory is left as it is.
            if (!Files.exists(Paths.get(directory))) {
                log.info("Document RAG upload folder {} does not exist, creating it...", directory);
                Files.createDirectories(Paths.get(directory));
            }
        } catch (IOException e) {
            // The IOException is kept as the cause, so the startup failure names the folder and
            // keeps the underlying reason.
            throw new IllegalStateException(String.format("Unable to create Document RAG upload folder %s", directory), e);
        }
    }
    
    public String getDirectory() {
        return directory;
    }
    
    public void setDirectory(final String directory) {
        this.directory = directory;
    }
}
