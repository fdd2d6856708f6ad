/*
 * Checked exception that takes a custom message, or by default says the usage tier must be
 * configured at parent account level.
 */
package com.calvitra.exceptions;

public class SetUsageTierAtAccountException extends Exception {

    public SetUsageTierAtAccountException(String string) { super(string); }
    public SetUsageTierAtAccountException() { super("Usage Tier should be configured at parent account level");}
}
