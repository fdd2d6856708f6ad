/*
 * Maps each document-processing state to a fixed event name and sends it through the
 * ClientNotification bean qualified "serverSentEventsService". Each state has three overloads that
 * form a chain: a NotificationRecipients is resolved to a deduplicated ID set, which goes to the
 * collection overload, which loops over users. The collection loops catch and log each user's
 * failure, so one bad recipient does not stop the rest. Single-user overloads call the client
 * directly and let exceptions propagate. The two collection-level states call complete after
 * notify, so the final event is sent before the connection is ended.
 */
package com.calvitra.rag.notification;

import com.calvitra.notification.ClientNotification;

import java.util.Collection;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service for sending Server-Sent Events notifications during document processing.
 * Provides type-safe methods for different document processing states.
 */
@Service
@Slf4j
public class DocumentRagNotificationService {
    /**
     * These strings are passed verbatim as the event name to notify and, for the two collection
     * states, to complete.
     */
    private static final String INDEXING_QUEUE_EVENT = "indexing-queued-event";
    private static final String INDEXING_PROCESSING_EVENT = "indexing-processing-event";
    private static final String INDEXING_COMPLETED_EVENT = "indexing-completed-event";
    private static final String INDEXING_ALREADY_PROCESSED_EVENT = "indexing-already-processed-event";
    private static final String INDEXING_FAILED_EVENT = "indexing-file-failed-event";
    private static final String COLLECTION_COMPLETED_EVENT = "indexing-collection-completed-event";
    private static final String COLLECTION_FAILED_EVENT = "indexing-collection-failed-event";
    private static final String UPLOAD_CHUNK_IN_PROGRESS = "upload-chunk-in-progress-event";

    /**
     * All sends go through this one client; the class keeps no other state, so calls from several
     * threads share only this bean.
     */
    private final ClientNotification notification;

    /**
     * Constructor for dependency injection.
     *
     * @param notification the client notification service
     */
    public DocumentRagNotificationService(@Qualifier("serverSentEventsService")
                                          final ClientNotification notification) {
        this.notification = notification;
    }

    /**
     * Notifies that a document has been queued for processing.
     *
     * @param userId the user ID
     * @param data the notification data
     */
    public void notifyDocumentQueued(final String userId, final Object data) {
        // Unlike the collection overload, an exception from notify is not caught here and reaches
        // the caller.
        notification.notify(userId, INDEXING_QUEUE_EVENT, data);
    }

    /**
     * Notifies that a document has been queued for processing.
     *
     * @param userIds the collection of user IDs
     * @param data the notification data
     */
    public void notifyDocumentQueued(final Collection<String> userIds, final Object data) {
        // A null or empty collection sends nothing, because notifyMultipleUsers returns before the
        // loop.
        notifyMultipleUsers(userIds, INDEXING_QUEUE_EVENT, data);
    }

    /**
     * Notifies that a document has been queued for processing.
     *
     * @param recipients the notification recipients
     * @param data the notification data
     */
    public void notifyDocumentQueued(final NotificationRecipients recipients, final Object data) {
        // A null or empty recipients object is a silent no-op. hasRecipients builds the ID set
        // once and getAllRecipientIds builds it again for the actual send.
        if (recipients != null && recipients.hasRecipients()) {
            notifyDocumentQueued(recipients.getAllRecipientIds(), data);
        }
    }

    /**
     * Notifies that a document is being processed.
     *
     * @param userId the user ID
     * @param data the notification data
     */
    public void notifyDocumentProcessing(final String userId, final Object data) {
        // Sends one processing event to one user, with failures propagating to the caller.
        notification.notify(userId, INDEXING_PROCESSING_EVENT, data);
    }

    /**
     * Notifies that a document is being processed.
     *
     * @param userIds the collection of user IDs
     * @param data the notification data
     */
    public void notifyDocumentProcessing(final Collection<String> userIds, final Object data) {
        notifyMultipleUsers(userIds, INDEXING_PROCESSING_EVENT, data);
    }

    /**
     * Notifies that a document is being processed.
     *
     * @param recipients the notification recipients
     * @param data the notification data
     */
    public void notifyDocumentProcessing(final NotificationRecipients recipients, final Object data) {
        // Initiator and owner with the same ID collapse to one entry in the set, so that user
        // receives a single event.
        if (recipients != null && recipients.hasRecipients()) {
            notifyDocumentProcessing(recipients.getAllRecipientIds(), data);
        }
    }

    /**
     * Notifies that document processing has failed.
     *
     * @param userId the user ID
     * @param data the notification data
     */
    public void notifyDocumentFailed(final String userId, final Object data) {
        // Sends one failure event for a single document; the connection stays open, unlike the
        // collection-level failure.
        notification.notify(userId, INDEXING_FAILED_EVENT, data);
    }

    /**
     * Notifies that document processing has failed.
     *
     * @param userIds the collection of user IDs
     * @param data the notification data
     */
    public void notifyDocumentFailed(final Collection<String> userIds, final Object data) {
        notifyMultipleUsers(userIds, INDEXING_FAILED_EVENT, data);
    }

    /**
     * Notifies that document processing has failed.
     *
     * @param recipients the notification recipients
     * @param data the notification data
     */
    public void notifyDocumentFailed(final NotificationRecipients recipients, final Object data) {
        // Routes through the collection overload, so a failure for one recipient is logged and the
        // others are still notified.
        if (recipients != null && recipients.hasRecipients()) {
            notifyDocumentFailed(recipients.getAllRecipientIds(), data);
        }
    }

    /**
     * Notifies that document processing has completed.
     *
     * @param userId the user ID
     * @param data the notification data
     */
    public void notifyDocumentCompleted(final String userId, final Object data) {
        // Sends one completed event for a single document; only the collection-level states end
        // the connection.
        notification.notify(userId, INDEXING_COMPLETED_EVENT, data);
    }

    /**
     * Notifies that document processing has completed.
     *
     * @param userIds the collection of user IDs
     * @param data the notification data
     */
    public void notifyDocumentCompleted(final Collection<String> userIds, final Object data) {
        notifyMultipleUsers(userIds, INDEXING_COMPLETED_EVENT, data);
    }

    /**
     * Notifies that document processing has completed.
     *
     * @param recipients the notification recipients
     * @param data the notification data
     */
    public void notifyDocumentCompleted(final NotificationRecipients recipients, final Object data) {
        if (recipients != null && recipients.hasRecipients()) {
            notifyDocumentCompleted(recipients.getAllRecipientIds(), data);
        }
    }

    /**
     * Notifies that collection processing has completed and closes the connection.
     *
     * @param userId the user ID
     * @param data the notification data
     */
    public void notifyCollectionCompleted(final String userId, final Object data) {
        // Order matters: the final event is sent before complete ends the user's connection. If
        // notify throws, the exception propagates and complete is not reached.
        notification.notify(userId, COLLECTION_COMPLETED_EVENT, data);
        notification.complete(userId, COLLECTION_COMPLETED_EVENT);
    }

    /**
     * Notifies that collection processing has completed and closes the connection.
     *
     * @param userIds the collection of user IDs
     * @param data the notification data
     */
    public void notifyCollectionCompleted(final Collection<String> userIds, final Object data) {
        // Every user is notified before any is completed. Failures in either loop are only logged,
        // so a user whose notify failed is still completed.
        notifyMultipleUsers(userIds, COLLECTION_COMPLETED_EVENT, data);
        completeMultipleUsers(userIds, COLLECTION_COMPLETED_EVENT);
    }

    /**
     * Notifies that collection processing has completed and closes the connection.
     *
     * @param recipients the notification recipients
     * @param data the notification data
     */
    public void notifyCollectionCompleted(final NotificationRecipients recipients, final Object data) {
        // For recipients {"u1", "u2"}, both users get the completed event, then both connections
        // are completed, in the set's iteration order.
        if (recipients != null && recipients.hasRecipients()) {
            notifyCollectionCompleted(recipients.getAllRecipientIds(), data);
        }
    }

    /**
     * Notifies that collection processing has failed and closes the connection.
     *
     * @param userId the user ID
     * @param data the notification data
     */
    public void notifyCollectionFailed(final String userId, final Object data) {
        // Same order as the completed case: the failure event first, then complete with the same
        // event name.
        notification.notify(userId, COLLECTION_FAILED_EVENT, data);
        notification.complete(userId, COLLECTION_FAILED_EVENT);
    }

    /**
     * Notifies that collection processing has failed and closes the connection.
     *
     * @param userIds the collection of user IDs
     * @param data the notification data
     */
    public void notifyCollectionFailed(final Collection<String> userIds, final Object data) {
        // As with completion, a notify failure for one user is logged and that user is still
        // completed in the second loop.
        notifyMultipleUsers(userIds, COLLECTION_FAILED_EVENT, data);
        completeMultipleUsers(userIds, COLLECTION_FAILED_EVENT);
    }

    /**
     * Notifies that collection processing has failed and closes the connection.
     *
     * @param recipients the notification recipients
     * @param data the notification data
     */
    public void notifyCollectionFailed(final NotificationRecipients recipients, final Object data) {
        // No recipients means no event and no complete, so any open connections are left as they
        // are.
        if (recipients != null && recipients.hasRecipients()) {
            notifyCollectionFailed(recipients.getAllRecipientIds(), data);
        }
    }

    /**
     * Notifies that a document has already been processed.
     *
     * @param userId the user ID
     * @param data the notification data
     */
    public void notifyDocumentAlreadyProcessed(final String userId, final Object data) {
        // Sends the already-processed event to one user and leaves the connection open.
        notification.notify(userId, INDEXING_ALREADY_PROCESSED_EVENT, data);
    }

    /**
     * Notifies that a document has already been processed.
     *
     * @param userIds the collection of user IDs
     * @param data the notification data
     */
    public void notifyDocumentAlreadyProcessed(final Collection<String> userIds, final Object data) {
        notifyMultipleUsers(userIds, INDEXING_ALREADY_PROCESSED_EVENT, data);
    }

    /**
     * Notifies that a document has already been processed.
     *
     * @param recipients the notification recipients
     * @param data the notification data
     */
    public void notifyDocumentAlreadyProcessed(final NotificationRecipients recipients, final Object data) {
        // Delegates through the ID set, so duplicate or blank IDs never reach the client.
        if (recipients != null && recipients.hasRecipients()) {
            notifyDocumentAlreadyProcessed(recipients.getAllRecipientIds(), data);
        }
    }

    /**
     * Notifies chunk upload progress.
     *
     * @param userId the user ID
     * @param data the notification data
     */
    public void notifyChunkUploadInProgress(final String userId, final Object data) {
        // Sends one chunk upload progress event to one user; it can be called many times, since
        // nothing here ends the connection.
        notification.notify(userId, UPLOAD_CHUNK_IN_PROGRESS, data);
    }

    /**
     * Notifies chunk upload progress.
     *
     * @param userIds the collection of user IDs
     * @param data the notification data
     */
    public void notifyChunkUploadInProgress(final Collection<String> userIds, final Object data) {
        notifyMultipleUsers(userIds, UPLOAD_CHUNK_IN_PROGRESS, data);
    }

    /**
     * Notifies chunk upload progress.
     *
     * @param recipients the notification recipients
     * @param data the notification data
     */
    public void notifyChunkUploadInProgress(final NotificationRecipients recipients, final Object data) {
        // An empty recipient set skips the send entirely rather than calling the client with no
        // users.
        if (recipients != null && recipients.hasRecipients()) {
            notifyChunkUploadInProgress(recipients.getAllRecipientIds(), data);
        }
    }

    /**
     * Notifies multiple users about an event.
     *
     * @param userIds the user IDs to notify
     * @param event the event name
     * @param data the notification data
     */
    private void notifyMultipleUsers(final Collection<String> userIds, final String event, final Object data) {
        // Guarding here lets every collection overload accept null without checking it first.
        if (userIds == null || userIds.isEmpty()) {
            return;
        }

        // Users are visited in the collection's iteration order, which is unspecified for the
        // HashSet built by NotificationRecipients.
        for (final String userId : userIds) {
            try {
                notification.notify(userId, event, data);
            } catch (final Exception e) {
                log.error("Failed to notify user {} for event {}", userId, event, e);
            }
        }
    }

    /**
     * Completes connections for multiple users.
     *
     * @param userIds the user IDs
     * @param event the event name
     */
    private void completeMultipleUsers(final Collection<String> userIds, final String event) {
        // The same guard as notifyMultipleUsers, so completing an empty or null collection does
        // nothing.
        if (userIds == null || userIds.isEmpty()) {
            return;
        }

        for (final String userId : userIds) {
            try {
                // The event name is passed through to complete for each user, one user at a time.
                notification.complete(userId, event);
            } catch (final Exception e) {
                log.error("Failed to complete notification for user {} for event {}", userId, event, e);
            }
        }
    }
}
