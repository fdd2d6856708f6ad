/*
 * Downloads SharePoint documents of a RAG collection on a pool of five threads, writes each to the
 * configured directory and hands the saved file to every registered listener. Request-bound data
 * (the session user, the account's SharePoint settings and the session-scoped tokens) is read on
 * the calling thread before tasks are submitted, because worker threads have no request. Any
 * failure becomes a failure notification plus a FAILED status update run inside a transaction. A
 * cron job and shutdown queue removal of files older than the retention time.
 */
package com.calvitra.sharepoint.downloader;

import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.DocumentResponse;
import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.domain.User;
import com.calvitra.llm.SharepointSettings;
import com.calvitra.rag.domain.DocumentRag;
import com.calvitra.rag.domain.DocumentRagCollection;
import com.calvitra.rag.domain.DocumentRagProcessingStatus;
import com.calvitra.rag.notification.DocumentRagNotificationService;
import com.calvitra.rag.notification.NotificationRecipients;
import com.calvitra.rag.service.DocumentRagStatusManager;
import com.calvitra.rag.service.IndexFile;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.DocRepoService;
import com.calvitra.sharepoint.downloader.properties.SharepointFileDownloadProperties;
import com.calvitra.utils.FileUtils;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class SharepointDownloaderService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SharepointDownloaderService.class);
    /**
     * getObject resolves the session-scoped bean, so it needs an active HTTP session on the
     * calling thread.
     */
    private final ObjectFactory<SharepointSessionToken> sessionScopedBeanFactory;
    private final List<OnSharepointFileDownloaded> listeners;
    private final SharepointFileDownloadProperties sharepointFileDownloadProperties;
    private final DocRepoService docRepoService;
    private final AuthenticationService authenticationService;
    private final DocumentRagStatusManager statusManager;
    private final DocumentRagNotificationService notification;
    private final TransactionTemplate transactionTemplate;
    /**
     * Shared by download tasks and cleanup; five threads cap how many downloads run at once.
     */
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(5);

    public void downloadSharepointFilesByDocumentRag(DocumentRagCollection collection, List<DocumentRag> documents) {
        var sharepointSettings = authenticationService.getSessionUser().getAccount().getSharepointSettings();
        var sessionBean = sessionScopedBeanFactory.getObject();
        var token = sessionBean.getAuthorizationTokens();
        var initiator = authenticationService.getSessionUser();

        // Each document is its own task, so one failure doesn't stop the others, and the method
        // returns before any download finishes.
        documents.forEach(documentRag ->
                executorService.submit(() -> {
                    try {
                        downloadSharepointFile(collection.getId(), documentRag, token, sharepointSettings, initiator);
                    } catch (Exception ex) {
                        handleSharepointExceptions(ex, collection, documentRag, initiator);
                    }
                })
        );
    }

    /**
     * Worker threads have no surrounding transaction, so TransactionTemplate opens one; the
     * callback returns null since no result is needed.
     */
    private void runItIntoTransaction(Runnable process) {
        transactionTemplate.execute(status -> {
            process.run();
            return null;
        });
    }

    protected void handleSharepointExceptions(Exception ex, DocumentRagCollection collection, DocumentRag documentRag, User initiator) {
        // An ApiRequestException carries its own message to the user; any other exception gets
        // generic text.
        if (ex instanceof ApiRequestException e) {
            notifyAndUpdateStatus(initiator, collection, documentRag, e.getErrorMessage());
        } else {
            notifyAndUpdateStatus(initiator, collection, documentRag, "Cannot index this file please contact support");
        }
    }

    private void notifyAndUpdateStatus(User user, DocumentRagCollection collection, DocumentRag documentRag, String message) {
        // Both the initiator and the collection owner are addressed by id.
        NotificationRecipients recipients = NotificationRecipients.builder()
                .initiatorUserId(user.getId().toString())
                .collectionOwnerUserId(collection.getUser().getId().toString())
                .build();

        notification.notifyDocumentFailed(
                recipients,
                new IndexFile(documentRag.getId(),
                        documentRag.getHash().trim(),
                        documentRag.getName(),
                        message
                )
        );

        // The notification goes out before the status change is committed.
        runItIntoTransaction(() -> statusManager.updateStatus(recipients, collection, documentRag, DocumentRagProcessingStatus.FAILED, message));
    }

    private void downloadSharepointFile(Long documentCollectionId, DocumentRag document, AccessTokenResponse token, SharepointSettings sharepointSettings, User initiator) throws ApiRequestException, IOException {
        Site site = new Site(document.getSharepointSitePath(), "", document.getSharepointSiteHost());
        DocumentResponse downloadedDocument = docRepoService.getDocument(document.getPath(), site, token.getAccessToken(), token.getRefreshToken(), sharepointSettings);

        // Normalizing both paths rejects names that escape the directory: with directory /data/sp
        // and name ../etc/x the file normalizes to /data/etc/x, which doesn't start with /data/sp,
        // so IOException is thrown. An empty name resolves to the directory itself and is rejected
        // too.
        var baseDirectory = Paths.get(sharepointFileDownloadProperties.getDirectory() + File.separator).toAbsolutePath().normalize();
        var filePath = Paths.get(sharepointFileDownloadProperties.getDirectory() + File.separator + document.getName());
        var normalizedFilePath = filePath.toAbsolutePath().normalize();
        if (!normalizedFilePath.startsWith(baseDirectory) || normalizedFilePath.equals(baseDirectory)) {
            throw new IOException("Invalid document name: " + document.getName());
        }
        filePath = filePath.resolveSibling(document.getId() + "_" + filePath.getFileName());
        byte[] documentBytes = downloadedDocument.getDocumentBytes();

        // Files.write truncates an existing file of the same name; the document id prefix keeps
        // documents of the same name from different folders or sites apart, in the checked folder.
        Files.write(filePath, documentBytes);

        SharepointFileDownloadedEvent data = new SharepointFileDownloadedEvent(
                documentCollectionId,
                new File(String.valueOf(filePath)),
                document,
                initiator);

        // Listeners run in order on the worker thread; if one throws, the rest are skipped and the
        // document is marked FAILED even though the file was written.
        for (OnSharepointFileDownloaded listener : listeners) {
            listener.onFileDownloadedSharepoint(data);
        }
    }

    /**
     * Runs on the caller's thread and needs its session; it fetches only the remote hash and
     * writes no file.
     */
    public String getSharepointHash(DocumentRag document) throws ApiRequestException {
        var sharepointSettings = authenticationService.getSessionUser().getAccount().getSharepointSettings();
        var sessionBean = sessionScopedBeanFactory.getObject();
        var token = sessionBean.getAuthorizationTokens();

        Site site = new Site(document.getSharepointSitePath(), "", document.getSharepointSiteHost());
        return docRepoService.getHash(document.getPath(), site, token.getAccessToken(), token.getRefreshToken(), sharepointSettings).getHash();
    }

    /**
     * Unlike getSharepointHash, takes token and settings as arguments, so it reads nothing from
     * the session and writes no file.
     */
    public byte[] getSharepointFileBytes(DocumentRag document, AccessTokenResponse token, SharepointSettings sharepointSettings) throws ApiRequestException {
        Site site = new Site(document.getSharepointSitePath(), "", document.getSharepointSiteHost());
        DocumentResponse downloadedDocument = docRepoService.getDocument(document.getPath(), site, token.getAccessToken(), token.getRefreshToken(), sharepointSettings);
        return downloadedDocument.getDocumentBytes();
    }

    /**
     * The cron expression comes from the upload.cleanup.cron property; deletion runs on the pool,
     * so the scheduler thread returns at once.
     */
    @Scheduled(cron = "${upload.cleanup.cron}")
    public void deleteOldSharepointFiles() {
        LOGGER.info("Deleting old Sharepoint files from download folder {}...", sharepointFileDownloadProperties.getDirectory());

        executorService.submit(() ->
                FileUtils.deleteOldSharepointFilesFromFilesystem(sharepointFileDownloadProperties.getDirectory(), sharepointFileDownloadProperties.getRetentionMinutes())
        );
    }

    @PreDestroy
    public void shutdown() {
        // Queues one last cleanup; shutdown still runs queued tasks, then waits up to 60 seconds
        // before interrupting whatever remains.
        deleteOldSharepointFiles();
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Spring fills listeners with every OnSharepointFileDownloaded bean in the context.
     */
    public SharepointDownloaderService(final ObjectFactory<SharepointSessionToken> sessionScopedBeanFactory, final List<OnSharepointFileDownloaded> listeners, final SharepointFileDownloadProperties sharepointFileDownloadProperties, final DocRepoService docRepoService, final AuthenticationService authenticationService, final DocumentRagStatusManager statusManager, final DocumentRagNotificationService notification, final TransactionTemplate transactionTemplate) {
        this.sessionScopedBeanFactory = sessionScopedBeanFactory;
        this.listeners = listeners;
        this.sharepointFileDownloadProperties = sharepointFileDownloadProperties;
        this.docRepoService = docRepoService;
        this.authenticationService = authenticationService;
        this.statusManager = statusManager;
        this.notification = notification;
        this.transactionTemplate = transactionTemplate;
    }
}
