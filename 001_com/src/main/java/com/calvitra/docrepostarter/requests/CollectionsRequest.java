/*
 * Document libraries of a site; the credentials allow a token refresh.
 */
package com.calvitra.docrepostarter.requests;

import com.calvitra.docrepostarter.responses.Site;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CollectionsRequest {
    private final Site site;
    private final String accessToken;
    private final String tenant;
    private final String clientId;
    private final String scope;
    private final String refreshToken;
    private final String clientSecret;
}
