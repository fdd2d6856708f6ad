/*
 * Checked exception describing a scan-by-email error. The error type, document name and document
 * type are fixed at construction, while the new-user flag starts false and can be changed later.
 * The message is always empty, so callers read these fields instead of getMessage.
 */
package com.calvitra.exceptions;

import com.calvitra.service.EmailService;

public class EmailScanReturnedErrorException extends Exception {

    private final EmailService.ScanByEmailErrorType scanByEmailErrorType;
    /**
     * The only mutable field, changed through setNewUserCreated after the exception exists.
     */
    private boolean newUserCreated;
    private final String docName;
    private final String docType;

    public EmailScanReturnedErrorException(EmailService.ScanByEmailErrorType scanByEmailErrorType, String docName, String docType) {
        super("");
        this.scanByEmailErrorType = scanByEmailErrorType;
        this.docName = docName;
        this.docType = docType;
        // Always starts false; no constructor accepts the flag.
        this.newUserCreated = false;
    }

    public EmailService.ScanByEmailErrorType getScanByEmailErrorType() {
        return scanByEmailErrorType;
    }

    public boolean isNewUserCreated() {
        return newUserCreated;
    }

    public void setNewUserCreated(final boolean newUserCreated) {
        this.newUserCreated = newUserCreated;
    }

    public String getDocName() {
        return docName;
    }

    public String getDocType() {
        return docType;
    }
}
