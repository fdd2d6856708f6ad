/*
 * String constants naming lockable entities; the private constructor means the class is never
 * instantiated.
 */
package com.calvitra.locksystem.domain;

public class LockableEntities {

    public static final String IGNORING_LIST = "IGNORING_LIST";
    public static final String WATCHWORDS = "WATCHWORDS";
    public static final String PROMPTS = "PROMPTS";

    private LockableEntities() {
    }
}
