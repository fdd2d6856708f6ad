/*
 * Pairs a File with a message string in a mutable holder; both are null after the no-argument
 * constructor.
 */
package com.calvitra.domain;

import java.io.File;

public class GeneratedFile {
    /**
     * Held by reference only; this class neither creates nor reads the file.
     */
    private File file;
    private String generatedMessage;

    public GeneratedFile() {
    }

    public GeneratedFile(File file, String generatedMessage) {
        this.file = file;
        this.generatedMessage = generatedMessage;
    }

    public File getFile() {
        return file;
    }

    public void setFile(final File file) {
        this.file = file;
    }

    public String getGeneratedMessage() {
        return generatedMessage;
    }

    public void setGeneratedMessage(final String generatedMessage) {
        this.generatedMessage = generatedMessage;
    }
}
