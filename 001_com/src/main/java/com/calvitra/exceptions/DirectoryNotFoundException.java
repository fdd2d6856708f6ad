package com.calvitra.exceptions;

public class DirectoryNotFoundException extends Exception {

    public DirectoryNotFoundException() {
        super("No folder found in $HOME/license");
    }

    public DirectoryNotFoundException(String folder) {
        super("No folder found in " + folder);
    }
}
