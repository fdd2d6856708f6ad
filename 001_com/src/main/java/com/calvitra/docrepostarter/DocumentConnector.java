/*
 * A document repository reached with OAuth2 authorization-code sign-in: the sign-in URL and token
 * exchange, then browsing sites, collections, folders and files and reading a file's content or
 * hash. Every browsing answer carries the tokens to keep, which differ from the ones sent when the
 * connector had to refresh them.
 */
package com.calvitra.docrepostarter;

import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.requests.AccessTokenRequest;
import com.calvitra.docrepostarter.requests.AuthorizationUrlRequest;
import com.calvitra.docrepostarter.requests.CollectionsRequest;
import com.calvitra.docrepostarter.requests.DocumentRequest;
import com.calvitra.docrepostarter.requests.FilesRequest;
import com.calvitra.docrepostarter.requests.FoldersRequest;
import com.calvitra.docrepostarter.requests.SitesRequest;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.CollectionsResponse;
import com.calvitra.docrepostarter.responses.DocumentResponse;
import com.calvitra.docrepostarter.responses.FilesResponse;
import com.calvitra.docrepostarter.responses.FoldersResponse;
import com.calvitra.docrepostarter.responses.HashResponse;
import com.calvitra.docrepostarter.responses.SitesResponse;

public interface DocumentConnector {

    String getAuthorizationUrl(AuthorizationUrlRequest request);

    AccessTokenResponse getAccessToken(AccessTokenRequest request) throws ApiRequestException;

    SitesResponse getPaginatedSites(SitesRequest request) throws ApiRequestException;

    SitesResponse getSiteById(SitesRequest request, String siteId) throws ApiRequestException;

    CollectionsResponse getCollections(CollectionsRequest request) throws ApiRequestException;

    FoldersResponse getFolders(FoldersRequest request) throws ApiRequestException;

    FilesResponse getFiles(FilesRequest request) throws ApiRequestException;

    DocumentResponse getDocument(DocumentRequest request) throws ApiRequestException;

    HashResponse getHash(DocumentRequest request) throws ApiRequestException;
}
