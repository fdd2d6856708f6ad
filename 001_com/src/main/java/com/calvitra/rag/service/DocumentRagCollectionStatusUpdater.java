/*
 * Derives a collection's status from the latest processing status of each of its documents. When
 * the result differs from the current status, it stores the new status and notifies recipients on
 * COMPLETED or FAILED. Both entry methods require an already running transaction (MANDATORY) and
 * are synchronized on the service instance, so only one check runs at a time.
 * determineCollectionStatus reads document statuses through statusStore and changes nothing
 * itself.
 */
package com.calvitra.rag.service;

import com.calvitra.rag.domain.DocumentRag;
import com.calvitra.rag.domain.DocumentRagCollection;
import com.calvitra.rag.domain.DocumentRagCollectionStatus;
import com.calvitra.rag.domain.DocumentRagProcessingStatus;
import com.calvitra.rag.domain.DocumentRagStatus;
import com.calvitra.rag.notification.DocumentRagNotificationService;
import com.calvitra.rag.notification.NotificationRecipients;
import com.calvitra.rag.store.DocumentRagCollectionStore;
import com.calvitra.rag.store.DocumentRagStatusStore;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Automatically change the status of a DocumentRagCollection.
 */
@Service
public class DocumentRagCollectionStatusUpdater {

    private final DocumentRagCollectionStore collectionStore;
    private final DocumentRagStatusStore statusStore;
    private final DocumentRagNotificationService notification;

    /**
     * Automatically update the status of a DocumentRagCollection depending on the status of the containing DocumentRag
     */
    @Transactional(Transactional.TxType.MANDATORY)
    public synchronized void checkAndUpdateCollectionStatus(DocumentRagCollection collection) {
        // Passing no recipients means only the collection owner is notified.
        checkAndUpdateCollectionStatus(null, collection);
    }

    /**
     * Automatically update the status of a DocumentRagCollection depending on the status of the containing DocumentRag.
     * When a check and a possible status update is exectuted for a singe DocumentRagCollection, the other threads must wait (synchronized).
     */
    @Transactional(Transactional.TxType.MANDATORY)
    public synchronized void checkAndUpdateCollectionStatus(NotificationRecipients recipients, DocumentRagCollection collection) {
        if (collection == null) {
            return;
        }
        var newStatus = determineCollectionStatus(collection);
        // Nothing is written or sent when the derived status equals the current one, so calling
        // again does not repeat a notification.
        if (newStatus != collection.getStatus()) {
            collection.setStatus(newStatus);
            collectionStore.updateCollectionStatus(collection.getId(), newStatus.name());
            var ownerId = collection.getUser().getId().toString();
            if (recipients == null) {
                // The default recipient set holds only the owner's user id, as a string.
                recipients = NotificationRecipients.builder().collectionOwnerUserId(ownerId).build();
            }
            // Any other status change is stored without a notification.
            if (newStatus == DocumentRagCollectionStatus.COMPLETED) {
                notification.notifyCollectionCompleted(recipients, collection.getName());
            }
            if (newStatus == DocumentRagCollectionStatus.FAILED) {
                notification.notifyCollectionFailed(recipients, collection.getName());
            }
        }
    }

    /**
     * FAILED wins over COMPLETED. Documents at FAILED, FAILED give FAILED, while COMPLETED, FAILED
     * gives COMPLETED. If any document is still in another state, the current status is kept. An
     * empty document set makes allMatch true, so it yields FAILED.
     */
    public DocumentRagCollectionStatus determineCollectionStatus(DocumentRagCollection collection) {
        var allFailed = checkIfAllDocumentsAreFromStatus(collection, DocumentRagProcessingStatus.FAILED);
        if (allFailed) {
            return DocumentRagCollectionStatus.FAILED;
        }
        var allProcessingProcessed = allDocumentsWereProcessed(collection);
        if (allProcessingProcessed) {
            return DocumentRagCollectionStatus.COMPLETED;
        }
        return collection.getStatus();
    }

    private boolean checkIfAllDocumentsAreFromStatus(DocumentRagCollection collection, DocumentRagProcessingStatus status) {
        Map<Long, DocumentRagStatus> latestStatusOfAllDocuments = getLatestStatusOfAllDocuments(collection);
        return collection.getDocuments()
                .stream()
                .map(document -> latestStatusOfAllDocuments.get(document.getId()))
                .allMatch(currentStatus -> status.equals(currentStatus.getStatus()));
    }

    private boolean allDocumentsWereProcessed(DocumentRagCollection collection) {
        Map<Long, DocumentRagStatus> latestStatusOfAllDocuments = getLatestStatusOfAllDocuments(collection);
        // TODO Clean up and avoid repeated statusStore.findLatestStatusOfDocumentRagById() call from getLatestStatusOfAllDocuments(collection)
        return collection.getDocuments()
                .stream()
                .map(document -> latestStatusOfAllDocuments.get(document.getId()))
                .allMatch(currentStatus -> DocumentRagProcessingStatus.COMPLETED.equals(currentStatus.getStatus())
                        || DocumentRagProcessingStatus.FAILED.equals(currentStatus.getStatus()));
    }

    private synchronized Map<Long, DocumentRagStatus> getLatestStatusOfAllDocuments(DocumentRagCollection collection) {
        List<DocumentRag> documents = collection.getDocuments().stream().toList();
        // Throws IllegalStateException when any document has no status row. The map is keyed by
        // the document id read back from each status, which the callers then look up per document.
        return documents.stream().map(DocumentRag::getId)
                .map(id -> statusStore.findLatestStatusOfDocumentRagById(id).orElseThrow(() -> new IllegalStateException("No status found for document " + id)))
                .collect(Collectors.toMap(status -> status.getDocumentRag().getId(), Function.identity()));
    }

    public DocumentRagCollectionStatusUpdater(final DocumentRagCollectionStore collectionStore,
                                              final DocumentRagStatusStore statusStore,
                                              final DocumentRagNotificationService notification) {
        this.collectionStore = collectionStore;
        this.statusStore = statusStore;
        this.notification = notification;
    }
}
