/*
 * Checks a plaintext password against length and character-class rules. Every broken rule is
 * collected into one WeakPasswordException instead of stopping at the first.
 */
package com.vmware.o11n.controlcenter.auth.password;

import org.apache.commons.lang.StringUtils;

public class PasswordStrengthValidatorImpl implements PasswordStrengthValidator {

    @Override
    public void validateStregth(String plainText) throws WeakPasswordException {

        WeakPasswordException e = new WeakPasswordException();

        // A null password is rejected at once with a single violation, because the later checks
        // would dereference it.
        if (plainText == null) {
            e.addViolation("Password is too short");
            throw e;
        }

        if (plainText.length() < 8) {
            e.addViolation("Password must be at least 8 characters long");
        }

        // containsNone is true when no character from the set appears, so an empty string fails
        // all four class checks as well as the length check.
        if (StringUtils.containsNone(plainText, "1234567890".toCharArray())) {
            e.addViolation("Password must contain at least one digit");
        }

        // Only the listed ASCII punctuation counts; any other symbol, or a non-ASCII character,
        // does not.
        if (StringUtils.containsNone(plainText, "`~!@#$%^&*()_-+={};:\"'\\|,.<>/?".toCharArray())) {
            e.addViolation("Password must contain at least one special character");
        }

        if (StringUtils.containsNone(plainText, "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray())) {
            e.addViolation("Password must contain at least one uppercase letter");
        }

        if (StringUtils.containsNone(plainText, "abcdefghijklmnopqrstuvwxyz".toCharArray())) {
            e.addViolation("Password must contain at least one lowercase letter");
        }

        // The exception is thrown only if some rule was broken; for example "abc" collects the
        // length, digit, special and uppercase violations.
        if (!e.getViolations().isEmpty()) {
            throw e;
        }
    }
}
