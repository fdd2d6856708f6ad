/*
 * Checked exception that also records which user holds the lock, readable through getLockedByUser.
 */
package com.calvitra.exceptions;

public class LockEntityException extends Exception {

    /**
     * Set once in the constructor and null whenever the caller passes null.
     */
    private final String lockedByUser;

    public LockEntityException(final String message, final String lockedByUser){
        super(message);
        this.lockedByUser = lockedByUser;
    }

    public String getLockedByUser() {
        return this.lockedByUser;
    }

}
