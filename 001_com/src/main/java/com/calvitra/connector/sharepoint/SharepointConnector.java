/*
 * DocumentConnector for SharePoint Online. Sign-in is the OAuth2 authorization-code flow of the
 * Microsoft identity platform for the account's tenant, with the SharePoint site as the token
 * audience; browsing uses SharePoint's Graph-shaped REST API (/_api/v2.0) under the site URL: sites,
 * the site's drives as collections, folder children, file content and the quickXorHash of a file.
 * A collection's path is its drive root and a folder's or file's path is its drive item, both
 * relative to the site API. When a call answers 401 and a refresh token is at hand, the tokens are
 * refreshed once and the call repeated; every answer carries the tokens to keep. The identity
 * endpoint and the scheme of site hosts can be given, so a local service can stand in.
 */
package com.calvitra.connector.sharepoint;

import com.calvitra.connector.sharepoint.helper.JsonHelper;
import com.calvitra.connector.sharepoint.helper.RequestHelper;
import com.calvitra.docrepostarter.DocumentConnector;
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
import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.docrepostarter.responses.SitesResponse;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no token or user state of its own: every call gets its tokens and client credentials from
 * the request object, and hands the tokens to keep back on the response.
 */
public class SharepointConnector implements DocumentConnector {
    /**
     * Suffix appended by both siteUrlApi and siteApi, so every browse URL is a site base, then
     * this, then the resource, for example "/drives/d1/root/children".
     */
    private static final String API = "/_api/v2.0";
    /**
     * Used twice: to cut the token out of a sites nextLink in skipToken, and to put it back on the
     * next sites request, so both sides stay in step.
     */
    private static final String SKIP_TOKEN = "$skiptoken=";

    private final JsonHelper jsonHelper;
    private final RequestHelper requestHelper;
    /**
     * Base of the identity URLs, without a trailing slash because identityUrl adds one; with "E",
     * tenant "T" and operation "token" the URL is "E/T/oauth2/v2.0/token".
     */
    private final String identityEndpoint;
    /**
     * Applied only by siteApi; siteUrlApi keeps whatever scheme the given site URL has.
     */
    private final String siteScheme;

    public SharepointConnector(JsonHelper jsonHelper, RequestHelper requestHelper, String identityEndpoint, String siteScheme) {
        this.jsonHelper = jsonHelper;
        this.requestHelper = requestHelper;
        this.identityEndpoint = identityEndpoint;
        this.siteScheme = siteScheme;
    }

    /**
     * The scope arrives URL-encoded already (e.g. S/.default%20offline_access) and is used as is.
     */
    @Override
    public String getAuthorizationUrl(AuthorizationUrlRequest request) {
        // Every value but scope is URL-encoded here; encoding the scope again would turn its "%20"
        // into "%2520".
        return identityUrl(request.getTenant(), "authorize")
                + "?client_id=" + encode(request.getClientId())
                + "&response_type=" + encode(request.getResponseType())
                + "&redirect_uri=" + encode(request.getRedirectUrl())
                + "&response_mode=" + encode(request.getResponseMode())
                + "&scope=" + request.getScope();
    }

    @Override
    public AccessTokenResponse getAccessToken(AccessTokenRequest request) throws ApiRequestException {
        // Exchanges the authorization code at the token endpoint; the redirect URL must be the one
        // sent with the authorization URL. Missing fields in the answer come back as null.
        return tokens(requestHelper.postForm(identityUrl(request.getTenant(), "token"),
                "grant_type=authorization_code&code=" + encode(request.getCode())
                        + "&redirect_uri=" + encode(request.getRedirectUrl())
                        + credentials(request.getClientId(), request.getClientSecret(), request.getScope())));
    }

    @Override
    public SitesResponse getPaginatedSites(SitesRequest request) throws ApiRequestException {
        // With limit 20 and skip token "a b" the query ends "?search=*&$top=20&$skiptoken=a+b";
        // the token is encoded again because skipToken returned it decoded.
        String url = siteUrlApi(request) + "/sites?search=*"
                + (request.getLimit() != null ? "&$top=" + request.getLimit() : "")
                + (StringUtils.isNotBlank(request.getSkipToken()) ? "&" + SKIP_TOKEN + encode(request.getSkipToken()) : "");
        // Made before the call so call can put the caller's or the refreshed tokens on it.
        SitesResponse response = new SitesResponse();
        // Fetches a single page only; the caller asks for the next one with the returned skip
        // token.
        JsonNode json = call(auth(request), response, token -> requestHelper.getJson(url, token));
        List<Site> sites = new ArrayList<>();
        // When "value" is absent, path gives a missing node that iterates nothing, so the list is
        // empty.
        json.path("value").forEach(site -> sites.add(toSite(site)));
        response.setSites(sites);
        // A null token here means there is no nextLink and this is the last page.
        response.setPagination(new SitesResponse.Pagination(skipToken(jsonHelper.text(json, "@odata.nextLink"))));
        return response;
    }

    @Override
    public SitesResponse getSiteById(SitesRequest request, String siteId) throws ApiRequestException {
        SitesResponse response = new SitesResponse();
        // The site id is appended as given, without encoding.
        String url = siteUrlApi(request) + "/sites/" + siteId;
        JsonNode json = call(auth(request), response, token -> requestHelper.getJson(url, token));
        response.setSites(new ArrayList<>(List.of(toSite(json))));
        return response;
    }

    @Override
    public CollectionsResponse getCollections(CollectionsRequest request) throws ApiRequestException {
        CollectionsResponse response = new CollectionsResponse();
        // All pages are read inside call; if a 401 comes on a later page, getAll starts over from
        // the first page with the new token, and the items collected so far are dropped.
        List<JsonNode> drives = call(auth(request), response, token -> getAll(siteApi(request.getSite()) + "/drives", token));
        // A drive "d1" gets the path "/drives/d1/root", which getFolders and getFiles turn into
        // ".../_api/v2.0/drives/d1/root/children".
        response.setCollections(drives.stream()
                .map(drive -> new CollectionsResponse.CollectionItem(jsonHelper.text(drive, "id"), jsonHelper.text(drive, "name"),
                        "/drives/" + jsonHelper.text(drive, "id") + "/root"))
                .toList());
        return response;
    }

    @Override
    public FoldersResponse getFolders(FoldersRequest request) throws ApiRequestException {
        FoldersResponse response = new FoldersResponse();
        // The path is either a collection path or an itemPath; both name a drive item, so
        // "/children" lists its contents.
        String url = siteApi(request.getSite()) + request.getPath() + "/children";
        List<JsonNode> children = call(auth(request), response, token -> getAll(url, token));
        // Only items with a "folder" facet are kept; getFiles fetches the same children again and
        // keeps the "file" ones.
        response.setFolders(children.stream()
                .filter(item -> item.has("folder"))
                .map(item -> new FoldersResponse.FolderItem(jsonHelper.text(item, "id"), jsonHelper.text(item, "name"),
                        itemPath(item)))
                .toList());
        return response;
    }

    @Override
    public FilesResponse getFiles(FilesRequest request) throws ApiRequestException {
        FilesResponse response = new FilesResponse();
        String url = siteApi(request.getSite()) + request.getPath() + "/children";
        List<JsonNode> children = call(auth(request), response, token -> getAll(url, token));
        // A missing size reads as 0, a missing hash or modification time as null.
        response.setFiles(children.stream()
                .filter(item -> item.has("file"))
                .map(item -> new FilesResponse.FileItem(jsonHelper.text(item, "id"), jsonHelper.text(item, "name"),
                        itemPath(item), item.path("size").asLong(), fileHash(item),
                        instant(jsonHelper.text(item, "lastModifiedDateTime"))))
                .toList());
        return response;
    }

    @Override
    public DocumentResponse getDocument(DocumentRequest request) throws ApiRequestException {
        DocumentResponse response = new DocumentResponse();
        // Content comes back as raw bytes and is not parsed; the file path is an itemPath, to
        // which "/content" is added.
        response.setDocumentBytes(call(auth(request), response,
                token -> requestHelper.getBytes(siteApi(request.getSite()) + request.getFilePath() + "/content", token)));
        return response;
    }

    @Override
    public HashResponse getHash(DocumentRequest request) throws ApiRequestException {
        HashResponse response = new HashResponse();
        // The hash is read from the item's metadata, not from its content; it is null when the
        // item has no quickXorHash.
        response.setHash(fileHash(call(auth(request), response,
                token -> requestHelper.getJson(siteApi(request.getSite()) + request.getFilePath(), token))));
        return response;
    }

    /**
     * Runs the call with the request's access token. On a 401 with a refresh token, new tokens are
     * fetched and the call is repeated once. The tokens used last are put on the response.
     */
    private <T> T call(Auth auth, AccessTokenResponse response, ApiCall<T> apiCall) throws ApiRequestException {
        // Set before the call, so that when no refresh is needed the caller gets its own tokens
        // back and expiresIn stays unset.
        response.setAccessToken(auth.accessToken());
        response.setRefreshToken(auth.refreshToken());
        try {
            return apiCall.apply(auth.accessToken());
        } catch (ApiRequestException e) {
            // Any status other than 401, or a 401 without a refresh token, is rethrown unchanged.
            if (e.getResponseCode().value() != 401 || auth.refreshToken() == null) {
                throw e;
            }
            // If this refresh fails, its exception propagates in place of the first 401.
            AccessTokenResponse tokens = tokens(requestHelper.postForm(identityUrl(auth.tenant(), "token"),
                    "grant_type=refresh_token&refresh_token=" + encode(auth.refreshToken())
                            + credentials(auth.clientId(), auth.clientSecret(), auth.scope())));
            // The refresh answer's values replace the caller's, so a refresh answer without a
            // refresh_token leaves null here.
            response.setAccessToken(tokens.getAccessToken());
            response.setRefreshToken(tokens.getRefreshToken());
            response.setExpiresIn(tokens.getExpiresIn());
            // There is only one retry; a second 401 is not caught.
            return apiCall.apply(tokens.getAccessToken());
        }
    }

    /**
     * Follows @odata.nextLink until the last page.
     */
    private List<JsonNode> getAll(String url, String token) throws ApiRequestException {
        // A fresh list on each run, so a repeat from call does not duplicate items.
        List<JsonNode> items = new ArrayList<>();
        String next = url;
        while (next != null) {
            JsonNode page = requestHelper.getJson(next, token);
            page.path("value").forEach(items::add);
            // The nextLink is an absolute URL used as is with the same token; three pages mean
            // three requests, and the loop ends when it is absent.
            next = jsonHelper.text(page, "@odata.nextLink");
        }
        return items;
    }

    private Site toSite(JsonNode site) {
        URI webUrl = URI.create(jsonHelper.text(site, "webUrl"));
        String name = jsonHelper.text(site, "displayName");
        // displayName is preferred; name is the fallback.
        return new Site(webUrl.getPath(), name != null ? name : jsonHelper.text(site, "name"), webUrl.getAuthority(),
                jsonHelper.text(site, "id"), instant(jsonHelper.text(site, "lastModifiedDateTime")), false);
    }

    private String itemPath(JsonNode item) {
        // Drive "d1" and item "i9" give "/drives/d1/items/i9", resolved against the site API.
        return "/drives/" + jsonHelper.text(item, "parentReference", "driveId") + "/items/" + jsonHelper.text(item, "id");
    }

    private String fileHash(JsonNode item) {
        // Null for items without a file facet or without that hash.
        return jsonHelper.text(item, "file", "hashes", "quickXorHash");
    }

    private AccessTokenResponse tokens(JsonNode json) {
        // text returns value nodes as text, so a numeric expires_in of 3599 becomes "3599".
        return new AccessTokenResponse(jsonHelper.text(json, "access_token"), jsonHelper.text(json, "refresh_token"),
                jsonHelper.text(json, "expires_in"));
    }

    private String identityUrl(String tenant, String operation) {
        return identityEndpoint + "/" + tenant + "/oauth2/v2.0/" + operation;
    }

    private String siteUrlApi(SitesRequest request) {
        return StringUtils.removeEnd(request.getSiteUrl(), "/") + API;
    }

    private String siteApi(Site site) {
        // The scheme comes from the setting, not from the site.
        return siteScheme + "://" + site.getHost() + StringUtils.removeEnd(site.getPath(), "/") + API;
    }

    private static String credentials(String clientId, String clientSecret, String scope) {
        // Client id and secret are encoded; the scope goes raw, as in the authorization URL,
        // because it arrives encoded.
        return "&client_id=" + encode(clientId) + "&client_secret=" + encode(clientSecret) + "&scope=" + scope;
    }

    private static String skipToken(String nextLink) {
        if (nextLink == null || !nextLink.contains(SKIP_TOKEN)) {
            return null;
        }
        // For a nextLink ending "&$skiptoken=abc%3D&$top=20", the cut gives "abc%3D&$top=20", the
        // text before "&" is "abc%3D", and decoding yields "abc=".
        String token = nextLink.substring(nextLink.indexOf(SKIP_TOKEN) + SKIP_TOKEN.length());
        return URLDecoder.decode(StringUtils.substringBefore(token, "&"), StandardCharsets.UTF_8);
    }

    private static Instant instant(String text) {
        // Expects ISO-8601 instant text; any other text throws DateTimeParseException.
        return text != null ? Instant.parse(text) : null;
    }

    private static String encode(String value) {
        // Form encoding in UTF-8, so a space becomes "+".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * These overloads differ only in the request type; each copies the same six values.
     */
    private static Auth auth(SitesRequest r) {
        return new Auth(r.getAccessToken(), r.getRefreshToken(), r.getTenant(), r.getClientId(), r.getClientSecret(),
                r.getScope());
    }

    private static Auth auth(CollectionsRequest r) {
        return new Auth(r.getAccessToken(), r.getRefreshToken(), r.getTenant(), r.getClientId(), r.getClientSecret(),
                r.getScope());
    }

    private static Auth auth(FoldersRequest r) {
        return new Auth(r.getAccessToken(), r.getRefreshToken(), r.getTenant(), r.getClientId(), r.getClientSecret(),
                r.getScope());
    }

    private static Auth auth(FilesRequest r) {
        return new Auth(r.getAccessToken(), r.getRefreshToken(), r.getTenant(), r.getClientId(), r.getClientSecret(),
                r.getScope());
    }

    private static Auth auth(DocumentRequest r) {
        return new Auth(r.getAccessToken(), r.getRefreshToken(), r.getTenant(), r.getClientId(), r.getClientSecret(),
                r.getScope());
    }

    /**
     * Holds the access token for the first try and, for a refresh, the refresh token, tenant,
     * client credentials and scope.
     */
    private record Auth(String accessToken, String refreshToken, String tenant, String clientId, String clientSecret,
                        String scope) {
    }

    /**
     * Like a Function, but apply may throw the checked ApiRequestException that call catches to
     * detect a 401.
     */
    @FunctionalInterface
    private interface ApiCall<T> {
        T apply(String accessToken) throws ApiRequestException;
    }
}
