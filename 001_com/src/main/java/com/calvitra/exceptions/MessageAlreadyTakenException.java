/*
 * Checked exception with only the implicit default constructor, so it carries no message or cause.
 */
package com.calvitra.exceptions;

public class MessageAlreadyTakenException extends Exception{
}
