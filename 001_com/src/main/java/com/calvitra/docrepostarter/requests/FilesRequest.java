/*
 * Files in the folder at path (a collection's or folder's path) in a site.
 */
package com.calvitra.docrepostarter.requests;

import com.calvitra.docrepostarter.responses.Site;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class FilesRequest {
    private final String accessToken;
    private final String tenant;
    private final String clientId;
    private final String scope;
    private final String refreshToken;
    private final String clientSecret;
    private final String path;
    private final Site site;
}
