/*
 * Tracks each file's progress in an in-memory map keyed by tracking id and records every status
 * change as a new DocumentRagStatus saved through DocumentRagStatusService. After each save it
 * asks the collection updater to re-check the collection and records a metric.
 * initializeProcessingInfo must run for a tracking id before the tracking-id form of updateStatus
 * does anything; otherwise that update is skipped without error. Both updateStatus methods need a
 * transaction already open, and an hourly job drops finished entries older than the retention
 * window.
 */
package com.calvitra.rag.service;

import com.calvitra.domain.User;
import com.calvitra.rag.domain.DocumentRag;
import com.calvitra.rag.domain.DocumentRagCollection;
import com.calvitra.rag.domain.DocumentRagProcessingInfo;
import com.calvitra.rag.domain.DocumentRagProcessingParameters;
import com.calvitra.rag.domain.DocumentRagProcessingStatus;
import com.calvitra.rag.domain.DocumentRagStatus;
import com.calvitra.rag.metric.DocumentRagMetricsService;
import com.calvitra.rag.notification.NotificationRecipients;

import jakarta.transaction.Transactional;
import jakarta.transaction.Transactional.TxType;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class DocumentRagStatusManager {

    private static final Logger log = LoggerFactory.getLogger(DocumentRagStatusManager.class);

    /**
     * Concurrent because updates, the hourly cleanup and user lookups can run on different
     * threads; getUserProcessingStatus relies on keys that start with the user id followed by an
     * underscore.
     */
    private final ConcurrentHashMap<String, DocumentRagProcessingInfo> processingStatus = new ConcurrentHashMap<>();

    private final DocumentRagCollectionStatusUpdater collectionStatusUpdater;

    private final DocumentRagStatusService statusService;

    private final DocumentRagMetricsService metricsService;

    /**
     * Defaults to 1 hour when the property is absent.
     */
    @Value("${file.processing.retention.hours:1}")
    private int retentionHours;

    public void initializeProcessingInfo(final String trackingId, final DocumentRagProcessingParameters parameters){
        final DocumentRag document = parameters.getDocumentStored();

        // updatedAt is not set here; it is filled only by updateStatus, the only path in this
        // class to COMPLETED or FAILED, so isEntryExpired never reads it for an entry still
        // QUEUED.
        DocumentRagProcessingInfo processingInfo = DocumentRagProcessingInfo.builder()
                .document(document)
                .collection(parameters.getCollection())
                .fileName(document.getName())
                .fileSourceEnum(document.getFileSourceEnum())
                .userEmail(document.getUser().getUserEmail())
                .hash(document.getHash())
                .status(DocumentRagProcessingStatus.QUEUED)
                .createdAt(document.getCreationDate())
                .isReindexing(parameters.isReindexing())
                .initiatorUserId(parameters.getUserId())
                .build();

        // A repeated tracking id replaces the earlier entry.
        processingStatus.put(trackingId, processingInfo);
    }

    /**
     * TxType.MANDATORY makes the call fail unless a transaction is already active.
     */
    @Transactional(value = TxType.MANDATORY)
    public void updateStatus(final NotificationRecipients recipients,
                             final DocumentRagCollection collection,
                             final DocumentRag document,
                             final DocumentRagProcessingStatus status,
                             final String errorMessage) {

        // With a null document nothing is saved, the collection is not re-checked and no metric is
        // recorded.
        if(document != null) {
            DocumentRagStatus saved = saveDocumentRagStatus(document, collection, status, errorMessage);

            // The collection comes from the saved row, which holds the collection passed in.
            collectionStatusUpdater.checkAndUpdateCollectionStatus(
                    recipients,
                    saved.getCollectionInProcessing());

            metricsService.recordStatusChange(status);
        }
    }

    @Transactional(value = TxType.MANDATORY)
    public void updateStatus(final String trackingId,
                             final DocumentRagProcessingStatus  status,
                             final String errorMessage) {
        // An unknown or already cleaned-up tracking id leaves no trace: no row, no collection
        // check, no metric.
        DocumentRagProcessingInfo info = processingStatus.get(trackingId);
        if (info == null) {
            return;
        }

        final LocalDateTime currentTime = LocalDateTime.now();

        info.setStatus(status);
        info.setUpdatedAt(currentTime);
        // Always overwritten, so a null message clears an earlier error on the in-memory entry.
        info.setErrorMessage(errorMessage);

        DocumentRagStatus saved = saveDocumentRagStatus(info.getDocument(), info.getCollection(), status, errorMessage);

        // Both ids are turned into strings, so a collection owner or initiator id that is null
        // throws NullPointerException here.
        NotificationRecipients recipients = NotificationRecipients.builder()
                .collectionOwnerUserId(info.getCollection().getUser().getId().toString())
                .initiatorUserId(info.getInitiatorUserId().toString())
                .build();

        collectionStatusUpdater.checkAndUpdateCollectionStatus(
                recipients,
                saved.getCollectionInProcessing()
        );

        metricsService.recordStatusChange(status);
    }

    private DocumentRagStatus saveDocumentRagStatus(
            final DocumentRag document,
            final DocumentRagCollection collection,
            final DocumentRagProcessingStatus status,
            final String errorMessage) {

        // The error text is kept only for FAILED; for example COMPLETED with the message "x" is
        // stored with a null error description.
        final DocumentRagStatus documentRagStatus = DocumentRagStatus.builder()
                .documentRag(document)
                .status(status)
                .collectionInProcessing(collection)
                .statusTimestamp(LocalDateTime.now())
                .errorDescription(status.equals(DocumentRagProcessingStatus.FAILED) ? errorMessage : null)
                .build();

        return statusService.saveDocumentRagStatus(documentRagStatus);
    }

    public List<DocumentRagProcessingInfo> getUserProcessingStatus(final User user) {
        // The underscore keeps prefixes exact: user id 12 matches the key "12_a" but not "123_a".
        return processingStatus.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(user.getId() + "_"))
                .map(Map.Entry::getValue)
                .toList();
    }

    /**
     * Spring's six-field cron runs this at second 0, minute 0 of every hour.
     */
    @Scheduled(cron = "0 0 * * * *") // Run hourly
    public void cleanupOldEntries() {
        log.info("Starting cleanup of old processing entries");

        // With 1 hour retention and a run at 14:00 the cutoff is 13:00: an entry finished at 12:59
        // is removed, one finished at 13:30 waits for the 15:00 run.
        final LocalDateTime cutoffTime = LocalDateTime.now().minusHours(retentionHours);

        // Keys are collected first and removed afterwards, so the map is not changed while it is
        // being streamed.
        List<String> keysToRemove = processingStatus.entrySet().stream()
                .filter(entry -> isEntryExpired(entry.getValue(), cutoffTime))
                .map(Map.Entry::getKey)
                .toList();

        keysToRemove.forEach(processingStatus::remove);

        log.info("Cleaned up {} expired entries", keysToRemove.size());

        metricsService.recordCleanupCount(keysToRemove.size());
    }

    private boolean isEntryExpired(DocumentRagProcessingInfo info, LocalDateTime cutoffTime) {
        // Only COMPLETED and FAILED entries can expire; entries left in any other status stay in
        // the map.
        return (info.getStatus() == DocumentRagProcessingStatus.COMPLETED ||
                info.getStatus() == DocumentRagProcessingStatus.FAILED) &&
                info.getUpdatedAt().isBefore(cutoffTime);
    }

    public DocumentRagStatusManager(final DocumentRagCollectionStatusUpdater collectionStatusUpdater,
                                    final DocumentRagStatusService statusService,
                                    final DocumentRagMetricsService metricsService) {
        this.collectionStatusUpdater = collectionStatusUpdater;
        this.statusService = statusService;
        this.metricsService = metricsService;
    }
}
