/*
 * Saves DocumentRagStatus objects through the store and reads back the latest status per document,
 * per collection or among processing statuses. Each create*StatusForDocument method fixes one
 * status and needs a transaction already open; they set only the document and status, plus the
 * error text for FAILED, whereas DocumentRagStatusManager also sets collection and timestamp
 * before calling saveDocumentRagStatus. checkStatusOfDocument asks DocumentRagApiService whether a
 * file's hash has already been indexed and wraps the answer in a checker result.
 */
package com.calvitra.rag.service;

import com.calvitra.rag.domain.DocumentRag;
import com.calvitra.rag.domain.DocumentRagCheckerResult;
import com.calvitra.rag.domain.DocumentRagCollection;
import com.calvitra.rag.domain.DocumentRagProcessingStatus;
import com.calvitra.rag.domain.DocumentRagStatus;
import com.calvitra.rag.store.DocumentRagStatusStore;
import com.calvitra.uploader.domain.FileDTO;

import jakarta.transaction.Transactional;
import jakarta.transaction.Transactional.TxType;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class DocumentRagStatusService {

    private final DocumentRagStatusStore documentRagStatusStore;

    private final DocumentRagApiService documentRagApiService;

    /**
     * Needs no transaction and returns the store's saved instance; DocumentRagStatusManager reads
     * the collection back from that return value.
     */
    public DocumentRagStatus saveDocumentRagStatus(DocumentRagStatus documentRagStatus){
        return documentRagStatusStore.save(documentRagStatus);
    }

    /**
     * TxType.MANDATORY makes this and the other create methods fail when no transaction is active.
     */
    @Transactional(value = TxType.MANDATORY)
    public void createQueueStatusForDocument(final DocumentRag document){
        createStatusForDocument(document, DocumentRagProcessingStatus.QUEUED);
    }

    @Transactional(value = TxType.MANDATORY)
    public void createUploadingStatusForDocument(final DocumentRag document){
        createStatusForDocument(document, DocumentRagProcessingStatus.UPLOADING);
    }

    @Transactional(value = TxType.MANDATORY)
    public void createDownloadingStatusForDocument(final DocumentRag document){
        createStatusForDocument(document, DocumentRagProcessingStatus.DOWNLOADING);
    }

    @Transactional(value = TxType.MANDATORY)
    public void createReplacingStatusForDocument(final DocumentRag document){
        createStatusForDocument(document, DocumentRagProcessingStatus.REPLACING);
    }

    @Transactional(value = TxType.MANDATORY)
    public void createCompletedStatusForDocument(final DocumentRag document){
        createStatusForDocument(document, DocumentRagProcessingStatus.COMPLETED);
    }

    @Transactional(value = TxType.MANDATORY)
    public void createNotIndexedStatusForDocument(final DocumentRag document){
        createStatusForDocument(document, DocumentRagProcessingStatus.NOT_INDEXED);
    }

    /**
     * The only create method whose status carries an error description.
     */
    @Transactional(value = TxType.MANDATORY)
    public void createFailedStatusForDocument(final DocumentRag document, final String errorDescription){
        createFailedStatusAndErrorForDocument(document, errorDescription);
    }

    /**
     * Builds a new status object on every call instead of loading and changing an existing one.
     */
    private void createStatusForDocument(final DocumentRag document, DocumentRagProcessingStatus status){
        DocumentRagStatus documentRagStatus = DocumentRagStatus.builder()
                .documentRag(document)
                .status(status)
                .build();
        documentRagStatusStore.save(documentRagStatus);
    }

    private void createFailedStatusAndErrorForDocument(final DocumentRag document, final String errorDescription){
        DocumentRagStatus documentRagStatus = DocumentRagStatus.builder()
                .documentRag(document)
                .status(DocumentRagProcessingStatus.FAILED)
                .errorDescription(errorDescription)
                .build();
        documentRagStatusStore.save(documentRagStatus);
    }

    public DocumentRagStatus getLatestDocumentStatus(DocumentRag document) {
        // A document with no status at all causes an IllegalStateException naming its id, never a
        // null return.
        return documentRagStatusStore.findLatestStatusOfDocumentRagById(document.getId())
                .orElseThrow(() -> new IllegalStateException("No status found for document " + document.getId()));
    }

    public List<DocumentRagStatus> getLatestStatusOfAllDocumentsFromCollection(DocumentRagCollection collection){
        return documentRagStatusStore.findLatestStatusOfDocumentsInCollection(collection.getId());
    }

    public DocumentRagCheckerResult checkStatusOfDocument(FileDTO document){
        // The check goes by content hash, so a renamed file with unchanged content still counts as
        // indexed.
        boolean isIndexed = documentRagApiService.hasFileBeenIndexed(document.getHash());
        // Only hasToBeIndexed depends on the lookup; fileNameFromDatabase, message and status are
        // always empty and hasDifferentContent is always false.
        return DocumentRagCheckerResult.builder()
                .fileName(document.getFileName())
                .source(document.getSource())
                .fileNameFromDatabase("")
                .hash(document.getHash())
                .hasDifferentContent(false)
                .hasToBeIndexed(!isIndexed)
                .message("")
                .status("")
                .build();
    }

    /**
     * Gets the latest processing statuses of documents
     * @return List of latest document processing statuses
     */
    public List<DocumentRagStatus> getLatestProcessingStatuses() {
        return documentRagStatusStore.findLatestProcessingStatuses();
    }

    /**
     * method to save status for poller failed messages
     */
    public void updateStatusFromPoller(final DocumentRag document,
                                     final DocumentRagProcessingStatus status,
                                     final String errorDescription) {
        // Unlike createFailedStatusForDocument, any status is accepted, the error description is
        // stored whatever the status is, and no transaction is required.
        DocumentRagStatus failedStatus = DocumentRagStatus.builder()
                .documentRag(document)
                .status(status)
                .errorDescription(errorDescription)
                .build();

        documentRagStatusStore.save(failedStatus);
    }

    /**
     * An empty Optional means the store found no status for that id.
     */
    public Optional<DocumentRagStatus> getStatusForPoller(Long statusId) {
        return documentRagStatusStore.findLatestByIdForPoller(statusId);
    }

    public DocumentRagStatusService(final DocumentRagStatusStore documentRagStatusStore,
                                    final DocumentRagApiService documentRagApiService) {
        this.documentRagStatusStore = documentRagStatusStore;
        this.documentRagApiService = documentRagApiService;
    }
}
