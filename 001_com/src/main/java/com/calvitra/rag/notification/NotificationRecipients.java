/*
 * Holds the users to notify about one processing action and merges them into one deduplicated set
 * of non-blank IDs. Lombok generates the builder and getters. additionalRecipientIds defaults to
 * an empty set and must not be set to null, or getAllRecipientIds throws.
 */
package com.calvitra.rag.notification;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;

/**
 * Value object representing the recipients for document processing notifications.
 */
@Builder
@Getter
public class NotificationRecipients {

    /**
     * The user who initiated the processing action.
     */
    private final String initiatorUserId;

    /**
     * The owner of the collection being processed.
     */
    private final String collectionOwnerUserId;

    /**
     * Additional users to notify (optional).
     */
    @Builder.Default
    private final Set<String> additionalRecipientIds = new HashSet<>();

    /**
     * Gets all unique recipient IDs, excluding null or empty values.
     *
     * @return set of all recipient IDs
     */
    public Set<String> getAllRecipientIds() {
        final Set<String> allRecipients = new HashSet<>();

        if (this.initiatorUserId != null) {
            allRecipients.add(this.initiatorUserId);
        }

        if (this.collectionOwnerUserId != null) {
            allRecipients.add(this.collectionOwnerUserId);
        }

        // Entries of the additional set can be null or blank; they are removed by the filter below
        // rather than here.
        if (!this.additionalRecipientIds.isEmpty()) {
            allRecipients.addAll(this.additionalRecipientIds);
        }

        // IDs are tested after trimming but kept as they are, so " u1" and "u1" both stay. For
        // example, initiator "u1", owner "u1" and additional {"  ", "u2"} give {"u1", "u2"}.
        return allRecipients.stream()
                .filter(id -> id != null && !id.trim().isEmpty())
                .collect(Collectors.toSet());
    }

    /**
     * Checks if there are any recipients to notify.
     *
     * @return true if there are recipients
     */
    public boolean hasRecipients() {
        // Rebuilds the whole set on every call.
        return !this.getAllRecipientIds().isEmpty();
    }

    /**
     * Creates a NotificationRecipients instance for a single user.
     *
     * @param userId the user ID
     * @return the notification recipients
     */
    public static NotificationRecipients forSingleUser(final String userId) {
        // Both fields hold the same ID, which the set reduces to one entry. A null or blank userId
        // yields no recipients, so the notification overloads send nothing.
        return NotificationRecipients.builder()
                .initiatorUserId(userId)
                .collectionOwnerUserId(userId)
                .build();
    }
}
