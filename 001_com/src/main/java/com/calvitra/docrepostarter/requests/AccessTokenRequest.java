/*
 * Exchange of the sign-in code for tokens.
 */
package com.calvitra.docrepostarter.requests;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * All six fields are Strings, so the generated all-arguments constructor cannot catch swapped
 * values; pass them in declared order.
 */
@Getter
@AllArgsConstructor
public class AccessTokenRequest {
    private final String tenant;
    private final String clientId;
    private final String scope;
    private final String redirectUrl;
    private final String code;
    private final String clientSecret;
}
