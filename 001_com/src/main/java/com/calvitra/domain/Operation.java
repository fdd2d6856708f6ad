/*
 * Lists two operation kinds: email confirmation and password reset.
 */
package com.calvitra.domain;

public enum Operation {
    EMAIL_CONFIRMATION,
    RESET_PASSWORD;
}
