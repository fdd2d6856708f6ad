/*
 * Holds the data shared by every event that hands a file to the upload listeners: the collection
 * id, the user, the process type and the document file name, all fixed at construction. Each
 * subclass decides how getFile produces the file, either by writing stored content or by joining
 * uploaded chunks. Listeners use the getters to route and record the result.
 */
package com.calvitra.uploader.event;

import com.calvitra.domain.User;
import com.calvitra.uploader.domain.FileUploadProcessType;

import java.io.File;

/**
 * Base class for events that provide a file on disk to be processed
 */
public abstract class FileRetrieval {

    private final Long documentCollectionId;

    private final User user;

    private final FileUploadProcessType processType;

    /**
     * Comes from the subclass's name source, so it can differ from the name of the file actually
     * written, for example by lacking the underscores or the .tmp suffix.
     */
    private final String documentFileName;

    /**
     * Provides the file on disk
     * @return can return null if there's problems writing the file to disk
     */
    public abstract File getFile();

    /**
     * To get the document collection associated with this file upload
     *
     * @return document collection id
     */
    public Long getDocumentCollectionId() {
        return documentCollectionId;
    }

    /**
     * To get user information to whom is performing the file upload
     * @return the user
     */
    public User getUser() {
        return user;
    }


    /**
     * To know the process in which the file was uploaded
     *
     * @return process type
     */
    public FileUploadProcessType getProcessType() {
        return processType;
    }


    /**
     * Document file name without path
     */
    public String getDocumentFileName() {
        return documentFileName;
    }

    /**
     * @param documentCollectionId the document collection id of the file
     * @param user is the current logged in user
     * @param processType is where the file got uploaded originally
     * @param documentFileName the name of document file without path
     */
    public FileRetrieval(final Long documentCollectionId,
                         final User user,
                         final FileUploadProcessType processType,
                         final String documentFileName) {
        this.documentCollectionId = documentCollectionId;
        this.user = user;
        this.processType = processType;
        this.documentFileName = documentFileName;
    }
}
