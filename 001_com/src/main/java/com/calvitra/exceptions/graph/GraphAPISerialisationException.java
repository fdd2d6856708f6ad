/*
 * Checked exception with a no-argument constructor; callers recognise it by its type alone.
 */
package com.calvitra.exceptions.graph;

public class GraphAPISerialisationException extends Exception {

    public GraphAPISerialisationException() {
        super("");
    }
}
