/*
 * Decides which documents of a collection need reindexing and sends them through the upload
 * listeners again. The get...ToBeReIndexed methods filter a collection by file source with a
 * predicate for that source, and every document they select gets a replacing status before it is
 * returned. reindexLocalFile then builds a FileReindexEvent for each document, backed by a content
 * stream, and hands it to each ready-to-assemble listener registered with FileUploaderService. If
 * opening the stream fails, it loads the bytes into the document and lets FileUploaderService
 * trigger the listeners instead.
 */
package com.calvitra.uploader.service;

import com.calvitra.domain.User;
import com.calvitra.notification.sse.service.ServerSentEventsService;
import com.calvitra.rag.domain.DocumentRag;
import com.calvitra.rag.domain.DocumentRagCollection;
import com.calvitra.rag.domain.DocumentRagProcessingStatus;
import com.calvitra.rag.service.DocumentRagApiService;
import com.calvitra.rag.service.DocumentRagStatusService;
import com.calvitra.rag.service.DocumentStreamManager;
import com.calvitra.rag.store.DocumentRagStore;
import com.calvitra.sharepoint.downloader.SharepointDownloaderService;
import com.calvitra.uploader.domain.FileSourceEnum;
import com.calvitra.uploader.domain.FileUploadProcessType;
import com.calvitra.uploader.domain.ReindexFileParameters;
import com.calvitra.uploader.event.FileReindexEvent;

import jakarta.transaction.Transactional;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class FileReindexService {
    private static final Logger log = LoggerFactory.getLogger(FileReindexService.class);

    private final ServerSentEventsService sseService;
    private final FileUploaderService fileUploaderService;
    private final DocumentRagApiService apiService;
    private final DocumentRagStore documentRagStore;
    private final DocumentRagStatusService statusService;
    private final SharepointDownloaderService sharepointDownloaderService;
    private final DocumentStreamManager documentStreamManager;

    /**
     * Read from the same upload.directory key that FileUploadProperties binds, and passed to each
     * event as the folder to write into.
     */
    @Value("${upload.directory}")
    public String uploadDirectory;

    @Transactional
    public Optional<List<DocumentRag>> getLocalFilesToBeReIndexed(DocumentRagCollection documentRagCollection) {
        // A local document is selected without asking the API when its latest status is FAILED;
        // otherwise it is selected when the API reports its hash as not indexed.
        return getFilesToBeReIndexed(documentRagCollection, FileSourceEnum.LOCAL, documentRag -> {
            //if it failed, assume it needs to be reindexed
            if (Objects.equals(DocumentRagProcessingStatus.FAILED, statusService.getLatestDocumentStatus(documentRag).getStatus())) {
                return true;
            }
            //ask the API whether the file has been indexed
            boolean hasFileBeenIndexed = apiService.hasFileBeenIndexed(documentRag.getHash());
            //if it hasn't been indexed, we need to process it
            return !hasFileBeenIndexed;
        });
    }

    @Transactional
    public Optional<List<DocumentRag>> getSharepointFilesToBeReIndexed(DocumentRagCollection documentRagCollection, Predicate<DocumentRag> hashChecker) {
        // Unlike the local rule, an indexed document is still selected when hashChecker says its
        // content changed; a failed or unindexed document is selected without calling hashChecker.
        return getFilesToBeReIndexed(documentRagCollection, FileSourceEnum.SHAREPOINT, documentRag -> {
            if (Objects.equals(DocumentRagProcessingStatus.FAILED, statusService.getLatestDocumentStatus(documentRag).getStatus())) {
                return true;
            }
            boolean hasFileBeenIndexed = apiService.hasFileBeenIndexed(documentRag.getHash());

            if (hasFileBeenIndexed) {
                return hashChecker.test(documentRag);
            }
            return true;
        });
    }

    public boolean hasSharepointFileHashChanged(DocumentRag documentRag) {
        try {
            final String upToDateHash = sharepointDownloaderService.getSharepointHash(documentRag);
            // The stored hash is trimmed before comparing, so a stored " abc " matches a fresh
            // "abc" and nothing changes; the fresh hash is not trimmed. On a mismatch the entity's
            // hash is replaced, so the selected document carries the new value.
            if (documentRag.getHash().trim().equals(upToDateHash)) {
                return false;
            }
            // update hash with the latest from sharepoint
            documentRag.setHash(upToDateHash);
            return true;
        } catch (Exception exception) {
            // Any failure, including a null stored hash that makes trim throw, counts as a change,
            // so the document is reindexed rather than skipped.
            return true;
        }
    }

    @Transactional
    public Optional<List<DocumentRag>> getFilesToBeReIndexed(DocumentRagCollection documentRagCollection,
                                                             FileSourceEnum fileSource,
                                                             Predicate<DocumentRag> documentReIndexCriteria) {
        final var result = new ArrayList<DocumentRag>();

        // Walks every document in the collection; documents from other sources are skipped and get
        // no status.
        documentRagCollection.getDocuments().forEach(documentRag -> {
            // only documents from the requested file source are considered
            boolean documentRagSourceMatches = fileSource.equals(documentRag.getFileSourceEnum());

            // The replacing status is created during selection, so calling this method has effects
            // even if the caller never reindexes the result.
            if (documentRagSourceMatches) {
                //checks if criteria applies to this document, this is where specific data source can implement their own reindexing logic
                if (documentReIndexCriteria.test(documentRag)) {
                    // mark the document as being replaced
                    statusService.createReplacingStatusForDocument(documentRag);
                    result.add(documentRag);
                }
            }

        });

        // An empty Optional means no document was selected; a present Optional always holds a
        // non-empty list.
        return result.isEmpty() ? Optional.empty() : Optional.of(result);
    }

    public void reindexLocalFile(User user, Long documentCollectionId, List<DocumentRag> documents) {
        // Each document is handled separately: an IOException for one is logged and recovered
        // from, but any other exception stops the loop for the documents that remain.
        documents.forEach(document -> {
            try {
                // Get file content as a stream
                InputStream fileContentStream = documentStreamManager.getDocumentStream(document.getId());

                // Of these parameters, only user, process type and upload directory reach the
                // event below, and every event is tagged as a RAG upload.
                final var parameters = ReindexFileParameters.builder()
                        .fileName(document.getName())
                        .uploadDirectory(uploadDirectory)
                        .user(user)
                        .notification(sseService)
                        .fileUploadProcessType(FileUploadProcessType.RAG)
                        .build();

                // Use the document entity object in memory to create the event
                var event = new FileReindexEvent(
                        documentCollectionId,
                        document,
                        parameters.getUser(),
                        parameters.getFileUploadProcessType(),
                        parameters.getUploadDirectory(),
                        fileContentStream
                );

                // now trigger the process of running the listeners
                fileUploaderService.getReadToAssembleListeners()
                        .forEach(listener -> listener.onFileUploadReadToAssemble(event));
            } catch (IOException e) {
                log.error("Error streaming file content for document ID {}: {}", document.getId(), e.getMessage(), e);

                // Fall back to loading the file content into memory if streaming fails
                byte[] fileContent = documentRagStore.getFileContentById(document.getId());
                // Setting the bytes on the document makes them available to any FileReindexEvent
                // built from it, which uses this content before any stream.
                document.setFileContent(fileContent);

                final var parameters = ReindexFileParameters.builder()
                        .fileName(document.getName())
                        .uploadDirectory(uploadDirectory)
                        .user(user)
                        .notification(sseService)
                        .fileUploadProcessType(FileUploadProcessType.RAG)
                        .build();

                // Hands event creation and listener dispatch to FileUploaderService, with the same
                // parameters as the stream path.
                fileUploaderService.triggerReindexListeners(documentCollectionId, document, parameters);
            }
        });
    }

    /**
     * Constructor with dependencies
     */
    public FileReindexService(ServerSentEventsService sseService, FileUploaderService fileUploaderService, DocumentRagApiService apiService, DocumentRagStore documentRagStore, DocumentRagStatusService statusService, SharepointDownloaderService sharepointDownloaderService, DocumentStreamManager documentStreamManager) {
        this.sseService = sseService;
        this.fileUploaderService = fileUploaderService;
        this.apiService = apiService;
        this.documentRagStore = documentRagStore;
        this.statusService = statusService;
        this.sharepointDownloaderService = sharepointDownloaderService;
        this.documentStreamManager = documentStreamManager;
    }
}
