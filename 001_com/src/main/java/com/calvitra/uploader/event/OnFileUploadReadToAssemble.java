/*
 * Callback through which listeners receive a FileRetrieval and get the file from it with getFile.
 */
package com.calvitra.uploader.event;

public interface OnFileUploadReadToAssemble {
    /**
     * Handles a file that is ready to be processed
     * User has to implement the file processing logic
     *
     * @param fileReady FileRetrieval object providing the file
     */
    void onFileUploadReadToAssemble(final FileRetrieval fileReady);
}
