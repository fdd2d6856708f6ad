/*
 * Drives a document through RAG indexing, from the arrival of its content to its hand-off to the
 * index status poller. Local uploads and SharePoint downloads both resolve the stored DocumentRag
 * inside its collection. They record a queued status, notify the uploader and the collection
 * owner, and enqueue processFile on the queue manager. processFile marks the document PROCESSING
 * and sends it to the RAG API from disk or from a stored stream. It records FAILED on any error,
 * and on success it leaves the final status to the poller. Status entries are keyed by a tracking
 * id built from user id, file name and source, so registration and later updates must use the same
 * three values.
 */
package com.calvitra.rag.service;

import com.calvitra.domain.User;
import com.calvitra.exceptions.DocumentRagApiConnectionException;
import com.calvitra.exceptions.OnFileUploadReadToAssembleException;
import com.calvitra.rag.domain.DocumentRag;
import com.calvitra.rag.domain.DocumentRagCollection;
import com.calvitra.rag.domain.DocumentRagProcessingParameters;
import com.calvitra.rag.domain.DocumentRagProcessingStatus;
import com.calvitra.rag.domain.DocumentRagStatus;
import com.calvitra.rag.metric.DocumentRagMetricsService;
import com.calvitra.rag.notification.DocumentRagNotificationService;
import com.calvitra.rag.notification.NotificationRecipients;
import com.calvitra.sharepoint.downloader.OnSharepointFileDownloaded;
import com.calvitra.sharepoint.downloader.SharepointFileDownloadedEvent;
import com.calvitra.uploader.domain.DocumentStatusResponseDTO;
import com.calvitra.uploader.domain.FileSourceEnum;
import com.calvitra.uploader.domain.FileUploadProcessType;
import com.calvitra.uploader.event.FileRetrieval;
import com.calvitra.uploader.event.OnFileUploadReadToAssemble;

import io.micrometer.core.instrument.Timer;

import jakarta.transaction.Transactional;

import java.io.File;
import java.io.FileInputStream;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class DocumentRagProcessingService
        implements OnFileUploadReadToAssemble, OnSharepointFileDownloaded {

    private static final Logger log = LoggerFactory.getLogger(DocumentRagProcessingService.class);

    private final DocumentRagCollectionService collectionService;
    private final DocumentRagStatusService statusService;
    private final DocumentRagStatusManager statusManager;
    private final DocumentRagMetricsService metricsService;
    /**
     * Used by runItIntoTransaction so that status writes made off the request path, such as on
     * queue workers or in catch blocks, execute inside a template-managed transaction.
     */
    private final TransactionTemplate transactionTemplate;
    /**
     * Holds the queued processFile tasks, so indexing runs after the event handler has returned.
     */
    private final DocumentRagQueueManager queueManager;
    private final DocumentRagNotificationService notification;
    private final DocumentRagApiService apiService;
    private final DocumentStreamManager documentStreamManager;

    /**
     * Also used by DocumentRagIndexStatusService as the fallback when the RAG API reports a
     * failure without a message.
     */
    protected static final String GENERIC_ERROR_MESSAGE = "Cannot index this file please contact support";
    /**
     * Used only when the upload handler itself fails, for example when there is no file or the
     * content cannot be stored.
     */
    protected static final String UPLOAD_ERROR_MESSAGE = "The document content was not retrieved. Please upload the document again.";

    @Override
    @Transactional
    public void onFileUploadReadToAssemble(FileRetrieval event) {
        // Only uploads of the RAG process type are handled. Every other upload event is ignored by
        // this listener.
        if(event.getProcessType().equals(FileUploadProcessType.RAG)) {
            String documentFileName = event.getDocumentFileName();
            // Strips a trailing ".tmp" at its last dot, so "report.pdf.tmp" becomes "report.pdf",
            // the name the document is stored under in the collection.
            String filename = documentFileName.endsWith(".tmp")
                    ? documentFileName.substring(0, documentFileName.lastIndexOf('.'))
                    : documentFileName;
            User user = event.getUser();

            Optional<DocumentRagCollection> collectionOptional =
                    collectionService.getCollectionByUserAndId(user, event.getDocumentCollectionId());

            // An event whose collection is not found for this user is dropped without any status
            // change or notification.
            if (collectionOptional.isPresent()) {
               DocumentRagCollection collection = collectionOptional.get();
               DocumentRag document = collection.getDocumentByFileNameAndSource(filename, FileSourceEnum.LOCAL);
               try {
                   // Only documents whose latest status is UPLOADING or REPLACING are processed.
                   // Any other status means the document was already handled, and the user gets an
                   // already-processed notice.
                   if (documentNeedsToBeProcessed(document)) {
                       File file = event.getFile();
                       // A missing file is turned into an exception so that it falls into the
                       // catch below, which marks the document FAILED with UPLOAD_ERROR_MESSAGE.
                       if (file == null) {
                           throw new NullPointerException("EMPTY_DOCUMENT_FILE");
                       }
                       // When the RAG service already holds an index for this hash, the queue
                       // status and indexing call are skipped, and the document goes straight to
                       // COMPLETED below.
                       boolean documentIsIndexed = apiService.hasFileBeenIndexed(document.getHash());
                       if (!documentIsIndexed) {
                           statusService.createQueueStatusForDocument(document);
                           NotificationRecipients recipients = buildNotificationRecipients(user, collection);
                           notification.notifyDocumentQueued(
                                   recipients,
                                   new IndexFile(
                                           document.getId(),
                                           document.getHash().trim(),
                                           filename,
                                           null)
                           );
                       }
                       // The file content is always stored against the document id, on both paths.
                       // try-with-resources closes the stream even when storing fails.
                       try (FileInputStream assembledFileInputStream = new FileInputStream(file)) {
                           collectionService.updateFileContentWithStream(
                                   document.getId(),
                                   assembledFileInputStream,
                                   file.length());

                           if (!documentIsIndexed) {
                                DocumentRagProcessingParameters parameters = DocumentRagProcessingParameters.builder()
                                    .collection(collection)
                                    .fileName(document.getName())
                                    .fileSource(FileSourceEnum.LOCAL)
                                    .fileSize(file.length())
                                    .documentStored(document)
                                    .userId(user.getId())
                                    .userEmail(user.getUserEmail())
                                    .documentFileOnDisk(file)
                                    .build();
                                // Only enqueues the work. The document then stays in its queued
                                // status until a worker runs processFile.
                                processAndSendFile(parameters);
                           } else {
                                NotificationRecipients recipients = buildNotificationRecipients(user, collection);
                                runItIntoTransaction(() ->
                                        statusManager.updateStatus(
                                                recipients,
                                                collection,
                                                document,
                                                DocumentRagProcessingStatus.COMPLETED,
                                                null));
                                notification.notifyDocumentCompleted(
                                        recipients,
                                        new IndexFile(
                                                document.getId(),
                                                document.getHash(),
                                                document.getName(),
                                                null));
                           }
                       }
                   } else {
                       NotificationRecipients recipients = buildNotificationRecipients(user, collection);
                       notification.notifyDocumentAlreadyProcessed(recipients, filename);
                   }
               } catch (Exception e) {
                   log.error("Error assembling file: {}", event.getDocumentFileName(), e);
                   NotificationRecipients recipients = buildNotificationRecipients(user, collection);
                   runItIntoTransaction(() ->
                           statusManager.updateStatus(
                                   recipients,
                                   collection,
                                   document,
                                   DocumentRagProcessingStatus.FAILED,
                                   UPLOAD_ERROR_MESSAGE));
                   notification.notifyDocumentFailed(
                           recipients,
                           new IndexFile(
                                   document.getId(),
                                   document.getHash(),
                                   document.getName(),
                                   UPLOAD_ERROR_MESSAGE));
               }
            }
        }
    }

    /**
     * Registers an in-memory processing entry for every document in the collection under its
     * tracking id. Later updateStatus calls by tracking id depend on this entry. No file is
     * attached, so a later processFile for these parameters reads content through the document
     * stream.
     */
    public void trackDocumentCollectionStatus(User user, DocumentRagCollection collection, boolean isReindexing) {
        collection.getDocuments().forEach(document -> {
            String trackingId = generateTrackingId(document.getName(), document.getFileSourceEnum(), user.getId());
            DocumentRagProcessingParameters.DocumentRagProcessingParametersBuilder paramsBuilder =
                    DocumentRagProcessingParameters.builder()
                    .collection(collection)
                    .fileName(document.getName())
                    .fileSource(document.getFileSourceEnum())
                    .documentStored(document)
                    .userId(user.getId())
                    .userEmail(user.getUserEmail())
                    .isReindexing(isReindexing);
            DocumentRagProcessingParameters parameters = paramsBuilder.build();
            statusManager.initializeProcessingInfo(trackingId, parameters);
        });
    }

    /**
     * Unlike the local upload path, no status check is made first, and the document is always
     * queued and sent for indexing.
     */
    @Override
    @Transactional
    public void onFileDownloadedSharepoint(SharepointFileDownloadedEvent event) {
        User user = event.getUser();
        DocumentRag documentRag = event.getDocument();
        Optional<DocumentRagCollection> collectionOptional =
                collectionService.getCollectionByUserAndId(user, event.getDocumentCollectionId());
        // The try body can only throw once the collection is present, so orElseThrow in the catch
        // always finds it.
        try {
            if (collectionOptional.isPresent()) {
                DocumentRagCollection collection = collectionOptional.get();
                DocumentRag document = collection.getDocumentByFileNameAndSource(
                        documentRag.getName(),
                        FileSourceEnum.SHAREPOINT);
                statusService.createQueueStatusForDocument(document);
                NotificationRecipients recipients = buildNotificationRecipients(user, collection);
                notification.notifyDocumentQueued(
                        recipients,
                        new IndexFile(
                                document.getId(),
                                document.getHash().trim(),
                                documentRag.getName(),
                                null)
                );
                DocumentRagProcessingParameters parameters =
                        DocumentRagProcessingParameters.builder()
                                .collection(collection)
                                .fileName(document.getName())
                                .fileSource(FileSourceEnum.SHAREPOINT)
                                .fileSize(event.getFile().length())
                                .documentStored(document)
                                .userId(user.getId())
                                .userEmail(user.getUserEmail())
                                .documentFileOnDisk(event.getFile())
                                .build();
                processAndSendFile(parameters);
            }

        } catch (Exception e) {
            String errorMessage = "Error processing sharepoint file: %s".formatted(documentRag.getName());
            log.error(errorMessage, e);
            DocumentRagCollection collection = collectionOptional.orElseThrow();
            NotificationRecipients recipients = buildNotificationRecipients(user, collection);
            runItIntoTransaction(() ->
                    statusManager.updateStatus(
                            recipients,
                            collection,
                            documentRag,
                            DocumentRagProcessingStatus.FAILED,
                            errorMessage));
            notification.notifyDocumentFailed(
                    recipients,
                    new IndexFile(
                            documentRag.getId(),
                            documentRag.getHash().trim(),
                            documentRag.getName(),
                            errorMessage));
            throw new OnFileUploadReadToAssembleException(e);
        }
    }

    /**
     * Reads the latest stored status. Only UPLOADING or REPLACING returns true.
     */
    public boolean documentNeedsToBeProcessed(DocumentRag document) {
        DocumentRagStatus status = statusService.getLatestDocumentStatus(document);
        return isStatusUploadingOrReplacing(status);
    }

    private boolean isStatusUploadingOrReplacing(DocumentRagStatus status) {
        return status.getStatus().equals(DocumentRagProcessingStatus.UPLOADING)
                || status.getStatus().equals(DocumentRagProcessingStatus.REPLACING);
    }

    /**
     * Derives the tracking id on the calling thread and captures it, together with the parameters,
     * in the queued task.
     */
    public void processAndSendFile(DocumentRagProcessingParameters parameters) {
        DocumentRag document = parameters.getDocumentStored();
        Long userId = parameters.getUserId();
        String trackingId = generateTrackingId(document.getName(), parameters.getFileSource(), userId);
        queueManager.enqueueFile(() -> processFile(trackingId, parameters));
    }

    /**
     * Concatenates user id, file name and source name. For example, user 42, "report.pdf" and
     * LOCAL give "42_report.pdf_LOCAL". The same user, name and source always give the same id.
     */
    public String generateTrackingId(String fileName, FileSourceEnum fileSource, Long userId) {
        return userId + "_" + fileName + "_" +  fileSource.name();
    }

    /**
     * Runs on the queue. It marks the document PROCESSING, then sends the file to the RAG API and
     * records FAILED if the call reports failure or throws.
     */
    protected void processFile(String trackingId, DocumentRagProcessingParameters parameters) {
        // Started before any work, so the recorded duration covers the status update as well as
        // the API call.
        Timer.Sample sample = Timer.start(); // METRICS: Start timing
        try {
            changeStatusToProcessing(trackingId, parameters);
            boolean success = false;
            // Parameters carrying a file on disk (uploads and SharePoint downloads) send that
            // file. Others send the content previously stored for the document id.
            if(parameters.getDocumentFileOnDisk() != null) {
                success = apiService.indexFileFromDisk(
                        parameters.getDocumentStored().getHash(),
                        parameters.getUserEmail(),
                        parameters.getUserId(),
                        parameters.getFileName(),
                        parameters.getFileSource(),
                        parameters.getDocumentFileOnDisk()
                );
            } else {
                success = apiService.indexFileStream(
                        parameters.getDocumentStored().getHash(),
                        parameters.getUserEmail(),
                        parameters.getUserId(),
                        parameters.getFileName(),
                        parameters.getFileSource(),
                        documentStreamManager.getDocumentStream(parameters.getDocumentStored().getId())
                );
            }
            // On success the status stays PROCESSING until the index status poller finalizes it
            if (!success) {
                changeStatusToFailed(trackingId, parameters);
            }
        } catch (DocumentRagApiConnectionException e) {
            handleProcessingError(trackingId, parameters, e, e.getMessage());
        } catch (Exception e) {
            handleProcessingError(trackingId, parameters, e, GENERIC_ERROR_MESSAGE);
        } finally {
            // Stopped in finally, so durations are recorded for failed and successful runs alike.
            sample.stop(metricsService.getProcessingTimer()); // METRICS: Record duration
        }
    }

    /**
     * Runs the callback through TransactionTemplate and returns null, because only the side
     * effects matter.
     */
    private void runItIntoTransaction(Runnable process) {
        transactionTemplate.execute(status -> {
            process.run();
            return null;
        });
    }

    protected void changeStatusToProcessing(String trackingId,
                                            DocumentRagProcessingParameters parameters) {
        runItIntoTransaction(() -> {
            // Exceptions are logged and swallowed here, so a failed status update or notification
            // does not stop processFile from calling the RAG API.
            try {
                updateStatus(trackingId, DocumentRagProcessingStatus.PROCESSING);
                NotificationRecipients recipients = buildNotificationRecipientsFromParameters(parameters);
                notification.notifyDocumentProcessing(
                        recipients,
                        new IndexFile(
                                parameters.getDocumentStored().getId(),
                                parameters.getDocumentStored().getHash().trim(),
                                parameters.getFileName(),
                                null)
                );
                metricsService.recordFileSize(parameters.getFileSize()); // METRICS: Record file size
            } catch (Exception ex) {
                log.error("Error on updating the document rag status to processing ", ex);
            }
        });
    }

    protected void changeStatusToFailed(String trackingId,
                                        DocumentRagProcessingParameters parameters) {
        // Used when the RAG API call returns false rather than throwing. It always records the
        // generic message and does not increment the failed-files counter.
        runItIntoTransaction(() -> {
            try {
                NotificationRecipients recipients = buildNotificationRecipientsFromParameters(parameters);
                notification.notifyDocumentFailed(
                        recipients,
                        new IndexFile(
                                parameters.getDocumentStored().getId(),
                                parameters.getDocumentStored().getHash().trim(),
                                parameters.getFileName(),
                                GENERIC_ERROR_MESSAGE)
                );
                updateStatus(trackingId, DocumentRagProcessingStatus.FAILED, GENERIC_ERROR_MESSAGE);
            } catch (Exception ex) {
                log.error("Error on updating the document rag status to failed ", ex);
            }
        });
    }

    /**
     * Unlike changeStatusToFailed, nothing is caught here. An exception from the notification or
     * status update propagates out of processFile after the timer is stopped.
     */
    protected void handleProcessingError(String trackingId,
                                         DocumentRagProcessingParameters parameters,
                                         Exception e,
                                         String statusMessage) {
        runItIntoTransaction(() -> {
            log.error("Error processing file: {} source: {}",
                    parameters.getFileName(),
                    parameters.getFileSource(),
                    e);
            NotificationRecipients recipients = buildNotificationRecipientsFromParameters(parameters);
            notification.notifyDocumentFailed(
                    recipients,
                    new IndexFile(
                            parameters.getDocumentStored().getId(),
                            parameters.getDocumentStored().getHash().trim(),
                            parameters.getFileName(),
                            statusMessage)
            );
            updateStatus(trackingId, DocumentRagProcessingStatus.FAILED, statusMessage);
            // Only this path counts a failure and records the exception in metrics.
            metricsService.incrementFailedFiles(); // METRICS: Track failures
            metricsService.recordError(e); // Delegate to metrics service
        });
    }

    /**
     * Updates the in-memory entry registered under trackingId by initializeProcessingInfo, with no
     * error message.
     */
    protected void updateStatus(String trackingId, DocumentRagProcessingStatus status) {
        updateStatus(trackingId, status, null);
    }

    private void updateStatus(String trackingId, DocumentRagProcessingStatus status, String errorMessage) {
        statusManager.updateStatus(trackingId, status, errorMessage);
    }

    /**
     * Filters the user's in-memory processing entries down to this collection by comparing
     * collection ids. The reindexing flag is read from the first matching entry.
     */
    public DocumentStatusResponseDTO getUserProcessingStatusForTheCollection(
            User user,
            DocumentRagCollection collection) {
        DocumentStatusResponseDTO result = new DocumentStatusResponseDTO();
        result.setFiles(statusManager.getUserProcessingStatus(user).stream()
                .filter(process -> process.getCollection().getId().equals(collection.getId()))
                .toList());
        result.setCollectionName(collection.getName());
        result.setId(collection.getId());
        result.setReindexing(!result.getFiles().isEmpty() && result.getFiles().get(0).isReindexing());
        return result;
    }

    /**
     * Both ids are rendered as strings. The initiator is the acting user and the owner comes from
     * the collection, and the two may be the same user.
     */
    private NotificationRecipients buildNotificationRecipients(
            User initiator,
            DocumentRagCollection collection) {
        String initiatorId = initiator.getId().toString();
        String collectionOwnerId = collection.getUser().getId().toString();
        return NotificationRecipients.builder()
                .initiatorUserId(initiatorId)
                .collectionOwnerUserId(collectionOwnerId)
                .build();
    }

    /**
     * Same recipients as buildNotificationRecipients, but taken from the parameters, so queue
     * workers need no User entity.
     */
    private NotificationRecipients buildNotificationRecipientsFromParameters(
            DocumentRagProcessingParameters parameters) {
        String initiatorId = parameters.getUserId().toString();
        String collectionOwnerId = parameters.getCollection().getUser().getId().toString();
        return NotificationRecipients.builder()
                .initiatorUserId(initiatorId)
                .collectionOwnerUserId(collectionOwnerId)
                .build();
    }

    public DocumentRagProcessingService(DocumentRagCollectionService collectionService, DocumentRagStatusService statusService, DocumentRagStatusManager statusManager, DocumentRagMetricsService metricsService, TransactionTemplate transactionTemplate, DocumentRagQueueManager queueManager, DocumentRagNotificationService notification, DocumentRagApiService apiService, DocumentStreamManager documentStreamManager) {
        this.collectionService = collectionService;
        this.statusService = statusService;
        this.statusManager = statusManager;
        this.metricsService = metricsService;
        this.transactionTemplate = transactionTemplate;
        this.queueManager = queueManager;
        this.notification = notification;
        this.apiService = apiService;
        this.documentStreamManager = documentStreamManager;
    }
}
