/*
 * Bundles the inputs for saving one chunk of a file: the chunk data, file name, chunk position,
 * user, notification, and processing type.
 */
package com.calvitra.uploader.domain;

import com.calvitra.domain.User;
import com.calvitra.notification.ClientNotification;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SaveChunkParameters {

    private FileDTO chunk;
    private String fileName;
    private int chunkIndex;
    private User user;
    private ClientNotification notification;
    private FileUploadProcessType fileUploadProcessType;
}
