/*
 * Checked, fully immutable exception for a failed scan-by-email, carrying the error type plus at
 * most one detail: a document name or a new-user flag. The message is always empty. Each
 * constructor fills one optional detail and leaves the other at its default, so no instance has
 * both a name and a true flag.
 */
package com.calvitra.exceptions;

import com.calvitra.service.EmailService;

public class FailedScanByEmailException extends Exception {
    private final EmailService.ScanByEmailErrorType scanByEmailErrorType;
    private final String docName;
    private final boolean newUserCreated;

    /**
     * Only the error type is set; the name is null and the flag is false.
     */
    public FailedScanByEmailException(EmailService.ScanByEmailErrorType scanByEmailErrorType) {
        super("");
        this.scanByEmailErrorType = scanByEmailErrorType;
        this.docName = null;
        this.newUserCreated = false;
    }

    /**
     * Adds the document name; the flag stays false.
     */
    public FailedScanByEmailException(EmailService.ScanByEmailErrorType scanByEmailErrorType, String docName) {
        super("");
        this.scanByEmailErrorType = scanByEmailErrorType;
        this.docName = docName;
        this.newUserCreated = false;
    }

    /**
     * Adds the new-user flag; the name stays null, so getDocName returns null for these instances.
     */
    public FailedScanByEmailException(EmailService.ScanByEmailErrorType scanByEmailErrorType, boolean newUserCreated) {
        super("");
        this.scanByEmailErrorType = scanByEmailErrorType;
        this.docName = null;
        this.newUserCreated = newUserCreated;
    }

    public EmailService.ScanByEmailErrorType getScanByEmailErrorType() { return scanByEmailErrorType; }

    public String getDocName() { return docName; }

    public boolean isNewUserCreated() { return newUserCreated; }
}
