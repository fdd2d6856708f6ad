/*
 * Checked exception built from a cause, a message, or both; the cause-only form takes the cause's
 * toString as its message.
 */
package com.calvitra.exceptions;

public class RegistrationServiceException extends Exception {

    public RegistrationServiceException(Exception e) {
        super(e);
    }

    public RegistrationServiceException(String string){
        super(string);
    }

    public RegistrationServiceException(String string, Exception ex){
        super(string, ex);
    }

}
