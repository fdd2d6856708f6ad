/*
 * Checked exception offering a no-argument form and a message form.
 */
package com.calvitra.exceptions.graph;

/**
 * Thrown when the input parameters to the Graph API are incorrect.
 */
public class GraphInputException extends Exception {

    public GraphInputException() {
        super("");
    }

    public GraphInputException(final String message) {
        super(message);
    }
}
