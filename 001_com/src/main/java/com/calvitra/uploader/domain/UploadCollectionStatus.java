/*
 * Status of an upload collection; CREATED and IN_PROGRESS count as incomplete, COMPLETED and
 * FAILED do not.
 */
package com.calvitra.uploader.domain;

import java.util.List;

public enum UploadCollectionStatus {
    CREATED,
    IN_PROGRESS,
    COMPLETED,
    FAILED;

    private static final List<UploadCollectionStatus> INCOMPLETE_STATUSES = List.of(
            CREATED,
            IN_PROGRESS
    );

    /**
     * Returns the shared list built by List.of, so attempts to modify it throw.
     */
    public static List<UploadCollectionStatus> getIncompleteStatuses() {
        return INCOMPLETE_STATUSES;
    }
}
