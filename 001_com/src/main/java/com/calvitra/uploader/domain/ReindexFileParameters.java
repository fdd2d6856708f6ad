/*
 * Bundles the inputs for reindexing one stored file: its name, upload directory, owning user,
 * notification to send, and processing type.
 */
package com.calvitra.uploader.domain;

import com.calvitra.domain.User;
import com.calvitra.notification.ClientNotification;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ReindexFileParameters {

    private String fileName;
    private String uploadDirectory;
    private User user;
    private ClientNotification notification;
    private FileUploadProcessType fileUploadProcessType;
}
