/*
 * Tracks chunked uploads of a batch of files for a user and a RAG document collection, from
 * creating the batch, through saving each chunk, to marking files and the batch completed or
 * failed. createFileUploadCollection must run first, since saveChunk looks up the user's CREATED
 * batch and matches chunks to its files by name. Each stored chunk cancels and re-arms a
 * per-collection inactivity timeout, so a batch fails only after a quiet period with no chunks. A
 * file whose chunks are all in fires the assembly listeners. Startup deletes unfinished batches, a
 * cron job removes stale chunk files, and shutdown drains the scheduler.
 */
package com.calvitra.uploader.service;

import com.calvitra.domain.User;
import com.calvitra.exceptions.FileUploadCollectionInProgressException;
import com.calvitra.rag.domain.DocumentRag;
import com.calvitra.rag.domain.DocumentRagCollection;
import com.calvitra.rag.service.DocumentRagCollectionService;
import com.calvitra.uploader.domain.FileSourceEnum;
import com.calvitra.uploader.domain.FileUpload;
import com.calvitra.uploader.domain.FileUploadChunk;
import com.calvitra.uploader.domain.FileUploadChunkStatus;
import com.calvitra.uploader.domain.FileUploadCollection;
import com.calvitra.uploader.domain.FileUploadDTO;
import com.calvitra.uploader.domain.FileUploadStatus;
import com.calvitra.uploader.domain.ReindexFileParameters;
import com.calvitra.uploader.domain.SaveChunkParameters;
import com.calvitra.uploader.domain.UploadCollectionStatus;
import com.calvitra.uploader.event.FileReindexEvent;
import com.calvitra.uploader.event.FileUploadReadyToAssembleEvent;
import com.calvitra.uploader.event.OnFileUploadReadToAssemble;
import com.calvitra.uploader.property.FileUploadProperties;
import com.calvitra.uploader.store.FileUploadCollectionStore;
import com.calvitra.uploader.store.FileUploadStore;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.transaction.Transactional;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class FileUploaderService {
    private static final Logger log = LoggerFactory.getLogger(FileUploaderService.class);
    /**
     * Pending timeout per RAG collection, keyed by the DocumentRagCollection id rather than the
     * upload batch id; saveChunk reads and replaces it, and the task removes its own entry when it
     * runs.
     */
    private final ConcurrentHashMap<Long, ScheduledFuture<?>> uploadFileTimeout = new ConcurrentHashMap<>();
    private final FileUploadCollectionStore fileCollectionStore;
    private final FileUploadStore fileUploadStore;
    private final List<OnFileUploadReadToAssemble> readToAssembleListeners;
    private final UploadFileStorageService fileStorageService;
    private final CollectionNotificationService notificationService;
    private final FileUploadProperties properties;
    private final DocumentRagCollectionService collectionService;
    private final TransactionTemplate transactionTemplate;
    /**
     * Shared pool that runs only the upload timeout tasks; shutdown closes it.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);

    @Transactional
    public void createFileUploadCollection(List<FileUploadDTO> collection, User user, DocumentRagCollection documentRagCollection) {
        // An empty list creates no batch, sends no notification and schedules no timeout.
        if (collection.isEmpty()) {
            return;
        }

        // Throws before anything is saved if the user already has a batch in an incomplete status,
        // so each user has at most one open batch.
        validateNewCollection(user);

        FileUploadCollection uploadCollection = createNewCollection(collection, user, documentRagCollection);
        fileCollectionStore.save(uploadCollection);

        notificationService.notifyCollectionUploadStarted(user.getId().toString());
        // Arms the first timeout only after the batch is saved, so the timeout task can find it
        // again by id.
        createTimeoutTask(uploadCollection, documentRagCollection);
    }

    @Transactional
    public void deleteFileUploadCollectionByDocumentRagCollectionId(long documentRagCollectionId) {
        fileCollectionStore.deleteFileUploadCollectionByDocumentRagCollectionId(documentRagCollectionId);
    }

    /**
     * The delay is properties.getTimeoutSeconds() from scheduling, e.g. 300 seconds. Because
     * saveChunk cancels and re-arms the task, a chunk arriving at t=100 moves the deadline from
     * t=300 to t=400.
     */
    private void createTimeoutTask(FileUploadCollection uploadCollection, DocumentRagCollection documentRagCollection) {

        ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        ScheduledFuture<?> future = scheduler.schedule(
                () -> {
                    try {
                        handleUploadTimeout(uploadCollection, documentRagCollection);
                    } catch (Exception e) {
                        log.error("Error in upload timeout task", e);
                    } finally {
                        uploadFileTimeout.remove(documentRagCollection.getId(), self[0]);
                    }
                },
                properties.getTimeoutSeconds(), TimeUnit.SECONDS
        );
        self[0] = future;

        ScheduledFuture<?> previous = uploadFileTimeout.put(documentRagCollection.getId(), future);
        if (previous != null) {
            previous.cancel(true);
        }
    }

    private void handleUploadTimeout(FileUploadCollection uploadCollection, DocumentRagCollection documentRagCollection) {
        runItIntoTransaction(() -> {
            // Fails the RAG documents still uploading first, then the batch, both in the same
            // transaction.
            collectionService.failDocumentsWhereStatusIsUploading(documentRagCollection);
            markFileUploadCollectionAsFailed(uploadCollection);
        });
    }

    private void markFileUploadCollectionAsFailed(FileUploadCollection uploadCollection) {
        // Re-reads the batch by id, so one that has meanwhile completed, failed or been deleted is
        // left alone and no failure notice is sent.
        fileCollectionStore.findById(uploadCollection.getId())
                .ifPresent(collection -> {
                    if (UploadCollectionStatus.getIncompleteStatuses().contains(collection.getStatus())) {
                        collection.setStatus(UploadCollectionStatus.FAILED);
                        fileCollectionStore.save(collection);
                        notificationService.notifyCollectionUploadFailed(collection.getUser().getId().toString());
                    }
                });
    }

    private void validateNewCollection(User user) {
        if (!retrieveCollectionsNotProcessedForTheUser(user).isEmpty()) {
            throw new FileUploadCollectionInProgressException("There is an upload collection in place already");
        }
    }

    private FileUploadCollection createNewCollection(List<FileUploadDTO> collection, User user, DocumentRagCollection documentRagCollection) {
        FileUploadCollection uploadCollection = FileUploadCollection.builder()
                .user(user)
                .documentRagCollection(documentRagCollection)
                .status(UploadCollectionStatus.CREATED)
                .files(new ArrayList<>())
                .build();

        // Only LOCAL sources build a FileUpload, each starting in WAITING with its expected chunk
        // count; this list is what later decides when the batch is finished.
        collection.forEach(fileDto -> {
            FileUpload fileUpload = null;
            if (fileDto.getFileSourceEnum() == FileSourceEnum.LOCAL) {
                fileUpload = FileUpload.builder()
                        .collection(uploadCollection)
                        .host(FileSourceEnum.LOCAL)
                        .fileName(fileDto.getFileName())
                        .fileSize(fileDto.getFileSize())
                        .totalChunks(fileDto.getTotalChunks())
                        .status(FileUploadStatus.WAITING)
                        .build();
            }

            if (fileUpload != null) {
                uploadCollection.getFiles().add(fileUpload);
            }
        });

        return uploadCollection;
    }

    /**
     * Incomplete means any status in UploadCollectionStatus.getIncompleteStatuses(). The same set
     * gates new batches, timeouts and startup cleanup.
     */
    public List<FileUploadCollection> retrieveCollectionsNotProcessedForTheUser(User user) {
        return fileCollectionStore.findByUserAndStatus(user, UploadCollectionStatus.getIncompleteStatuses());
    }

    @Transactional
    public void saveChunk(SaveChunkParameters parameters) {
        // Only a CREATED batch qualifies, and the first match is used. If the user has none,
        // get(0) throws and nothing is saved.
        FileUploadCollection uploadCollection = getActiveCollection(parameters.getUser());
        DocumentRagCollection ragCollection = uploadCollection.getDocumentRagCollection();

        // The old timeout is cancelled before the chunk is processed, so a slow write can't be cut
        // short by a timeout firing in the middle of it.
        cancelExistingUploadTimeout(ragCollection);

        // Matches by exact file name. A chunk whose name is not part of the batch throws before
        // anything is written to disk.
        FileUpload fileUpload = findFileUpload(uploadCollection, parameters.getFileName());

        try {
            // Any failure in storing or recording the chunk is caught here and turns the whole
            // file FAILED rather than aborting the request.
            processChunk(ragCollection.getId(), parameters, fileUpload);
        } catch (Exception ex) {
            handleChunkError(parameters, fileUpload, ex);
        }

        // Runs after every chunk, successful or not, so the last file to reach COMPLETED or FAILED
        // is the one that closes the batch.
        updateCollectionStatus(uploadCollection);
        // A fresh timeout is armed only while the batch is still incomplete, so a finished batch
        // leaves no pending task.
        createUploadTimeIfCollectionIncomplete(uploadCollection, ragCollection);
    }

    private void createUploadTimeIfCollectionIncomplete(FileUploadCollection collection, DocumentRagCollection ragCollection) {
        if (UploadCollectionStatus.getIncompleteStatuses().contains(collection.getStatus())) {
            createTimeoutTask(collection, ragCollection);
        }
    }

    private void cancelExistingUploadTimeout(DocumentRagCollection ragCollection) {
        ScheduledFuture<?> future = uploadFileTimeout.get(ragCollection.getId());
        if (future != null) {
            // cancel(true) also interrupts the task if it is already running.
            future.cancel(true);
            uploadFileTimeout.remove(ragCollection.getId());
        }
    }

    private FileUploadCollection getActiveCollection(User user) {
        return fileCollectionStore.findByUserAndStatus(user, List.of(UploadCollectionStatus.CREATED)).get(0);
    }

    private FileUpload findFileUpload(FileUploadCollection collection, String fileName) {
        return collection.getFiles().stream()
                .filter(fileUpload -> fileUpload.getFileName().equals(fileName))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("File not found in the upload in progress"));
    }

    /**
     * The chunk is written to disk before its record is created, so every COMPLETED chunk carries
     * a real path; an IOException here leaves no chunk record behind.
     */
    private void processChunk(Long documentCollectionId, SaveChunkParameters parameters, FileUpload fileUpload) throws IOException {
        String path = fileStorageService.saveChunk(parameters);
        FileUploadChunk chunk = createChunk(parameters, path, fileUpload);

        fileUpload.getChunks().add(chunk);
        updateFileUploadStatus(documentCollectionId, fileUpload, parameters);
        fileUploadStore.save(fileUpload);
    }

    private FileUploadChunk createChunk(SaveChunkParameters parameters, String path, FileUpload fileUpload) {
        return FileUploadChunk.builder()
                .chunkIndex(parameters.getChunkIndex())
                .chunkDataPath(path)
                .status(FileUploadChunkStatus.COMPLETED)
                .fileUpload(fileUpload)
                .build();
    }

    /**
     * A file turns COMPLETED once allChunksCompleted holds after this chunk is added, and only
     * then are the assembly listeners told. The lock is on the service instance, so calls from all
     * requests are serialised.
     */
    private synchronized void updateFileUploadStatus(Long documentCollectionId, FileUpload fileUpload, SaveChunkParameters parameters) {
        if (fileUpload.allChunksCompleted()) {
            fileUpload.setStatus(FileUploadStatus.COMPLETED);
            triggerAssemblyListeners(documentCollectionId, fileUpload, parameters);
        }
    }

    /**
     * Uses the same listeners as assembly but sends a FileReindexEvent, which also carries the
     * upload directory from the parameters.
     */
    public void triggerReindexListeners(Long documentCollectionId, DocumentRag documentRag, ReindexFileParameters parameters) {
        for (OnFileUploadReadToAssemble listener : readToAssembleListeners) {
            listener.onFileUploadReadToAssemble(
                    new FileReindexEvent(documentCollectionId,
                            documentRag,
                            parameters.getUser(),
                            parameters.getFileUploadProcessType(),
                            parameters.getUploadDirectory()));
        }
    }

    private void triggerAssemblyListeners(Long documentCollectionId, FileUpload fileUpload, SaveChunkParameters parameters) {
        for (OnFileUploadReadToAssemble listener : readToAssembleListeners) {
            listener.onFileUploadReadToAssemble(
                    new FileUploadReadyToAssembleEvent(documentCollectionId,
                            fileUpload,
                            parameters.getUser(),
                            parameters.getFileUploadProcessType()));
        }
    }

    /**
     * A single failed chunk marks the whole file FAILED. A chunk record with no path and FAILED
     * status is kept for its index.
     */
    private void handleChunkError(SaveChunkParameters parameters, FileUpload fileUpload, Exception ex) {
        log.error("Error saving chunk: {}", ex.getMessage(), ex);

        FileUploadChunk failedChunk = createFailedChunk(parameters);
        fileUpload.addChunk(failedChunk);
        fileUpload.setStatus(FileUploadStatus.FAILED);
        fileUploadStore.save(fileUpload);
    }

    private FileUploadChunk createFailedChunk(SaveChunkParameters parameters) {
        return FileUploadChunk.builder()
                .chunkIndex(parameters.getChunkIndex())
                .chunkDataPath(null)
                .status(FileUploadChunkStatus.FAILED)
                .build();
    }

    /**
     * The batch is closed only once every file is COMPLETED or FAILED. For example, files
     * [COMPLETED, COMPLETED, FAILED] give FAILED with a failure notice, [COMPLETED, COMPLETED]
     * give COMPLETED, and any WAITING file leaves the status unchanged.
     */
    private synchronized void updateCollectionStatus(FileUploadCollection collection) {
        if (allFilesFromCollectionWereProcessed(collection)) {
            boolean allFilesCompleted = allFilesFromCollectionWereCompleted(collection);

            collection.setStatus(allFilesCompleted ? UploadCollectionStatus.COMPLETED : UploadCollectionStatus.FAILED);
            fileCollectionStore.save(collection);

            if (collection.getStatus().equals(UploadCollectionStatus.COMPLETED)) {
                notificationService.notifyCollectionUploadCompleted(collection.getUser().getId().toString());
            }

            if (collection.getStatus().equals(UploadCollectionStatus.FAILED)) {
                notificationService.notifyCollectionUploadFailed(collection.getUser().getId().toString());
            }
        }
    }

    private boolean allFilesFromCollectionWereProcessed(FileUploadCollection collection) {
        return collection.getFiles().stream()
                .allMatch(f ->
                        FileUploadStatus.COMPLETED.equals(f.getStatus()) ||
                                FileUploadStatus.FAILED.equals(f.getStatus())
                );
    }

    private boolean allFilesFromCollectionWereCompleted(FileUploadCollection collection) {
        return collection.getFiles().stream().allMatch(f -> FileUploadStatus.COMPLETED.equals(f.getStatus()));
    }

    /**
     * The schedule comes from the upload.cleanup.cron property; files older than
     * chunkRetentionMinutes are removed whatever their batch status.
     */
    @Scheduled(cron = "${upload.cleanup.cron}")
    public void deleteOldChunks() {
        log.info("Deleting old chunks...");
        fileStorageService.deleteOldChunks(properties.getChunkRetentionMinutes());
    }

    /**
     * Timeouts live only in memory, so after a restart no task would ever close batches left
     * incomplete. They are deleted instead.
     */
    @PostConstruct
    @Transactional
    public void cleanupOnStartup() {
        log.info("Cleaning up incomplete uploads on startup...");
        cleanupIncompleteUploads();
    }


    /**
     * Cleans stale chunks first, and the finally makes sure the scheduler is stopped even if that
     * cleanup throws. It waits up to 60 seconds for running timeout tasks before forcing them to
     * stop.
     */
    @PreDestroy
    public void shutdown() {
        try {
            deleteOldChunks();
        } finally {
            scheduler.shutdown();
            try {
                if (!scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
            }
        }
    }

    private void cleanupIncompleteUploads() {
        List<FileUploadCollection> incompleteUploads = retrieveAllCollectionsNotProcessed();

        fileCollectionStore.deleteAll(incompleteUploads);
    }

    private List<FileUploadCollection> retrieveAllCollectionsNotProcessed() {
        return fileCollectionStore.findByStatusIn(UploadCollectionStatus.getIncompleteStatuses());
    }

    /**
     * The callback returns null because only the commit or rollback around process matters.
     */
    private void runItIntoTransaction(Runnable process) {
        transactionTemplate.execute(status -> {
            process.run();
            return null;
        });
    }

    public FileUploaderService(
            final FileUploadCollectionStore fileCollectionStore
            , final FileUploadStore fileUploadStore
            , final List<OnFileUploadReadToAssemble> readToAssembleListeners
            , final UploadFileStorageService fileStorageService
            , final CollectionNotificationService notificationService
            , final FileUploadProperties properties
            , final DocumentRagCollectionService collectionService
            , final TransactionTemplate transactionTemplate
    ) {
        this.fileCollectionStore = fileCollectionStore;
        this.fileUploadStore = fileUploadStore;
        this.readToAssembleListeners = readToAssembleListeners;
        this.fileStorageService = fileStorageService;
        this.notificationService = notificationService;
        this.properties = properties;
        this.collectionService = collectionService;
        this.transactionTemplate = transactionTemplate;
    }

    public List<OnFileUploadReadToAssemble> getReadToAssembleListeners() {
        return readToAssembleListeners;
    }
}
