/*
 * Controller advice that turns any ApiRequestException escaping a controller into a 400 Bad
 * Request. The response body is the exception message, and the upstream response code and text are
 * logged first when error logging is on.
 */
package com.calvitra.exceptions;

import com.calvitra.docrepostarter.exceptions.ApiRequestException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
public class DocRepoApiExceptionHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(DocRepoApiExceptionHandler.class);

    @ExceptionHandler(value = ApiRequestException.class)
    public ResponseEntity<String> handleApiRequestException(ApiRequestException e) {
        // Skips building the formatted string when error logging is disabled. The response below
        // is returned either way.
        if(LOGGER.isErrorEnabled()) {
            String errorMsg = String.format("API response code: %s \tAPI response text: %s",
                                            e.getResponseCode(), e.getResponseText());
            LOGGER.error(errorMsg,e.getMessage(),e);
        }
        // The client sees only the exception message, never the upstream response code or text.
        return ResponseEntity.badRequest().body(e.getMessage());
    }
}
