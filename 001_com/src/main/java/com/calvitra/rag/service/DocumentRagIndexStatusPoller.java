/*
 * Scheduled job that fetches the latest PROCESSING document statuses and hands each status id, one
 * at a time, to pollSingleDocument. A failure while loading statuses or polling one document is
 * logged and does not stop the schedule.
 */
package com.calvitra.rag.service;

import com.calvitra.rag.domain.DocumentRagStatus;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Periodically polls the index status of RAG documents that are still PROCESSING.
 */
@Service
public class DocumentRagIndexStatusPoller {

    private static final Logger log = LoggerFactory.getLogger(DocumentRagIndexStatusPoller.class);

    private final DocumentRagStatusService statusService;
    private final DocumentRagIndexStatusService documentRagIndexStatusService;

    /**
     * With fixedDelay, the next run starts the configured interval (5000 ms by default) after the
     * previous run finishes, so runs never overlap even when polling is slow.
     */
    @Scheduled(fixedDelayString = "${calvitra.rag.status-poller.interval-ms:5000}")
    public void pollProcessingDocuments() {
        List<DocumentRagStatus> processingStatuses;
        try {
            processingStatuses = statusService.getLatestProcessingStatuses();
        } catch (Exception e) {
            log.error("Error loading PROCESSING RAG document statuses", e);
            // A failed load skips only this run; the next scheduled run tries again.
            return;
        }

        if (processingStatuses.isEmpty()) {
            return;
        }

        // Poll statuses synchronously, one document at a time
        for (DocumentRagStatus status : processingStatuses) {
            try {
                // The status row id is passed, not the document id. A failure is logged and the
                // loop moves on, so one bad document does not block the rest.
                documentRagIndexStatusService.pollSingleDocument(status.getId());
            } catch (Exception e) {
                log.error("Error polling RAG index status for document status id {}", status.getId(), e);
            }
        }
    }

    public DocumentRagIndexStatusPoller(final DocumentRagStatusService statusService,
                                        final DocumentRagIndexStatusService documentRagIndexStatusService) {
        this.statusService = statusService;
        this.documentRagIndexStatusService = documentRagIndexStatusService;
    }
}
