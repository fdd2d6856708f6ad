/*
 * Pairs a newly created upload collection with the process type it was created for; both fields
 * are set once in the constructor and only read afterwards.
 */
package com.calvitra.uploader.event;

import com.calvitra.uploader.domain.FileUploadCollection;
import com.calvitra.uploader.domain.FileUploadProcessType;

/**
 * Event for a newly created FileUploadCollection together with its process type.
 */
public class FileUploadCollectionCreatedEvent {
    private final FileUploadCollection collection;
    private final FileUploadProcessType process;
    
    /**
     * Creates a new FileUploadCollectionCreatedEvent.
     *
     * @param collection the FileUploadCollection that was created
     * @param process the type of process associated with the collection
     */
    public FileUploadCollectionCreatedEvent(FileUploadCollection collection, FileUploadProcessType process) {
        this.collection = collection;
        this.process = process;
    }
    
    /**
     * Gets the FileUploadCollection that was created.
     *
     * @return the created FileUploadCollection
     */
    public FileUploadCollection getCollection() {
        return collection;
    }
    
    /**
     * Gets the type of process associated with the collection.
     *
     * @return the process type
     */
    public FileUploadProcessType getProcess() {
        return process;
    }
}
