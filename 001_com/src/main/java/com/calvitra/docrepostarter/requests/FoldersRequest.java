/*
 * Sub-folders of the folder at path (a collection's or folder's path) in a site.
 */
package com.calvitra.docrepostarter.requests;

import com.calvitra.docrepostarter.responses.Site;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class FoldersRequest {
    private final Site site;
    private final String path;
    private final String accessToken;
    private final String tenant;
    private final String clientId;
    private final String scope;
    private final String refreshToken;
    private final String clientSecret;
}
