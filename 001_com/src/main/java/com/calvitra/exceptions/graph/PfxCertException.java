/*
 * Checked exception offering a no-argument form and a message form.
 */
package com.calvitra.exceptions.graph;

public class PfxCertException extends Exception {
    public PfxCertException() {
        super("");
    }
    public PfxCertException(final String message) {
        super(message);
    }
}
