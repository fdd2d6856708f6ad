/*
 * ApiGetException subtype for a cancelled scan; the no-argument constructor supplies a fixed
 * cancellation message.
 */
package com.calvitra.exceptions;

public class ApiCancelException extends ApiGetException {

    public ApiCancelException(String message) {
        super(message);
    }

    public ApiCancelException() {
        super("Scan cancelled by user");
    }

}
