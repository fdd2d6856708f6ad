/*
 * Replaces any non-blank secret with a fixed eight-asterisk placeholder and tests whether a value
 * equals that placeholder.
 */
package com.calvitra.security;

/**
 * Placeholder shown in place of a stored secret.
 */
public final class SecretMask {
    public static final String MASK = "********";

    private SecretMask() {}

    // return the masked sentinel whenever a secret exists; the input itself when null or blank
    public static String redact(String secret) {
        return (secret == null || secret.isBlank()) ? secret : MASK;
    }

    /**
     * Exact match only; null gives false.
     */
    public static boolean isMask(String value) {
        return MASK.equals(value);
    }
}
