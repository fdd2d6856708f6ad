/*
 * EditorException whose message names the target; for example, type "prompt" yields "No changes
 * made to prompt."
 */
package com.calvitra.exceptions;

public class NoChangesMadeException extends EditorException {

    public NoChangesMadeException(String type) {
        super("No changes made to "+type+".");
    }
}
