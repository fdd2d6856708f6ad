/*
 * Finalizes a document's indexing by asking the RAG API for the index status of its hash and
 * acting on the answer. A status that is absent or still processing leaves the document untouched,
 * so the next poll asks again. A completed or failed status is applied once for every collection
 * holding the document. Each of those collections is then checked, and once all of its documents
 * have finished, one collection-level notification is sent. Recipients are always the document's
 * uploader and the owner of the collection being updated.
 */
package com.calvitra.rag.service;

import com.calvitra.rag.domain.DocumentRag;
import com.calvitra.rag.domain.DocumentRagCollection;
import com.calvitra.rag.domain.DocumentRagProcessingStatus;
import com.calvitra.rag.domain.DocumentRagResponseStatus;
import com.calvitra.rag.domain.DocumentRagStatus;
import com.calvitra.rag.notification.DocumentRagNotificationService;
import com.calvitra.rag.notification.NotificationRecipients;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Polls the RAG service for document indexing completion and finalizes status (completed/failed),
 * collection completion, and user notifications. Does nothing when no RAG index status exists yet.
 */
@Service
public class DocumentRagIndexStatusService {

    private static final Logger log = LoggerFactory.getLogger(DocumentRagIndexStatusService.class);

    private final DocumentRagApiService apiService;
    private final DocumentRagStatusManager statusManager;
    private final DocumentRagNotificationService notification;
    private final DocumentRagCollectionService collectionService;
    private final DocumentRagStatusService statusService;

    /**
     * REQUIRES_NEW suspends any caller transaction and runs each poll in a fresh one, so a failure
     * while finalizing one status id rolls back only that poll's writes.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void pollSingleDocument(Long statusId) {
        // A missing status id is an error here, not a silent skip, so the poller sees the
        // exception for that id.
        DocumentRagStatus currentStatus = statusService.getStatusForPoller(statusId)
                .orElseThrow(() -> new IllegalStateException("Document RAG status not found: " + statusId));
        DocumentRag document = currentStatus.getDocumentRag();
        Long documentId = document.getId();
        // The trimmed hash is the key sent to the RAG API and written to the logs.
        String documentHash = document.getHash().trim();
        Long userId = document.getUser().getId();
        String userEmail = document.getUser().getUserEmail();
        Optional<DocumentRagResponseStatus> indexStatusOptional =
                apiService.getIndexStatus(documentHash, userEmail, userId);
        // An empty Optional means the RAG API has no status for this hash yet. Nothing is written,
        // so the document stays PROCESSING and is picked up again on the next poll.
        if (indexStatusOptional.isEmpty()) {
            log.debug("No RAG index status yet for document {} hash {}; leaving PROCESSING",
                    documentId,
                    documentHash);
            return;
        }
        DocumentRagResponseStatus indexStatus = indexStatusOptional.get();
        if (indexStatus.isStillProcessing()) {
            log.debug("Document {} is still {} in RAG service", documentId, indexStatus.status());
            return;
        }
        // Collections are looked up only after the RAG status has left processing, so an
        // unrecognised status also reaches this check. With no collection left, the document is
        // marked FAILED through the poller path, which ends polling for it.
        List<DocumentRagCollection> collections =
                collectionService.getCollectionsByDocumentIdWithOwner(documentId);
        if (collections.isEmpty()) {
            log.warn(
                    "No active collection found for PROCESSING RAG document {}."
                            + " Marking document as FAILED and stopping polling.",
                    documentId
            );
            statusService.updateStatusFromPoller(
                    document,
                    DocumentRagProcessingStatus.FAILED,
                    "Document collection no longer exists"
            );
            return;
        }
        // A document can belong to several collections. Each one gets its own COMPLETED update,
        // notification and completion check.
        if (indexStatus.isCompleted()) {
            for (DocumentRagCollection collection : collections) {
                handleIndexed(document, collection);
            }
            return;
        }
        if (indexStatus.isFailed()) {
            // A null or blank error from the RAG API falls back to the shared generic message, so
            // users never get an empty reason. For example, "" becomes GENERIC_ERROR_MESSAGE.
            String errorMessage = indexStatus.errorMessage() != null
                    && !indexStatus.errorMessage().isBlank()
                    ? indexStatus.errorMessage()
                    : DocumentRagProcessingService.GENERIC_ERROR_MESSAGE;
            for (DocumentRagCollection collection : collections) {
                handleFailed(document, collection, errorMessage);
            }
            return;
        }
        // A status that is neither processing, completed nor failed is only logged, and the
        // document keeps its current status.
        log.warn("Unknown RAG index status '{}' for document {} hash {}; leaving PROCESSING",
                indexStatus.status(),
                documentId,
                documentHash);
    }

    /**
     * Marks the document COMPLETED in one collection and notifies both recipients. The IndexFile
     * carries no error message.
     */
    private void handleIndexed(DocumentRag document, DocumentRagCollection collection) {
        NotificationRecipients recipients = NotificationRecipients.builder()
                .initiatorUserId(document.getUser().getId().toString())
                .collectionOwnerUserId(collection.getUser().getId().toString())
                .build();
        IndexFile indexFile = new IndexFile(
                document.getId(),
                document.getHash().trim(),
                document.getName(),
                null);
        // The status is written before the collection check, so that the check's query already
        // counts this document as finished.
        statusManager.updateStatus(recipients,
                collection,
                document,
                DocumentRagProcessingStatus.COMPLETED,
                null);
        notification.notifyDocumentCompleted(recipients, indexFile);
        completeCollectionIfDoneIndexing(collection, recipients);
    }

    /**
     * Same sequence as handleIndexed, but records FAILED and puts errorMessage on both the stored
     * status and the notification.
     */
    private void handleFailed(
            DocumentRag document,
            DocumentRagCollection collection,
            String errorMessage) {
        NotificationRecipients recipients = NotificationRecipients.builder()
                .initiatorUserId(document.getUser().getId().toString())
                .collectionOwnerUserId(collection.getUser().getId().toString())
                .build();
        IndexFile indexFile = new IndexFile(
                document.getId(),
                document.getHash().trim(),
                document.getName(),
                errorMessage);
        statusManager.updateStatus(
                recipients,
                collection,
                document,
                DocumentRagProcessingStatus.FAILED,
                errorMessage
        );
        notification.notifyDocumentFailed(recipients, indexFile);
        completeCollectionIfDoneIndexing(collection, recipients);
    }

    /**
     * Sends a collection notification only when the latest status of every document in the
     * collection is terminal (COMPLETED, FAILED or NOT_INDEXED). For example, [COMPLETED,
     * NOT_INDEXED] notifies completed, [COMPLETED, FAILED] notifies failed, and [COMPLETED,
     * PROCESSING] sends nothing.
     */
    private void completeCollectionIfDoneIndexing(
            DocumentRagCollection collection, NotificationRecipients recipients) {
        List<DocumentRagStatus> latestStatuses =
                statusService.getLatestStatusOfAllDocumentsFromCollection(collection);
        // A collection with no document statuses is never reported as done.
        if (latestStatuses.isEmpty()) {
            return;
        }
        boolean done = latestStatuses.stream()
                .allMatch(status ->
                status.getStatus() == DocumentRagProcessingStatus.COMPLETED
                || status.getStatus() == DocumentRagProcessingStatus.FAILED
                || status.getStatus() == DocumentRagProcessingStatus.NOT_INDEXED);
        if (!done) {
            return;
        }
        // A single FAILED document is enough to report the whole collection as failed.
        boolean anyFailed = latestStatuses.stream()
                .anyMatch(status -> status.getStatus() == DocumentRagProcessingStatus.FAILED);
        if (anyFailed) {
            notification.notifyCollectionFailed(recipients, collection.getName());
        } else {
            notification.notifyCollectionCompleted(recipients, collection.getName());
        }
    }

    public DocumentRagIndexStatusService(DocumentRagApiService apiService, DocumentRagStatusManager statusManager, DocumentRagNotificationService notification, DocumentRagCollectionService collectionService, DocumentRagStatusService statusService) {
        this.apiService = apiService;
        this.statusManager = statusManager;
        this.notification = notification;
        this.collectionService = collectionService;
        this.statusService = statusService;
    }
}
