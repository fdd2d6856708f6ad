/*
 * Site listing from the configured site URL, paged by limit and skip token; the credentials
 * allow a token refresh.
 */
package com.calvitra.docrepostarter.requests;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SitesRequest {
    private final String accessToken;
    private final String siteUrl;
    private final String tenant;
    private final String clientId;
    private final String scope;
    private final String refreshToken;
    private final String clientSecret;
    private final Integer limit;
    private final String skipToken;
}
