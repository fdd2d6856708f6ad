/*
 * Sends one of three fixed upload-collection events to a single user through the
 * ClientNotification bean named serverSentEventsService. Each method maps one stage, started,
 * completed or failed, to its event name and sends an empty payload, so clients learn the state
 * from the event name alone.
 */
package com.calvitra.uploader.service;

import com.calvitra.notification.ClientNotification;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service for sending notifications about collection upload status changes.
 * Uses server-sent events to notify clients about upload start, completion and failure.
 */
@Service
public class CollectionNotificationService {

    // Event types for different collection upload states
    private static final String COLLECTION_UPLOADED_STARTED_EVENT = "upload-collection-started-event";
    private static final String COLLECTION_UPLOADED_COMPLETED_EVENT = "upload-collection-completed-event";
    private static final String COLLECTION_UPLOADED_FAILED_EVENT = "upload-collection-failed-event";

    private final ClientNotification notification;

    public CollectionNotificationService(@Qualifier("serverSentEventsService") ClientNotification notification) {
        this.notification = notification;
    }

    /**
     * Notifies the user that collection upload has started.
     * 
     * @param userId The identifier of the user to notify
     */
    public void notifyCollectionUploadStarted(final String userId) {
        // The payload is an empty string, and the userId is passed on unchanged as the recipient
        // key.
        notification.notify(userId, COLLECTION_UPLOADED_STARTED_EVENT, "");
    }
    
    /**
     * Notifies the user that collection upload has completed successfully.
     * 
     * @param userId The identifier of the user to notify
     */
    public void notifyCollectionUploadCompleted(final String userId) {
        notification.notify(userId, COLLECTION_UPLOADED_COMPLETED_EVENT, "");
    }
    
    /**
     * Notifies the user that collection upload has failed.
     * 
     * @param userId The identifier of the user to notify
     */
    public void notifyCollectionUploadFailed(final String userId) {
        notification.notify(userId, COLLECTION_UPLOADED_FAILED_EVENT, "");
    }
}
