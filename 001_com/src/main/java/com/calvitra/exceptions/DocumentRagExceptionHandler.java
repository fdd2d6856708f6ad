/*
 * Controller advice that maps the two unchecked document RAG exceptions to HTTP responses: a
 * service failure becomes 400 Bad Request and a refused connection becomes 503 Service
 * Unavailable. Each handler logs the wrapped cause, then returns a plain-text body made of a fixed
 * prefix and the exception message.
 */
package com.calvitra.exceptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
public class DocumentRagExceptionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentRagExceptionHandler.class);

    @ExceptionHandler(value = DocumentRagApiServiceException.class)
    public ResponseEntity<String> handleDocumentRagApiException(DocumentRagApiServiceException e) {
        // Logs the cause rather than the wrapper, so the logged trace starts at the underlying
        // error.
        LOGGER.error("Something went wrong when accessing the document RAG service.", e.getCause());
        // The body is a fixed prefix followed by the exception message.
        return ResponseEntity.badRequest().body("Something went wrong when accessing document RAG service. Cause: " + e.getMessage());
    }

    @ExceptionHandler(value = DocumentRagApiConnectionException.class)
    public ResponseEntity<String> handleDocumentRagApiConnectionException(DocumentRagApiConnectionException e) {
        LOGGER.error("The Document RAG service refused the connection.", e.getCause());
        // Same body layout as above, but with status 503 given as a bare code.
        return ResponseEntity.status(503).body("Document RAG service refused the connection. Cause: "  + e.getMessage());
    }
}
