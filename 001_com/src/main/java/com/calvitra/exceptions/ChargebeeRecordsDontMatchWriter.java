package com.calvitra.exceptions;

/**
 * Checked exception that always has an empty message; callers rely on the type alone.
 */
public class ChargebeeRecordsDontMatchWriter extends Exception {

    public ChargebeeRecordsDontMatchWriter() {
        super("");
    }
}
