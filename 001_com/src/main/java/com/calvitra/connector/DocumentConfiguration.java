/*
 * Exposes the client credentials and scope a document connector uses to authenticate.
 */
package com.calvitra.connector;

public interface DocumentConfiguration {
    String getTenant();
    String getClientId();
    String getRedirectUrl();
    String getClientSecret();
    String getScope();
}
