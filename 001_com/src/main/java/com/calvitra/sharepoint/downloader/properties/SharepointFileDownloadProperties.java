/*
 * Binds the download.* settings into a Spring bean and, once binding finishes, makes sure the
 * download directory exists on disk. Spring sets directory and retentionMinutes through their
 * setters, while cleanupCron is filled separately from download.cleanup.cron by the annotated
 * setter. The validate step runs after injection, so every reader of getDirectory sees a path that
 * already existed or was created at startup.
 */
package com.calvitra.sharepoint.downloader.properties;

import jakarta.annotation.PostConstruct;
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
 * Configuration properties for Sharepoint file downloads ("download.*").
 */
@Component
@ConfigurationProperties(prefix = "download")
@Validated
public class SharepointFileDownloadProperties {

    private static final Logger LOGGER = LoggerFactory.getLogger(SharepointFileDownloadProperties.class);

    @NotBlank
    private String directory;
    /**
     * Left at 0 when not configured, since no check or default applies to it.
     */
    private int retentionMinutes;

    @NotBlank
    private String cleanupCron = "0 */10 * * * *";

    public String getCleanupCron() {
        return cleanupCron;
    }

    @Value("${download.cleanup.cron}")
    public void setCleanupCron(String cleanupCron) {
        this.cleanupCron = cleanupCron;
    }

    /**
     * Any IllegalStateException thrown here fails creation of this bean and so stops context
     * startup.
     */
    @PostConstruct
    public void validate() {
        if (directory == null || directory.isEmpty()) {
            throw new IllegalStateException("Sharepoint file download folder path must be provided");
        }

        try {
            if (!Files.exists(Paths.get(directory))) {
                LOGGER.info("Sharepoint file download folder {} does not exist, creating it...", directory);
                // Also creates missing parent folders; an IOException is rewrapped below with the
                // path in the message.
                Files.createDirectories(Paths.get(directory));
            }

        } catch (IOException e) {
            throw new IllegalStateException(String.format("Unable to create Sharepoint file download folder %s", directory), e);
        }
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(final String directory) {
        this.directory = directory;
    }

    public int getRetentionMinutes() {
        return retentionMinutes;
    }

    public void setRetentionMinutes(final int retentionMinutes) {
        this.retentionMinutes = retentionMinutes;
    }
}
