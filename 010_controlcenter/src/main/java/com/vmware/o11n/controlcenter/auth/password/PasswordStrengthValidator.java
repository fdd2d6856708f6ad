/*
 * Contract that rejects a weak plaintext password by throwing WeakPasswordException.
 */
package com.vmware.o11n.controlcenter.auth.password;

public interface PasswordStrengthValidator {

    void validateStregth(String plainText) throws WeakPasswordException;

}
