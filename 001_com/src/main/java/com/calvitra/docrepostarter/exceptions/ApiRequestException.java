/*
 * A document repository call that failed: the message for the user, the HTTP status the
 * repository answered with and its response body.
 */
package com.calvitra.docrepostarter.exceptions;

import org.springframework.http.HttpStatusCode;

public class ApiRequestException extends Exception {
    private final HttpStatusCode responseCode;
    private final String responseText;

    public ApiRequestException(String errorMessage, HttpStatusCode responseCode, String responseText) {
        super(errorMessage);
        this.responseCode = responseCode;
        this.responseText = responseText;
    }

    public String getErrorMessage() {
        return getMessage();
    }

    public HttpStatusCode getResponseCode() {
        return responseCode;
    }

    public String getResponseText() {
        return responseText;
    }
}
