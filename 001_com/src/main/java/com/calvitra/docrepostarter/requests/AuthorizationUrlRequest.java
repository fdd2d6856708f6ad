/*
 * Values of the sign-in URL. The scope is passed already URL-encoded.
 */
package com.calvitra.docrepostarter.requests;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class AuthorizationUrlRequest {
    private final String tenant;
    private final String clientId;
    private final String scope;
    private final String responseType;
    private final String redirectUrl;
    private final String responseMode;
}
