/*
 * A file of a site, addressed by the path the file listing gave it.
 */
package com.calvitra.docrepostarter.requests;

import com.calvitra.docrepostarter.responses.Site;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DocumentRequest {
    private final Site site;
    private final String filePath;
    private final String accessToken;
    private final String tenant;
    private final String clientId;
    private final String scope;
    private final String refreshToken;
    private final String clientSecret;
}
