/*
 * Checked exception that may also keep a raw OAuth response string, which getOAuthResponse
 * returns.
 */
package com.calvitra.exceptions.graph;

public class ClientCredentialException extends Exception {
    /**
     * Only the two-argument constructor sets this; the other constructors leave it null.
     */
    String oAuthResponse;

    public ClientCredentialException() {
        super("");
    }

    public ClientCredentialException(String message) {
        super(message);
    }

    public ClientCredentialException(String message,String oAuthResponseStr) {
        super(message);
        oAuthResponse = oAuthResponseStr;
    }

    public String getOAuthResponse() {
        return oAuthResponse;
    }
}
