package com.calvitra.exceptions;

/**
 * Checked exception with an empty message, so only its type identifies the failure.
 */
public class BulkUserRoleCsvDataInvalidException extends Exception {

    public BulkUserRoleCsvDataInvalidException() {
        super("");
    }

}
