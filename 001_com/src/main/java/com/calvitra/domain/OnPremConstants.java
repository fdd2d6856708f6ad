/*
 * Holds the default account name; the private constructor throws, so even reflection cannot create
 * an instance.
 */
package com.calvitra.domain;

/**
 * On Prem constants. This class cannot be instantiated.
 *
 */
public final class OnPremConstants {
    private OnPremConstants() { throw new AssertionError(); }
    public static final String DEFAULT_ACCOUNT_NAME = "default";
}
