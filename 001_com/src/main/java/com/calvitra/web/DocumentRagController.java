/*
 * Exposes the REST endpoints under /rag/document that let the signed-in user check, create,
 * reindex, rename, delete, share and download document collections, upload file chunks and follow
 * progress. Most handlers resolve the user from the injected SessionDetails;
 * validateCollectionName and batchShare take it from the security principal instead. Creation and
 * reindexing follow the same path: the collection service persists the collection and its document
 * statuses, and this controller picks the local files still to be uploaded and the SharePoint
 * files still to be downloaded. It then registers tracking with the processing service and hands
 * the work to the uploader, reindexer and SharePoint downloader. Progress can then be read through
 * /status or the server-sent event stream at /progress, keyed by the user's ID string.
 */
package com.calvitra.web;

import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.domain.SessionDetails;
import com.calvitra.domain.User;
import com.calvitra.domain.dto.DocumentRagCollectionDto;
import com.calvitra.domain.dto.SimpleDocumentRagDTO;
import com.calvitra.exceptions.DocumentRagCollectionShareException;
import com.calvitra.llm.SharepointSettings;
import com.calvitra.notification.sse.service.ServerSentEventsService;
import com.calvitra.rag.domain.DocumentRag;
import com.calvitra.rag.domain.DocumentRagCheckRequest;
import com.calvitra.rag.domain.DocumentRagCheckerResult;
import com.calvitra.rag.domain.DocumentRagCollection;
import com.calvitra.rag.domain.DocumentRagCollectionStatus;
import com.calvitra.rag.domain.DocumentRagDownloadRequest;
import com.calvitra.rag.domain.DocumentRagProcessingStatus;
import com.calvitra.rag.domain.DocumentRagStatus;
import com.calvitra.rag.dto.BatchShareRequestDTO;
import com.calvitra.rag.dto.BatchShareResponseDTO;
import com.calvitra.rag.dto.DocumentRagCollectionShareDTO;
import com.calvitra.rag.dto.ShareErrorDTO;
import com.calvitra.rag.notification.DocumentRagNotificationService;
import com.calvitra.rag.service.DocumentRagCollectionService;
import com.calvitra.rag.service.DocumentRagCollectionSharingService;
import com.calvitra.rag.service.DocumentRagProcessingService;
import com.calvitra.rag.service.DocumentRagStatusService;
import com.calvitra.rag.service.IndexFile;
import com.calvitra.rag.store.DocumentRagStore;
import com.calvitra.service.DocRepoService;
import com.calvitra.sharepoint.downloader.SharepointDownloaderService;
import com.calvitra.uploader.domain.DocumentCollectionDTO;
import com.calvitra.uploader.domain.DocumentCollectionResponseDTO;
import com.calvitra.uploader.domain.DocumentStatusResponseDTO;
import com.calvitra.uploader.domain.FileDTO;
import com.calvitra.uploader.domain.FileSourceEnum;
import com.calvitra.uploader.domain.FileUploadDTO;
import com.calvitra.uploader.domain.FileUploadProcessType;
import com.calvitra.uploader.domain.SaveChunkParameters;
import com.calvitra.uploader.service.FileReindexService;
import com.calvitra.uploader.service.FileUploaderService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * This controller is responsible for handling the document ragging process.
 * It handles the following endpoints:
 * - /rag/document/collections - to get all collections for a user
 * - /rag/document/initialize - to initialize a new collection
 * - /rag/document/initialize/reindex - Initializes the reindexing process for a given collection.
 * - /rag/document/upload/chunk - to upload a chunk of a file
 * - /rag/document/status - to get the status of the user's processing
 * - /rag/document/download - to download a document
 *
 */
@RestController
@RequestMapping("/rag/document")
public class DocumentRagController {

    private static final Logger log = LoggerFactory.getLogger(DocumentRagController.class);

    /**
     * Service responsible for managing the status of document rags.
     */
    private final DocumentRagStatusService statusService;

    /**
     * Service responsible for managing the collections of document rags.
     */
    private final DocumentRagCollectionService collectionService;

    /**
     * The session details for the current user.
     */
    private final SessionDetails sessionDetails;

    /**
     * Service responsible for uploading files.
     */
    private final FileUploaderService fileUploaderService;

    /**
     * The SharepointDownloaderService responsible for downloading files from Sharepoint.
     */
    private final SharepointDownloaderService sharepointDownloaderService;

    /**
     * The service responsible for tracking document processing.
     */
    private final DocumentRagProcessingService documentProcessingService;

    /**
     * The service responsible for handling server-sent events.
     */
    private final ServerSentEventsService sseService;

    /**
     * Service responsible for handling the reindexing of documents.
     */
    private final FileReindexService reindexService;

    /**
     * The service responsible for sending notifications to the frontend for Documents.
     */
    private final DocumentRagNotificationService documentRagNotificationService;

    /**
     * The DocumentRagStore instance used to read stored document content.
     */
    private final DocumentRagStore documentRagStore;

    /**
     * The DocRepoService instance used for Sharepoint interactions.
     */
    private final DocRepoService docRepoService;

    /**
     * The service responsible for sharing document collections.
     */
    private final DocumentRagCollectionSharingService sharingService;
    
    /**
     * Checks the status of the current documents.
     *
     * @param files The list of files to be checked.
     * @return ResponseEntity containing the DocumentRagCheckerResult.
     */
    @PostMapping("/checker")
    public ResponseEntity<List<DocumentRagCheckerResult>> checkFile(@RequestBody List<DocumentRagCheckRequest> files) {
        // Results are collected in the same order as the request entries, one per entry. Any
        // exception from the loop discards the partial list, and the client gets 500 with an empty
        // list instead.
        List<DocumentRagCheckerResult> result = new ArrayList<>();
        try {
            User user = sessionDetails.getSessionUser();

            for (DocumentRagCheckRequest file : files) {
                // Only name, hash and source are copied into the FileDTO, so the status check can
                // use nothing else from the request entry.
                var fileDto = FileDTO.builder()
                        .fileName(file.getFileName())
                        .hash(file.getHash())
                        .source(file.getSource())
                        .build();
                // Each entry is checked on its own, so the same file sent twice is checked twice
                // and yields two results.
                DocumentRagCheckerResult status = collectionService.checkCurrentStatusOfDocument(user, fileDto);
                result.add(status);
            }

            return ResponseEntity
                    .ok()
                    .body(result);
        } catch (Exception e) {
            log.error("An error occurred while checking file status.", e);
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(List.of());
        }
    }

    /**
     * Retrieves all collections for the current user.
     *
     * @return ResponseEntity containing the list of DocumentRagCollectionDto.
     */
    @GetMapping("/collections")
    public ResponseEntity<List<DocumentRagCollectionDto>> getUserCollections() {

        // Any failure, including one while reading the session user, becomes 500 with an empty
        // list. By the body alone, an error then looks the same as a user with no collections, and
        // deleteCollectionById relies on this method.
        try {
            User user = sessionDetails.getSessionUser();
            List<DocumentRagCollectionDto> collections = collectionService.getAllCollectionsForUser(user);
            // An empty list is still a 200 response; only the log level differs.
            if (collections.isEmpty()) {
                log.info("No collections found for user: {}", user.getUserEmail());
            } else {
                log.debug("Fetched {} collections for user: {}", collections.size(), user.getUserEmail());
            }
            return ResponseEntity.ok(collections);
        } catch (Exception e) {
            log.error("An error occurred while fetching user collections.", e);
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(List.of());
        }
    }

    /**
     * Updates the name of a collection.
     *
     * @param id The ID of the collection to be updated.
     * @param requestBody The request body containing the new name.
     * @return ResponseEntity containing the status of the update.
     */
    @PutMapping("/collections/{id}")
    public ResponseEntity<String> updateCollectionName(@PathVariable Long id, @RequestBody Map<String, String> requestBody) {
        try {
            final User user = sessionDetails.getSessionUser();

            // Only the "name" key of the body is read; any other keys are ignored.
            final String name = requestBody.get("name");
            // Name validation runs first. When it returns a ready-made error response, that
            // response is returned as is, before the null or empty check below.
            final Optional<ResponseEntity<String>> collectionNameErrorResponse = collectionService.validateCollectionName(name, user);
            if (collectionNameErrorResponse.isPresent()) {
                return collectionNameErrorResponse.get();
            }
            // A null or empty name raises IllegalArgumentException, which the catch below turns
            // into 404 with the message, the same status used for a missing collection.
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("Name cannot be null or empty");
            }

            // The lookup is by user and ID, so a collection owned by another user is reported as
            // not found.
            final DocumentRagCollection existingCollection = collectionService.getCollectionByUserAndId(user, id)
                    .orElseThrow(() -> new IllegalArgumentException("Collection not found"));

            // The name is set only when it differs, but the update date is refreshed and the
            // collection saved either way. Renaming to the same name therefore still updates the
            // date.
            if (!existingCollection.getName().equals(name)) {
                existingCollection.setName(name);
                log.info("Updated collection name for ID {}: {}", id, name);
            }
            // last modified date
            existingCollection.setLastUpdateDate(LocalDateTime.now());
            log.info("Updated last used timestamp for ID {}: {}", id, name);
            collectionService.updateCollection(existingCollection);
            return ResponseEntity.ok("Collection updated successfully");
        } catch (IllegalArgumentException e) {
            log.warn("Update failed: {}", e.getMessage());
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
        } catch (Exception e) {
            // Any other failure, such as one while saving, maps to 500 with a fixed message
            // instead of the exception text.
            log.error("An error occurred while updating the collection name.", e);
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Failed to update collection name");
        }
    }


    /**
     * Deletes a collection.
     *
     * @param id The ID of the collection to be deleted.
     * @return ResponseEntity containing the list of DocumentRagCollectionDto.
     */
    @DeleteMapping("/collections/{id}")
    public ResponseEntity<List<DocumentRagCollectionDto>> deleteCollectionById(@PathVariable long id) {
        // There is no try block here, so exceptions from the lookup or the deletes reach the
        // framework's own error handling.
        final User user = sessionDetails.getSessionUser();
        final Optional<DocumentRagCollection> ragCollection = collectionService.getCollectionByUserAndId(user, id);

        if (ragCollection.isEmpty()) {
            // For an unknown ID the body is still the user's current collection list taken from
            // getUserCollections, but the status is 404.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(getUserCollections().getBody());
        }

        // Upload records tied to the collection are removed by its stored ID before the collection
        // itself is deleted.
        fileUploaderService.deleteFileUploadCollectionByDocumentRagCollectionId(ragCollection.get().getId());
        collectionService.deleteCollection(ragCollection.get());

        // The response reuses getUserCollections, so it carries that method's status: 500 with an
        // empty list if the refetch fails, even though the delete already happened.
        return getUserCollections();
    }

    /**
     * Initializes a new collection.
     *
     * @param collection The DocumentCollectionDTO containing the collection details.
     * @return ResponseEntity containing the DocumentCollectionResponseDTO.
     */
    @PostMapping("/initialize")
    public ResponseEntity<?> initializeCollection(@RequestBody DocumentCollectionDTO collection) {

        final User user = sessionDetails.getSessionUser();

        // The name check runs outside the try, so its error response is returned directly and
        // nothing is created.
        final Optional<ResponseEntity<String>> collectionNameErrorResponse = collectionService.validateCollectionName(collection.getName(), user);
        if (collectionNameErrorResponse.isPresent()) {
            return collectionNameErrorResponse.get();
        }

        try {
            // A lambda can only capture effectively final locals, so these lists are filled inside
            // the callback and read after createDocumentRagCollection returns.
            final List<FileUploadDTO> localFiles = new ArrayList<>();
            final List<DocumentRag> sharepointFiles = new ArrayList<>();

            // The callback receives the saved collection. For one already COMPLETED it does
            // nothing, so both lists stay empty and no upload collection is created.
            final DocumentRagCollection newCollection = collectionService.createDocumentRagCollection(collection, user, savedCollection -> {
                if (!savedCollection.getStatus().equals(DocumentRagCollectionStatus.COMPLETED)) {

                    // Local candidates come from the request DTO and SharePoint candidates from
                    // the saved collection's documents; both are filtered by each document's
                    // latest status.
                    localFiles.addAll(determineFilesToBeUploadedFromLocal(collection, savedCollection));
                    sharepointFiles.addAll(determineFilesToBeDownloadedFromSharepoint(savedCollection));

                    // The upload collection is created only for the filtered local files, not for
                    // the SharePoint ones.
                    fileUploaderService.createFileUploadCollection(localFiles, user, savedCollection);
                }
            });

            // Tracking starts once the collection exists and before any SharePoint download
            // begins; it passes false here, where startReindexProcess passes true.
            documentProcessingService.trackDocumentCollectionStatus(user, newCollection, false);

            // This is called even for a COMPLETED collection, in which case the list passed is
            // empty.
            sharepointDownloaderService.downloadSharepointFilesByDocumentRag(newCollection, sharepointFiles);

            // A COMPLETED collection returns the request echoed back with no file names to upload.
            if (newCollection.getStatus().equals(DocumentRagCollectionStatus.COMPLETED)) {
                return ResponseEntity
                        .ok()
                        .body(new DocumentCollectionResponseDTO(collection, new ArrayList<>()));
            }

            // Otherwise the response lists the names of the filtered local files. For example,
            // LOCAL files a.pdf in UPLOADING and b.pdf in any other status give [a.pdf].
            return ResponseEntity
                    .ok()
                    .body(new DocumentCollectionResponseDTO(collection, localFiles.stream().map(FileUploadDTO::getFileName).toList()));
        } catch (Exception e) {
            // The exception is logged and rethrown unchanged, so the client gets the framework's
            // default error response.
            log.error("An error occurred while initializing collection.", e);
            throw e;
        }
    }

    /**
     * Initializes the reindexing process for a given collection.
     *
     * @param collection the collection to be reindexed
     * @return ResponseEntity containing the list of SimpleDocumentRagDTO representing
     *         the documents that need to be reindexed
     */
    @PostMapping("/initialize/reindex")
    public ResponseEntity<List<SimpleDocumentRagDTO>> initializeReindexCollection(@RequestBody DocumentCollectionDTO collection) {
        try {
            // Retrieve the current user from the session
            final User user = sessionDetails.getSessionUser();

            // Check if a collection is already in progress for the user
            final Optional<DocumentRagCollection> optionalCollectionInProgress = collectionService.getCollectionInProgress(user);
            // Only one collection may be in progress per user. A second request throws
            // IllegalStateException, which is logged and rethrown by the catch below.
            if (optionalCollectionInProgress.isPresent()) {
                throw new IllegalStateException("A collection is already in progress for the user.");
            }

            // Retrieve the document rag collection from the database
            final Optional<DocumentRagCollection> documentRagCollectionOptional = collectionService.getCollectionByUserAndId(user, collection.getId());
            // A missing collection, or one owned by another user, makes orElseThrow throw
            // NoSuchElementException, which propagates after logging.
            final DocumentRagCollection documentRagCollection = documentRagCollectionOptional.orElseThrow();

            // Get the list of local files to be reindexed, if needed and SharePoint files that need to be reindexed
            final Optional<List<DocumentRag>> localFiles = reindexService.getLocalFilesToBeReIndexed(documentRagCollection);
            // The reindex service is given hasSharepointFileHashChanged as the test that decides
            // which SharePoint files it returns.
            final Optional<List<DocumentRag>> sharepointFiles = reindexService.getSharepointFilesToBeReIndexed(documentRagCollection, reindexService::hasSharepointFileHashChanged);

            final List<SimpleDocumentRagDTO> result = new ArrayList<>();

            // This branch is taken only when both Optionals are empty. An Optional holding an
            // empty list still goes to startReindexProcess.
            if (localFiles.isEmpty() && sharepointFiles.isEmpty()){
                // Mark the collection as completed (no files to be reindexed)
                collectionService.updateCollectionStatus(documentRagCollection, DocumentRagCollectionStatus.COMPLETED);
                // The notification uses the name from the request, which may differ from the
                // stored name until updateCollectionNameAndLastUsed runs below.
                documentRagNotificationService.notifyCollectionCompleted(user.getId().toString(), collection.getName());

            } else {
                // result is filled inside startReindexProcess. In the COMPLETED branch it stays
                // empty and an empty list is returned.
                startReindexProcess(documentRagCollection, result, localFiles, sharepointFiles, user);
            }

            // This runs on both branches, so a new name sent with a reindex request is saved even
            // when nothing needed reindexing. It is skipped if startReindexProcess throws.
            collectionService.updateCollectionNameAndLastUsed(documentRagCollection, collection.getName());
            return ResponseEntity.ok().body(result);
        }catch (Exception e) {
            log.error("An error occurred while initializing reindexing collection.", e);
            throw e;
        }
    }

    /**
     * Starts the reindex process for the given document collection.
     *
     * @param documentRagCollection The document collection to be reindexed.
     * @param result The list to store the SimpleDocumentRagDTO objects representing the files that needed to be reindexed.
     * @param localFiles An optional list of local DocumentRag objects.
     * @param sharepointFiles An optional list of SharePoint DocumentRag objects.
     * @param user The user initiating the reindex process.
     */
    private void startReindexProcess(final DocumentRagCollection documentRagCollection, final List<SimpleDocumentRagDTO> result, final Optional<List<DocumentRag>> localFiles, final Optional<List<DocumentRag>> sharepointFiles, final User user) {
        try {
            // Every step after this status change, including filling the result list, is covered
            // by the catch that sets FAILED.
            collectionService.updateCollectionStatus(documentRagCollection, DocumentRagCollectionStatus.IN_PROGRESS);

            // Local files are added before SharePoint files, so the returned list keeps that
            // order.
            addFilesThatNeededToBeReindexIntoTheList(result, localFiles, sharepointFiles);
            // This passes true, where initializeCollection passes false for a new collection.
            documentProcessingService.trackDocumentCollectionStatus(user, documentRagCollection, true);
            localFiles.ifPresent(documentRags -> reindexService.reindexLocalFile(user, documentRagCollection.getId(), documentRags));
            // Local files go to the reindex service with the collection ID, while SharePoint files
            // go through the same downloader that initialization uses.
            sharepointFiles.ifPresent(documentRags -> sharepointDownloaderService.downloadSharepointFilesByDocumentRag(documentRagCollection, documentRags));
        } catch (Exception ex) {

            // Any failure marks the collection FAILED and notifies the user before rethrowing, so
            // the collection is not left IN_PROGRESS.
            collectionService.updateCollectionStatus(documentRagCollection, DocumentRagCollectionStatus.FAILED);
            documentRagNotificationService.notifyCollectionFailed(user.getId().toString(), documentRagCollection.getName());

            throw ex;
        }
    }

    /**
     * Adds the files that need to be reindexed to the result list.
     *
     * @param result The list to store the SimpleDocumentRagDTO objects representing the files that needed to be reindexed.
     * @param localFiles An optional list of local DocumentRag objects.
     * @param sharepointFiles An optional list of SharePoint DocumentRag objects.
     */
    private void addFilesThatNeededToBeReindexIntoTheList(final List<SimpleDocumentRagDTO> result, final Optional<List<DocumentRag>> localFiles, final Optional<List<DocumentRag>> sharepointFiles) {
        // Each file becomes a DTO of its ID, name, hash and the toString form of its source.
        final Consumer<DocumentRag> addToResult = file ->
                result.add(new SimpleDocumentRagDTO(file.getId(), file.getName(), file.getHash(), file.getFileSourceEnum().toString()));

        if (localFiles.isPresent()) {
            // orElseThrow cannot throw here, because isPresent was checked just above; the same
            // holds for the SharePoint list.
            localFiles.orElseThrow().forEach(addToResult);
        }
        if (sharepointFiles.isPresent()) {
            sharepointFiles.orElseThrow().forEach(addToResult);
        }
    }


    /**
     * Updates the last used timestamp of a collection.
     *
     * @param id The ID of the collection to be updated.
     * @return ResponseEntity containing the status of the update.
     */
    @PostMapping("/collections/{id}/lastUsed")
    public ResponseEntity<?> updateLastUsed(@PathVariable long id) {
        // Unlike updateCollectionName there is no name validation and no try block. An unknown or
        // foreign ID returns 404, and other errors reach the framework.
        final User user = sessionDetails.getSessionUser();
        final Optional<DocumentRagCollection> ragCollection = collectionService.getCollectionByUserAndId(user, id);

        if (ragCollection.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Collection not found");
        }

        final DocumentRagCollection collection = ragCollection.get();
        collection.setLastUpdateDate(LocalDateTime.now());
        collectionService.updateCollection(collection);

        return ResponseEntity.ok().body("Collection last used updated successfully");
    }

    /**
     * Validate if the collection name is already used for the user
     *
     * @param collectionName The name of the collection.
     * @param user The user.
     * @return ResponseEntity containing the validation status.
     */
    @GetMapping("/collections/validate-name")
    public ResponseEntity<Boolean> validateCollectionName(@RequestParam String collectionName, @AuthenticationPrincipal User user) {
        try {
            // This uses the security principal rather than SessionDetails, and the sharing
            // service's name check rather than the collection service's validateCollectionName
            // used elsewhere in this controller.
            boolean isValid = sharingService.isCollectionNameValid(collectionName, user);
            return ResponseEntity.ok(isValid);
        } catch (Exception e) {
            log.error("An error occurred while validating collection name.", e);
            // Any exception answers 409 with false, the same body as an invalid name but with a
            // different status.
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(false);
        }
    }

    /**
     * Determines the files to be uploaded from the local file system.
     *
     * @param collectionDto The DocumentCollectionDTO containing the collection details.
     * @param collection The DocumentRagCollection to check the status of documents.
     * @return List of FileUploadDTO containing the files to be uploaded.
     */
    private List<FileUploadDTO> determineFilesToBeUploadedFromLocal(final DocumentCollectionDTO collectionDto, final DocumentRagCollection collection) {
        // The latest statuses are fetched once per call and then searched for every file in the
        // request.
        final List<DocumentRagStatus> documentRagStatuses = statusService.getLatestStatusOfAllDocumentsFromCollection(collection);

        // A request file with no status matching both its name and source makes orElseThrow throw
        // NoSuchElementException. That aborts the whole list and propagates out of the creation
        // callback.
        return collectionDto
                .getFiles().stream()
                .filter(entry -> {
                    // Check the most recent status of the document being uploaded from the local file system
                    final DocumentRagStatus documentRagStatus = documentRagStatuses.stream()
                            .filter(documentStatus -> documentStatus.getDocumentRag().getName().equals(entry.getFileName()) &&
                                    documentStatus.getDocumentRag().getFileSourceEnum().equals(entry.getFileSourceEnum()))
                            .findFirst()
                            .orElseThrow();

                    // A file is kept only when it is LOCAL and its latest status is UPLOADING or
                    // REPLACING. For example, a LOCAL file in REPLACING is kept, while a
                    // SHAREPOINT file in the same status is dropped.
                    final DocumentRagProcessingStatus status = documentRagStatus.getStatus();
                    final boolean isLocal = entry.getFileSourceEnum().equals(FileSourceEnum.LOCAL);
                    final boolean isUploadingOrReplacing = status.equals(DocumentRagProcessingStatus.UPLOADING) ||
                            status.equals(DocumentRagProcessingStatus.REPLACING);

                    // Return true if the document is uploading or being replaced, and the source is from the local file system
                    return isUploadingOrReplacing && isLocal;
                })
                .toList();
    }

    /**
     * Determines the files to be downloaded from the Sharepoint.
     *
     * @param collection The DocumentRagCollection to check the status of documents.
     * @return List of DocumentRag containing the files to be downloaded.
     */
    private List<DocumentRag> determineFilesToBeDownloadedFromSharepoint(final DocumentRagCollection collection) {
        // This follows the same approach as the local case, but iterates the saved collection's
        // documents instead of the request's files.
        final List<DocumentRagStatus> documentRagStatuses = statusService.getLatestStatusOfAllDocumentsFromCollection(collection);

        return collection.getDocuments()
                .stream()
                .filter(entry -> {
                    // Check the most recent status of the document being downloaded from the Sharepoint
                    final DocumentRagStatus documentRagStatus = documentRagStatuses.stream()
                            .filter(documentStatus -> documentStatus.getDocumentRag().getName().equals(entry.getName()))
                            .findFirst()
                            .orElseThrow();

                    // Statuses here are matched on name alone. When two documents share a name,
                    // the first matching status in the list is used for each, and a document with
                    // no status throws NoSuchElementException.
                    final DocumentRagProcessingStatus status = documentRagStatus.getStatus();
                    // A document is kept only when its source is SHAREPOINT and its latest status
                    // is DOWNLOADING or REPLACING.
                    final boolean isSharepoint = entry.getFileSourceEnum().equals(FileSourceEnum.SHAREPOINT);
                    final boolean isDownloadingOrReplacing = status.equals(DocumentRagProcessingStatus.DOWNLOADING) ||
                            status.equals(DocumentRagProcessingStatus.REPLACING);

                    // Return true if the document is downloading or being replaced, and the source is from the Sharepoint
                    return isDownloadingOrReplacing && isSharepoint;
                })
                .toList();
    }

    /**
     * Uploads a chunk of a file.
     *
     * @param chunk The MultipartFile containing the chunk.
     * @param fileHash The hash of the file.
     * @param fileName The name of the file.
     * @param chunkIndex The index of the chunk.
     * @return ResponseEntity containing the status of the upload.
     */
    @PostMapping("/upload/chunk")
    public ResponseEntity<String> uploadChunk(
            @RequestParam("file") MultipartFile chunk,
            @RequestParam("fileHash") String fileHash,
            @RequestParam("fileName") String fileName,
            @RequestParam("chunkIndex") int chunkIndex) {

        try {
            // fileHash is not part of the save parameters; it is used only in the first-chunk
            // notification below, trimmed there.
            var parameters = SaveChunkParameters.builder()
                    .chunk(FileDTO.fromMultipartFile(chunk))
                    .fileName(fileName)
                    .chunkIndex(chunkIndex)
                    .user(sessionDetails.getSessionUser())
                    .notification(sseService)
                    .fileUploadProcessType(FileUploadProcessType.RAG)
                    .build();

            // Only chunk index 0 sends the in-progress notification, so a file split into five
            // chunks sends it once. The IndexFile carries only the trimmed hash and the file name,
            // with its other two values null.
            if (chunkIndex == 0) {
                // The file have started to be uploaded to the server by this point.
                documentRagNotificationService.notifyChunkUploadInProgress(parameters.getUser().getId().toString(),
                        new IndexFile(null, fileHash.trim(), fileName, null));
            }

            // If saving fails, the first-chunk notification has already been sent, and the client
            // then receives 500 with the exception message.
            fileUploaderService.saveChunk(parameters);

            return ResponseEntity.ok().body("Chunk uploaded with success");

        } catch (Exception e) {
            log.error("Failed to upload chunk: {}", e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Failed to upload chunk: " + e.getMessage());
        }
    }

    /**
     * Retrieves the status of the user's processing.
     *
     * @return DocumentStatusResponseDTO containing the status of the user's processing.
     */
    @GetMapping("/status")
    public DocumentStatusResponseDTO getUserProcessingStatus() {
        final User user = sessionDetails.getSessionUser();

        // Only a collection currently in progress is reported. Otherwise the response has two null
        // fields, an empty list and false.
        final Optional<DocumentRagCollection> collectionInProgress = collectionService.getCollectionInProgress(user);
        if (collectionInProgress.isPresent()) {
            DocumentRagCollection collection = collectionInProgress.get();
            return documentProcessingService.getUserProcessingStatusForTheCollection(user, collection);
        }

        return new DocumentStatusResponseDTO(null, null, List.of(), false);
    }

    /**
     * Retrieves the status of a specific collection.
     *
     * @param id The ID of the collection.
     * @return ResponseEntity containing the DocumentRagCollectionDto.
     */
    @GetMapping("/status/{id}")
    public ResponseEntity<DocumentRagCollectionDto> getCollectionStatus(@PathVariable("id") long id) {
        try {
            // The collection service receives the ID together with the session user. A null result
            // is answered with 204 and no body, and any exception with 500 and no body.
            DocumentRagCollectionDto collection = collectionService.getCollectionDto(id, sessionDetails.getSessionUser());
            if (collection == null) {
                return ResponseEntity.status(HttpStatus.NO_CONTENT).body(null);
            }
            return ResponseEntity.ok(collection);
        } catch (Exception e) {
            log.error("An error occurred while fetching collection status.", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(null);
        }
    }

    /**
     * Tracks the progress of the user's processing.
     *
     * @return SseEmitter containing the progress of the user's processing.
     */
    @GetMapping(path = "/progress", produces = "text/event-stream")
    public SseEmitter trackProgress() {
        final User user = sessionDetails.getSessionUser();
        // The emitter is registered under the user's ID string, the same key this controller
        // passes to the collection notifications.
        final SseEmitter sse = sseService.createEmitter(user.getId().toString());

        try {
            // An event is sent at once, so the client receives something as soon as the stream
            // opens.
            sse.send(SseEmitter.event()
                    .name("sse-started-event-complete")
                    .data("Started"));

        } catch (IOException e) {
            // If that first send fails, the emitter is completed with the error but is still
            // returned to the client.
            sse.completeWithError(e);
        }

        return sse;
    }

    /**
     * Downloads a document.
     *
     * @param request The HttpServletRequest.
     * @param documentRagDownloadRequest The DocumentRagDownloadRequest containing the document details.
     * @return ResponseEntity containing the document content.
     */
    @PostMapping("/download")
    @SuppressWarnings("java:S1612")
    public ResponseEntity<?> downloadDocumentRag(final HttpServletRequest request, @RequestBody DocumentRagDownloadRequest documentRagDownloadRequest) {
        final User user = sessionDetails.getSessionUser();

        // Fetch the document from the collection based on its name and source
        final Optional<DocumentRag> documentRagOptional = collectionService.getDocumentByNameAndSourceFromCollection(user, documentRagDownloadRequest);
        if (documentRagOptional.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Document not found");
        }

        final DocumentRag documentRag = documentRagOptional.get();

        byte[] documentRagContent; // to handle both local and Sharepoint files

        // The branch follows the source given in the request, not the stored document's source.
        // Any value other than LOCAL goes to SharePoint.
        if (documentRagDownloadRequest.getDocumentSource() == FileSourceEnum.LOCAL) {
            // Local content is read from the store by the document's ID.
            documentRagContent = documentRagStore.getFileContentById(documentRag.getId());
        } else {
            // SharePoint access needs the tokens kept in the caller's HTTP session and the
            // SharePoint settings of the user's account.
            final AccessTokenResponse accessToken = docRepoService.getAuthorizationTokens(request.getSession());
            final SharepointSettings sharepointSettings = user.getAccount().getSharepointSettings();

            try {
                documentRagContent = sharepointDownloaderService.getSharepointFileBytes(documentRag, accessToken, sharepointSettings);
            } catch (ApiRequestException e) {
                // Only ApiRequestException is turned into 500 here; other exceptions propagate.
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Failed to download document");
            }
        }

        // Null and zero-length content are both reported as 404, the same as a document that was
        // not found.
        if (documentRagContent != null && documentRagContent.length > 0) {
            return new ResponseEntity<>(documentRagContent, HttpStatus.OK);
        } else {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Document not found");
        }
    }

    /**
     * Batch sharing for a collection.
     * @param collectionId The ID of the collection to be shared.
     * @param batchRequest The BatchShareRequestDTO containing the list of user IDs and team IDs.
     * @param user The user who is performing the sharing.
     * @return ResponseEntity containing the response.
     */
    @PostMapping("/collections/{collectionId}/share/batch")
    public ResponseEntity<BatchShareResponseDTO> batchShare(
            @PathVariable Long collectionId,
            @RequestBody @Valid BatchShareRequestDTO batchRequest,
            @AuthenticationPrincipal User user) {

        // Both lists are filled by the sharing service calls below and returned together, so a
        // batch can partly succeed and still report its errors.
        final List<DocumentRagCollectionShareDTO> successful = new ArrayList<>();
        final List<ShareErrorDTO> errors = new ArrayList<>();

        // The collection is looked up for the principal user outside the try, so a missing
        // collection throws NoSuchElementException that this method does not catch.
        final DocumentRagCollection collectionToShare = collectionService.getCollectionByUserAndId(user, collectionId).orElseThrow();

        if (!sharingService.validateUserPermissions(collectionToShare, user)) {
            // A failed permission check returns a validation error with the still-empty lists,
            // before any share is removed or added.
            return sharingService.createValidationErrorResponse(successful, errors, "You are not allowed to share this collection.");
        }

        // When both the user and team ID lists are empty, the name validation below is skipped;
        // removeShares still runs.
        final boolean isCollectionBeingShared = !batchRequest.getUserIds().isEmpty() || !batchRequest.getTeamIds().isEmpty();

        try {
            if (isCollectionBeingShared) {
                sharingService.validateCollectionName(collectionToShare, user);
            }

            // Removals run first, then user shares, then team shares, each appending to the same
            // successful and errors lists.
            sharingService.removeShares(batchRequest, collectionToShare, errors);

            sharingService.shareWithMultipleUsers(batchRequest, collectionToShare, user, successful, errors);

            sharingService.shareWithMultipleTeams(batchRequest, collectionToShare, user, successful, errors);

            return sharingService.createSuccessResponse(successful, errors);
        }
        catch (DocumentRagCollectionShareException e) {
            // A DocumentRagCollectionShareException answers with null lists, so results gathered
            // before it are not returned.
            return sharingService.createValidationErrorResponse(null, null, e.getMessage());
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            // Other exceptions are logged with their message and return 500 with no body.
            return ResponseEntity.internalServerError().body(null);
        }
    }

    /**
     * Creates the controller with its required services.
     */
    public DocumentRagController(final DocumentRagStatusService statusService,
                                 final DocumentRagCollectionService collectionService,
                                 final SessionDetails sessionDetails,
                                 final FileUploaderService fileUploaderService,
                                 final SharepointDownloaderService sharepointDownloaderService,
                                 final DocumentRagProcessingService documentProcessingService,
                                 final ServerSentEventsService sseService,
                                 final FileReindexService reindexService,
                                 final DocumentRagNotificationService documentRagNotificationService,
                                 final DocumentRagStore documentRagStore,
                                 final DocRepoService docRepoService,
                                 final DocumentRagCollectionSharingService sharingService) {
        // All twelve collaborators are stored as final fields; none are checked for null here.
        this.statusService = statusService;
        this.collectionService = collectionService;
        this.sessionDetails = sessionDetails;
        this.fileUploaderService = fileUploaderService;
        this.sharepointDownloaderService = sharepointDownloaderService;
        this.documentProcessingService = documentProcessingService;
        this.sseService = sseService;
        this.reindexService = reindexService;
        this.documentRagNotificationService = documentRagNotificationService;
        this.documentRagStore = documentRagStore;
        this.docRepoService = docRepoService;
        this.sharingService = sharingService;
    }
}
