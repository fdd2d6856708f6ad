/*
 * Manages per-user collections of RAG documents: it creates a collection under a per-user lock,
 * attaches each uploaded or SharePoint file as a new or reused document with a starting processing
 * status, and then derives the collection status. Read paths build DTOs that combine each
 * document's latest stored status with one batched `apiService` lookup of indexed hashes. At
 * startup, collections left IN_PROGRESS are removed together with their upload-collection rows. A
 * timeout path turns UPLOADING documents into FAILED ones. Name validation, document lookup for
 * downloads, and streaming file content straight into the `document_rag` table complete the
 * service.
 */
package com.calvitra.rag.service;

import com.calvitra.domain.User;
import com.calvitra.domain.dto.DocumentRagCollectionDto;
import com.calvitra.domain.dto.DocumentRagDto;
import com.calvitra.exceptions.DocumentRagLockException;
import com.calvitra.rag.domain.CollectionVisibility;
import com.calvitra.rag.domain.DocumentRag;
import com.calvitra.rag.domain.DocumentRagCheckerResult;
import com.calvitra.rag.domain.DocumentRagCollection;
import com.calvitra.rag.domain.DocumentRagCollectionShare;
import com.calvitra.rag.domain.DocumentRagCollectionStatus;
import com.calvitra.rag.domain.DocumentRagDownloadRequest;
import com.calvitra.rag.domain.DocumentRagProcessingStatus;
import com.calvitra.rag.domain.DocumentRagStatus;
import com.calvitra.rag.notification.DocumentRagNotificationService;
import com.calvitra.rag.store.DocumentRagCollectionStore;
import com.calvitra.rag.store.DocumentRagStore;
import com.calvitra.uploader.domain.DocumentCollectionDTO;
import com.calvitra.uploader.domain.FileDTO;
import com.calvitra.uploader.domain.FileSourceEnum;
import com.calvitra.uploader.domain.FileUploadDTO;
import com.calvitra.uploader.store.FileUploadCollectionStore;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.transaction.Transactional;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Stores document rag collections, handles creation of collections.
 */
@Service
public class DocumentRagCollectionService {

    private static final Logger log = LoggerFactory.getLogger(DocumentRagCollectionService.class);
    /**
     * Thrown as an IllegalStateException when the store already holds an IN_PROGRESS collection
     * for the user, which also covers creations started through another lock or instance.
     */
    protected static final String COLLECTION_IN_PROGRESS = "A collection is already in progress for the user.";
    /**
     * Used when another thread in this instance already holds the user's creation lock, so the
     * second request fails at once instead of waiting.
     */
    protected static final String COLLECTION_IN_PROGRESS_LOCK = "A document collection creation is already in progress for this user. " +
        "Please wait for the current operation to complete before initiating a new one.";
    /**
     * Returned as a 400 body for a null or zero-length name; any non-empty string, including one
     * made only of spaces, moves on to the uniqueness check.
     */
    protected static final String EMPTY_COLLECTION_NAME = "Failed - The collection name entered is blank. Please enter a name for the collection";
    protected static final String COLLECTION_NAME_EXISTS = "Failed - The collection name entered is already in use. " +
        "Please enter a unique name for the collection";
    private final DocumentRagCollectionStore collectionStore;
    private final FileUploadCollectionStore fileUploadCollectionStore;
    private final DocumentRagStore documentStore;
    private final DocumentRagStatusService statusService;
    private final DocumentRagCollectionStatusUpdater collectionStatusUpdater;
    private final DocumentRagNotificationService notificationService;
    private final DocumentRagApiService apiService;
    /**
     * Field-injected rather than passed to the constructor; only `updateFileContentWithStream`
     * uses it, to reach the Hibernate Session and its JDBC connection.
     */
    @PersistenceContext
    private EntityManager entityManager;
    /**
     * Holds one ReentrantLock per user id, created on first use and kept afterwards; it serialises
     * collection creation per user only within this JVM.
     */
    private final ConcurrentHashMap<Long, Lock> userLocks = new ConcurrentHashMap<>();

    /**
     * `createDocumentRagCollection` uses this database check as the guard that survives across
     * threads that never shared a lock object.
     */
    public Optional<DocumentRagCollection> getCollectionInProgress(User user) {
        return collectionStore.findDocumentByUserAndStatus(user, DocumentRagCollectionStatus.IN_PROGRESS);
    }

    /**
     * The lookup is keyed by user as well as id, so an id belonging to another user gives null.
     * The null index list makes every document report its raw latest stored status, with no call
     * to the index service.
     */
    public DocumentRagCollectionDto getCollectionDto(Long collectionId, User user) {
        Optional<DocumentRagCollection> collection = collectionStore.findByUserAndId(user, collectionId);
        return collection.map(documentRagCollection -> convertToDto(documentRagCollection, null)).orElse(null);
    }

    /**
     * Copies collection fields and converts each document with the same `indexedDocumentIds`, so
     * one list is shared by all documents of the collection.
     */
    private DocumentRagCollectionDto convertToDto(DocumentRagCollection collection, List<String> indexedDocumentIds) {
        DocumentRagCollectionDto dto = new DocumentRagCollectionDto();
        dto.setId(collection.getId());
        dto.setName(collection.getName());
        dto.setCreationDate(collection.getCreationDate());
        dto.setStatus(collection.getStatus());
        dto.setEmail(collection.getUser().getUserEmail());
        dto.setLastUpdateDate(collection.getLastUpdateDate());
        dto.setDocuments(collection.getDocuments().stream()
            .map(document -> convertToDto(document, indexedDocumentIds))
            .toList());
        return dto;
    }

    /**
     * Picks the status with the same branch order as `getStatusName`: the stored status when the
     * list is null, otherwise the stored status reconciled with index membership of the trimmed
     * hash.
     */
    private DocumentRagDto convertToDto(DocumentRag document, List<String> indexedDocumentIds) {
        DocumentRagDto dto = new DocumentRagDto();
        dto.setId(document.getId());
        dto.setName(document.getName());
        // The hash is trimmed here and before every membership test, because the index list is
        // compared against trimmed hashes.
        dto.setHash(document.getHash().trim());
        dto.setPath(document.getPath());
        DocumentRagProcessingStatus status = statusService.getLatestDocumentStatus(document).getStatus();
        if(indexedDocumentIds == null) {
            dto.setStatus(status.name());
        }else if(indexedDocumentIds.contains(document.getHash().trim()) && status == DocumentRagProcessingStatus.COMPLETED) {
            dto.setStatus(DocumentRagProcessingStatus.COMPLETED.name());
        }else if(!indexedDocumentIds.contains(document.getHash().trim()) && status == DocumentRagProcessingStatus.FAILED) {
            dto.setStatus(DocumentRagProcessingStatus.FAILED.name());
        }else if(!indexedDocumentIds.contains(document.getHash().trim())){
            dto.setStatus(DocumentRagProcessingStatus.NOT_INDEXED.name());
        }else{
            dto.setStatus(status.name());
        }
        dto.setEmail(document.getUser().getUserEmail());
        dto.setFileSource(String.valueOf(document.getFileSourceEnum()));
        dto.setSharepointSiteHost(document.getSharepointSiteHost());
        dto.setSharepointSitePath(document.getSharepointSitePath());
        dto.setCreationDate(document.getCreationDate());
        dto.setLastUsed(document.getLastUsed());
        // A second latest-status lookup supplies the error text shown next to the status.
        dto.setErrorDescription(statusService.getLatestDocumentStatus(document).getErrorDescription());
        return dto;
    }

    public Optional<DocumentRagCollection> getCollectionByUserAndId(User user, Long id) {
        return collectionStore.findByUserAndId(user, id);
    }

    public void deleteCollection(DocumentRagCollection collection) {
        collectionStore.delete(collection);
    }

    /**
     * The name is reassigned only when it differs, but the last-update date is refreshed and the
     * collection saved on every call.
     */
    public void updateCollectionNameAndLastUsed(DocumentRagCollection collection, String name) {
        if (!collection.getName().equals(name)) {
            collection.setName(name);
        }
        collection.setLastUpdateDate(LocalDateTime.now());
        updateCollection(collection);
    }

    /**
     * Status change and save run inside one transaction.
     */
    @Transactional
    public void updateCollectionStatus(DocumentRagCollection collection, DocumentRagCollectionStatus status) {
        collection.setStatus(status);
        collectionStore.save(collection);
    }

    public void updateCollection(DocumentRagCollection collection) {
        collectionStore.save(collection);
    }

    /**
     * Flow: take the user's lock without blocking, reject if a stored IN_PROGRESS collection
     * exists, save a new IN_PROGRESS collection, attach every file, recompute the status, write
     * the id back into the caller's DTO, and then run the optional callback. The callback runs
     * while the lock is still held and inside the transaction, so it sees the final collection
     * before another creation for the same user can begin.
     */
    @Transactional
    public DocumentRagCollection createDocumentRagCollection(DocumentCollectionDTO documentCollectionDTO,
                                                             User user,
                                                             Consumer<DocumentRagCollection> afterCollectionCreationTask) {
        // computeIfAbsent hands concurrent callers with the same user id the same lock object, so
        // tryLock really excludes them.
        Lock userLock = userLocks.computeIfAbsent(user.getId(), k -> new ReentrantLock());
        // The exception is thrown before the try block, so the finally unlock only runs after
        // tryLock has succeeded.
        if (!userLock.tryLock()) {
            throw new DocumentRagLockException(COLLECTION_IN_PROGRESS_LOCK);
        }
        try {
            if (!getCollectionInProgress(user).isEmpty()) {
                throw new IllegalStateException(COLLECTION_IN_PROGRESS);
            }
            DocumentRagCollection collection = createDocumentCollectionInProgress(documentCollectionDTO, user);
            handleCreateOfFilesIntoCollection(collection, documentCollectionDTO.getFiles(), user);
            // The collection is saved first so it has an id before documents link to
            // it; the status is only worked out after all documents and their statuses exist.
            DocumentRagCollection finalCollection = updateCollectionStatusBasedOnItsDocuments(collection);
            // Changes the caller's DTO so it carries the id of the created collection.
            documentCollectionDTO.setId(finalCollection.getId());
            if(afterCollectionCreationTask != null) {
                afterCollectionCreationTask.accept(finalCollection);
            }
            return finalCollection;
        } finally {
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                    @Override
                    public void afterCompletion(int status) {
                        userLock.unlock();
                    }
                });
            } else {
                userLock.unlock();
            }
        }
    }

    /**
     * Files are handled in list order. The first failure is logged with its file name and rethrown
     * unchanged, which stops the remaining files and lets the caller's transaction and error
     * handling see the original exception.
     */
    private void handleCreateOfFilesIntoCollection(DocumentRagCollection collection,
                                               List<FileUploadDTO> files,
                                               User user) {
        for (FileUploadDTO fileUpload : files) {
            try {
                String fileName = fileUpload.getFileName();
                // The match uses name, user and source together, so a LOCAL file and a SharePoint
                // file with the same name become separate documents.
                Optional<DocumentRag> documentRagWithSameName = documentStore.findByNameAndUserAndFileSourceEnum(
                    fileName, user, fileUpload.getFileSourceEnum());
                if(documentRagWithSameName.isPresent()) {
                    // An existing document is reused and linked rather than duplicated; the
                    // uploaded hash decides whether it must be reprocessed.
                    handleFileNameAlreadyExists(collection, documentRagWithSameName, fileUpload.getHash());
                }else{
                    handleCreationOfNewDocumentIntoCollection(collection, fileUpload, user);
                }
            } catch (Exception e) {
                log.error("An error occurred while processing file: {}", fileUpload.getFileName(), e);
                throw e;
            }
        }
    }

    /**
     * The starting status depends on source. LOCAL gets an uploading status because its content
     * still has to arrive. SHAREPOINT gets a completed status when its hash is already indexed,
     * otherwise a downloading status. Any other source gets no status record here.
     */
    private void handleCreationOfNewDocumentIntoCollection(DocumentRagCollection collection,
                                                                    FileUploadDTO fileUpload,
                                                                    User user) {
        DocumentRag documentRag = createNewDocumentIntoCollection(collection, fileUpload, user);
        if(fileUpload.getFileSourceEnum() == FileSourceEnum.LOCAL) {
            statusService.createUploadingStatusForDocument(documentRag);
        }else if(fileUpload.getFileSourceEnum() == FileSourceEnum.SHAREPOINT){
            if(apiService.hasFileBeenIndexed(documentRag.getHash())){
                statusService.createCompletedStatusForDocument(documentRag);
            }else {
                statusService.createDownloadingStatusForDocument(documentRag);
            }
        }
    }

    /**
     * Links the existing document to the new collection before checking whether its content must
     * be replaced.
     */
    private void handleFileNameAlreadyExists(DocumentRagCollection collection,
                                             Optional<DocumentRag> documentWithSameName,
                                             String uploadedHash) {

        if (documentWithSameName.isPresent()) {
            DocumentRag document = addDocumentIntoCollection(documentWithSameName.get(), collection);
            setStatusToReplacingIfHashIsDifferentOrLatestStatusIsFailed(document, uploadedHash);
        }
    }

    /**
     * New collections always start IN_PROGRESS and PRIVATE. They are saved at once so they have an
     * id and are visible to `getCollectionInProgress` for the rest of the creation.
     */
    private DocumentRagCollection createDocumentCollectionInProgress(DocumentCollectionDTO collection, User user) {
        DocumentRagCollection documentCollection = DocumentRagCollection.builder()
            .name(collection.getName())
            .user(user)
            .status(DocumentRagCollectionStatus.IN_PROGRESS)
            .visibility(CollectionVisibility.PRIVATE)
            .build();
        return collectionStore.save(documentCollection);
    }

    /**
     * The link is added on the document side and persisted by saving the document.
     */
    private DocumentRag addDocumentIntoCollection(DocumentRag document, DocumentRagCollection collection) {
        document.addCollection(collection);
        return documentStore.save(document);
    }

    /**
     * A replacing status is created when any of three things holds: the stored hash is not
     * indexed, the trimmed stored hash differs from the uploaded one, or the latest status is
     * FAILED. For example, stored "h1 ", uploaded "h1", indexed and COMPLETED changes nothing. An
     * upload with "h2" sets the hash to "h2" and adds a replacing status. The hash is set before
     * the status is created.
     */
    private void setStatusToReplacingIfHashIsDifferentOrLatestStatusIsFailed(DocumentRag document,
                                                                             String uploadedHash) {
        DocumentRagStatus status = statusService.getLatestDocumentStatus(document);
        boolean hasBeenIndexed = apiService.hasFileBeenIndexed(document.getHash());
        if (!hasBeenIndexed || !document.getHash().trim().equals(uploadedHash) ||
            DocumentRagProcessingStatus.FAILED.equals(status.getStatus())) {
            document.setHash(uploadedHash);
            statusService.createReplacingStatusForDocument(document);
        }
    }

    /**
     * Builds the document from the upload fields and links it to the collection before saving. If
     * the save throws, the document is removed from the collection again so the in-memory
     * collection holds no unsaved document, and the exception is rethrown.
     */
    private DocumentRag createNewDocumentIntoCollection(DocumentRagCollection collection,
                                                        FileUploadDTO fileUpload,
                                                        User user) {
        DocumentRag documentRag = DocumentRag.builder()
            .name(fileUpload.getFileName())
            .hash(fileUpload.getHash())
            .fileSourceEnum(fileUpload.getFileSourceEnum())
            .path(fileUpload.getPath())
            .sharepointSitePath(fileUpload.getSharepointPath())
            .sharepointSiteHost(fileUpload.getSharepointHost())
            .user(user)
            .build();
        documentRag.addCollection(collection);
        try{
            return documentStore.save(documentRag);
        }catch (Exception ex) {
            collection.removeDocument(documentRag);
            throw ex;
        }
    }

    /**
     * Saves only when the derived status differs from the current one, and notifies the owner only
     * on a change to COMPLETED, so a collection that was already COMPLETED is not announced again.
     * Returns the saved instance or the unchanged input.
     */
    private DocumentRagCollection updateCollectionStatusBasedOnItsDocuments(DocumentRagCollection collection) {
        DocumentRagCollectionStatus newStatus = collectionStatusUpdater.determineCollectionStatus(collection);
        if (!newStatus.equals(collection.getStatus())) {
            if (newStatus == DocumentRagCollectionStatus.COMPLETED) {
                notificationService.notifyCollectionCompleted(
                    collection.getUser().getId().toString(),
                    collection.getName()
                );
            }
            collection.setStatus(newStatus);
            return collectionStore.save(collection);
        }
        return collection;
    }

    /**
     * Runs once when the bean is initialised and treats every collection still IN_PROGRESS as
     * abandoned. The upload-collection rows that reference those ids are deleted before the
     * collections themselves.
     */
    @PostConstruct
    @Transactional
    public void cleanUpDocumentCollectionInProgress() {
        log.info("Cleaning up Document Rag Collection in progress");
        List<DocumentRagCollection> docCollectionsInProgress = collectionStore.findAllByStatus(DocumentRagCollectionStatus.IN_PROGRESS);
        List<Long> docCollectionsInProgressById = docCollectionsInProgress.stream()
            .map(DocumentRagCollection::getId)
            .toList();
        fileUploadCollectionStore.deleteFileUploadCollectionByDocumentRagCollectionIds(docCollectionsInProgressById);
        collectionStore.deleteAll(collectionStore.findAllByStatus(DocumentRagCollectionStatus.IN_PROGRESS));
    }

    /**
     * Synchronized on the service instance, so only one timeout sweep runs at a time here. The
     * collection is re-read by user and id, which throws NoSuchElementException if it is gone, so
     * current statuses are used. Each document whose latest status is UPLOADING gets a new FAILED
     * status and a failure notification. The collection status is then rechecked before failed
     * local uploads are deleted.
     */
    public synchronized void failDocumentsWhereStatusIsUploading(DocumentRagCollection collection) {
        log.info("Failing documents where status is UPLOADING");
        DocumentRagCollection collectionFromDatabase = collectionStore.findByUserAndId(
            collection.getUser(), collection.getId()).orElseThrow();

        List<DocumentRagStatus> latestStatusesOfDocuments =
            statusService.getLatestStatusOfAllDocumentsFromCollection(collectionFromDatabase);

        latestStatusesOfDocuments.stream()
            .filter(status -> DocumentRagProcessingStatus.UPLOADING.equals(status.getStatus()))
            .forEach(status -> {
                DocumentRag document = status.getDocumentRag();
                // A new status row is appended rather than the old one edited, so the UPLOADING
                // entry remains in the document's status history.
                DocumentRagStatus failedStatus = DocumentRagStatus.builder()
                    .documentRag(document)
                    .status(DocumentRagProcessingStatus.FAILED)
                    .statusTimestamp(LocalDateTime.now())
                    .errorDescription("Upload time out")
                    .build();
                statusService.saveDocumentRagStatus(failedStatus);
                notificationService.notifyDocumentFailed(
                    collectionFromDatabase.getUser().getId().toString(),
                    new IndexFile(document.getId(), document.getHash(), document.getName(), "Upload time out")
                );
        });
        collectionStatusUpdater.checkAndUpdateCollectionStatus(collectionFromDatabase);
        // Uses the id of the collection passed in, which is the same one re-read above.
        documentStore.deleteFailedLocalUploads(collection.getId());
    }

    /**
     * An empty Optional means the name is valid. Otherwise it holds a ready 400 response, and the
     * blank check runs before any store query.
     */
    public Optional<ResponseEntity<String>> validateCollectionName(String collectionName, User user) {
        if(collectionName == null || collectionName.isEmpty()) {
            return Optional.of(ResponseEntity.badRequest().body(EMPTY_COLLECTION_NAME));
        }
        if (collectionNameExistsForUser(collectionName, user)) {
            return Optional.of(ResponseEntity.badRequest().body(COLLECTION_NAME_EXISTS));
        }
        return Optional.empty();
    }

    /**
     * Checks for an existing collection with this exact name among the user's own collections, by
     * user id.
     */
    public boolean collectionNameExistsForUser(String collectionName, User user) {
        return collectionStore.existsByNameAndUserId(collectionName, user.getId());
    }

    /**
     * Returns empty when the user has no collection with the requested id, when the collection's
     * lookup throws NoSuchElementException, or when it returns null.
     */
    public Optional<DocumentRag> getDocumentByNameAndSourceFromCollection(User user,
                                                           DocumentRagDownloadRequest documentRagDownloadRequest) {
        Optional<DocumentRagCollection> documentRagCollection = getCollectionByUserAndId(user,
            documentRagDownloadRequest.getCollectionId());
        if(documentRagCollection.isEmpty()) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(documentRagCollection.get().getDocumentByFileNameAndSource(
                documentRagDownloadRequest.getDocumentName(),
                documentRagDownloadRequest.getDocumentSource()));
        } catch (NoSuchElementException e) {
            return Optional.empty();
        }
    }

    /**
     * The source string "LOCAL FILES", in any letter case, maps to LOCAL and everything else to
     * SHAREPOINT. Only LOCAL files query the store for a needed upload, so SharePoint files always
     * report false. The content-difference flag and the text fields are fixed defaults.
     */
    public DocumentRagCheckerResult checkCurrentStatusOfDocument(User user, FileDTO document) {
        boolean isIndexed = apiService.hasFileBeenIndexed(document.getHash());
        String sourceMapping = document.getSource().equalsIgnoreCase("LOCAL FILES") ? "LOCAL" : "SHAREPOINT";
        boolean needsUpload = false;
        if(sourceMapping.equals("LOCAL")) {
            needsUpload = documentStore.needsUpload(user.getId(), document.getFileName(), sourceMapping);
        }
        return DocumentRagCheckerResult.builder()
            .fileName(document.getFileName())
            .source(document.getSource())
            .fileNameFromDatabase("")
            .hash(document.getHash())
            .hasToBeUploaded(needsUpload)
            .hasDifferentContent(false)
            .hasToBeIndexed(!isIndexed)
            .message("")
            .status("")
            .build();
    }

    /**
     * Writes the stream through a plain JDBC UPDATE on the transaction's connection, passing the
     * declared length to the driver instead of reading the content into memory here. The update
     * count is not checked, so an unknown id changes nothing without an error.
     */
    @Transactional
    public void updateFileContentWithStream(Long id, InputStream inputStream, long fileSize) {
        Session session = entityManager.unwrap(Session.class);
        session.doWork(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("UPDATE document_rag SET file_content = ? WHERE id = ?")) {
                ps.setBinaryStream(1, inputStream, fileSize);
                ps.setLong(2, id);
                ps.executeUpdate();
            }
        });
    }

    /**
     * Loads the collections the user can reach by user id or team id, then makes one index lookup
     * for all their documents instead of one per collection.
     */
    public List<DocumentRagCollectionDto> getAllCollectionsForUser(User user) {
        Long teamId = user.getTeamId();
        List<DocumentRagCollection> collections = collectionStore
            .findAllAccessibleByUser(user.getId(), teamId);
        List<String> indexedDocumentIds = getDocumentIdsWhichHaveBeenIndexedFromCollections(collections);
        return collections.stream()
            .map(collection -> toDto(collection, indexedDocumentIds, user))
            .toList();
    }

    public Optional<DocumentRagCollection> getCollectionByDocument(DocumentRag document) {
        return collectionStore.findByDocumentId(document.getId());
    }

    public List<DocumentRagCollection> getCollectionsByDocumentIdWithOwner(Long documentId) {
        return collectionStore.findAllByDocumentIdWithOwner(documentId);
    }

    /**
     * Collects trimmed hashes into a set so a document shared by several collections is sent once;
     * for example, "abc" in two collections and "abc " in a third become one entry "abc".
     */
    private List<String> getDocumentIdsWhichHaveBeenIndexedFromCollections(List<DocumentRagCollection> collections) {
        Set<String> uniqueDocumentHashes = new HashSet<>();
        collections.forEach(collection ->
            uniqueDocumentHashes.addAll(collection.getDocuments().stream()
                .map(document -> document.getHash().trim())
                .toList())
        );
        return apiService.haveFilesBeenIndexed(uniqueDocumentHashes.stream().toList());
    }

    /**
     * Sharing details are added only for collections that are not PRIVATE. Documents are added
     * only when the user may access the collection; otherwise they are left unset.
     */
    private DocumentRagCollectionDto toDto(DocumentRagCollection collection, List<String> indexedDocumentIds, User currentUser) {
        DocumentRagCollectionDto dto = buildBaseDto(collection, currentUser);
        if (collection.getVisibility() != CollectionVisibility.PRIVATE) {
            addSharingDetails(dto, collection, currentUser);
        }
        addDocumentsIfAccessible(dto, collection, indexedDocumentIds, currentUser);

        return dto;
    }

    /**
     * Ownership and edit rights are computed for the requesting user, so the same collection gives
     * different DTOs to different users.
     */
    private DocumentRagCollectionDto buildBaseDto(DocumentRagCollection collection, User currentUser) {
        return DocumentRagCollectionDto.builder()
            .id(collection.getId())
            .name(collection.getName())
            .status(collection.getStatus())
            .creationDate(collection.getCreationDate())
            .lastUpdateDate(collection.getLastUpdateDate())
            .email(collection.getUser().getUserEmail())
            .isOwner(collection.isOwnedBy(currentUser))
            .canEdit(collection.canEdit(currentUser))
            .visibility(collection.getVisibility())
            .build();
    }

    /**
     * Splits shares into user and team targets. For example, shares to user 7, team 3 and user 9
     * give user ids [7, 9], team ids [3] and a count of 3. A share with neither target counts only
     * toward the count. The share date is the latest shared date, or null when there are no
     * shares.
     */
    private void addSharingDetails(DocumentRagCollectionDto dto,
                                   DocumentRagCollection collection,
                                   User currentUser) {
        Set<DocumentRagCollectionShare> shares = collection.getShares();

        List<Long> sharedWithUserIds = shares.stream()
            .filter(share -> share.getSharedWithUser() != null)
            .map(share -> share.getSharedWithUser().getId())
            .toList();

        List<Long> sharedWithTeamIds = shares.stream()
            .filter(share -> share.getSharedWithTeam() != null)
            .map(share -> share.getSharedWithTeam().getId())
            .toList();

        LocalDateTime shareDate = shares.stream()
            .map(DocumentRagCollectionShare::getSharedDate)
            .max(LocalDateTime::compareTo)
            .orElse(null);

        dto.setPermissionLevel(collection.getUserPermissionLevel(currentUser));
        dto.setShareDate(shareDate);
        dto.setShareCount(shares.size());
        dto.setSharedWithUserIds(sharedWithUserIds);
        dto.setSharedWithTeamIds(sharedWithTeamIds);
    }

    private void addDocumentsIfAccessible(DocumentRagCollectionDto dto,
                                          DocumentRagCollection collection,
                                          List<String> indexedDocumentIds,
                                          User currentUser) {
        if (collection.canAccess(currentUser)) {
            dto.setDocuments(collection.getDocuments().stream()
                .map(document -> toSimpleDocumentDto(document, indexedDocumentIds))
                .toList());
        }
    }

    /**
     * One latest-status lookup supplies both the status input and the error text.
     */
    private DocumentRagDto toSimpleDocumentDto(DocumentRag document, List<String> indexedDocumentIds) {
        DocumentRagStatus latestStatus = statusService.getLatestDocumentStatus(document);
        DocumentRagProcessingStatus statusDescription = latestStatus.getStatus();
        String statusError = latestStatus.getErrorDescription();
        String statusName = getStatusName(document, indexedDocumentIds, statusDescription);
        return DocumentRagDto.builder()
            .id(document.getId())
            .name(document.getName())
            .hash(document.getHash().trim())
            .path(document.getPath())
            .status(statusName)
            .fileSource(String.valueOf(document.getFileSourceEnum()))
            .sharepointSiteHost(document.getSharepointSiteHost())
            .sharepointSitePath(document.getSharepointSitePath())
            .creationDate(document.getCreationDate())
            .lastUsed(document.getLastUsed())
            .email(document.getUser().getUserEmail())
            .errorDescription(statusError)
            .build();
    }

    /**
     * Order of cases: a null list gives the stored status. A hash in the list with COMPLETED gives
     * COMPLETED. A hash not in the list with FAILED gives FAILED. Any other hash not in the list
     * gives NOT_INDEXED, so a stored COMPLETED hash missing from the index shows NOT_INDEXED. A
     * hash in the list with any other status, such as UPLOADING, keeps that stored status.
     */
    public static String getStatusName(DocumentRag document, List<String> indexedDocumentIds,
                                       DocumentRagProcessingStatus status) {
        String statusName;
        if (indexedDocumentIds == null) {
            statusName = status.name();
        } else if (indexedDocumentIds.contains(document.getHash().trim()) &&
            status == DocumentRagProcessingStatus.COMPLETED) {
            statusName = DocumentRagProcessingStatus.COMPLETED.name();
        } else if (!indexedDocumentIds.contains(document.getHash().trim()) && status == DocumentRagProcessingStatus.FAILED) {
            statusName = DocumentRagProcessingStatus.FAILED.name();
        } else if (!indexedDocumentIds.contains(document.getHash().trim())) {
            statusName = DocumentRagProcessingStatus.NOT_INDEXED.name();
        } else {
            statusName = status.name();
        }
        return statusName;
    }

    /**
     * All collaborators are injected through the constructor except the EntityManager, which is
     * set through its persistence-context field.
     */
    public DocumentRagCollectionService(final DocumentRagCollectionStore collectionStore,
                                        final FileUploadCollectionStore fileUploadCollectionStore,
                                        final DocumentRagStore documentStore,
                                        final DocumentRagStatusService statusService,
                                        final DocumentRagCollectionStatusUpdater collectionStatusUpdater,
                                        final DocumentRagNotificationService notificationService,
                                        final DocumentRagApiService apiService) {
        this.collectionStore = collectionStore;
        this.fileUploadCollectionStore = fileUploadCollectionStore;
        this.documentStore = documentStore;
        this.statusService = statusService;
        this.collectionStatusUpdater = collectionStatusUpdater;
        this.notificationService = notificationService;
        this.apiService = apiService;
    }
}
