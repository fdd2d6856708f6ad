/*
 * Wraps the SharePoint document connector for the web layer. Each public method gets the
 * SharePoint connector, and usually its stored configuration, from the factory. It packs tenant,
 * client id, scope, client secret and the caller's tokens into a request object and returns the
 * connector's response. The sign-in flow runs in order: getAuthorizationUrl sends the user to sign
 * in, getAccessToken trades the returned code for tokens, and updateAccessToken stores them in the
 * HTTP session. getAuthorizationTokens reads them back for the site, collection, folder, file,
 * document and hash calls. Session attributes are the only state shared between calls.
 */
package com.calvitra.service;

import com.calvitra.connector.ConnectorConfigurationFactory;
import com.calvitra.connector.ConnectorEnum;
import com.calvitra.connector.DocumentConfiguration;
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
import com.calvitra.llm.SharepointSettings;

import jakarta.servlet.http.HttpSession;

import org.springframework.stereotype.Service;

@Service
public class DocRepoService {

    /**
     * Supplies both the connector and its configuration; every call asks it again for SHAREPOINT,
     * so no connector is kept in a field.
     */
    private final ConnectorConfigurationFactory connectorConfigurationFactory;
    private final AuthenticationService authenticationService;

    public DocRepoService(ConnectorConfigurationFactory connectorConfigurationFactory, AuthenticationService authenticationService) {
        this.connectorConfigurationFactory = connectorConfigurationFactory;
        this.authenticationService = authenticationService;
    }

    /**
     * Builds the sign-in URL from stored configuration with response type "code" and response mode
     * "query". The redirect URL therefore receives the code that getAccessToken later exchanges.
     */
    public String getAuthorizationUrl() {
        DocumentConnector connector = getConnectorConfiguration();
        DocumentConfiguration configuration = getDocRepoConfiguration();
        AuthorizationUrlRequest authorizationUrlRequest = new AuthorizationUrlRequest(configuration.getTenant(),
                configuration.getClientId(), configuration.getScope(), "code",
                configuration.getRedirectUrl(), "query");
        return connector.getAuthorizationUrl(authorizationUrlRequest);
    }

    /**
     * Builds the same kind of URL from the caller's settings instead of stored configuration, with
     * the settings' site URL placed in the scope position.
     */
    public String getAuthorizationUrlTest(SharepointSettings settings) {
        DocumentConnector connector = getConnectorConfiguration();
        AuthorizationUrlRequest authorizationUrlRequest = new AuthorizationUrlRequest(settings.getTenantId(),
                settings.getClientId(), settings.getSiteUrl(), "code",
                settings.getRedirectUrl(), "query");
        return connector.getAuthorizationUrl(authorizationUrlRequest);
    }


    /**
     * Exchanges the one-time code for tokens. Both the redirect URL and the scope come from the
     * same configuration used by getAuthorizationUrl. Connector failures surface as
     * ApiRequestException.
     */
    public AccessTokenResponse getAccessToken(String code) throws ApiRequestException {
        DocumentConnector connector = getConnectorConfiguration();
        DocumentConfiguration configuration = getDocRepoConfiguration();
        AccessTokenRequest accessTokenRequest = new AccessTokenRequest(configuration.getTenant(), configuration.getClientId(), configuration.getScope(), configuration.getRedirectUrl(), code, configuration.getClientSecret());
        return connector.getAccessToken(accessTokenRequest);
    }

    /**
     * The site URL comes from the session user's account settings, while tenant, client id and
     * secret come from stored configuration. limit and skipToken page the results, and the request
     * carries both tokens.
     */
    public SitesResponse getPaginatedSites(String accessToken, String refreshToken, Integer limit, String skipToken) throws ApiRequestException {
        SharepointSettings sharepointSettings = authenticationService.getSessionUser().getAccount().getSharepointSettings();
        DocumentConnector connector = getConnectorConfiguration();
        DocumentConfiguration configuration = getDocRepoConfiguration();
        SitesRequest sitesRequest = new SitesRequest(accessToken, sharepointSettings.getSiteUrl(), configuration.getTenant(), configuration.getClientId(), configuration.getScope(), refreshToken, configuration.getClientSecret(), limit, skipToken);
        return connector.getPaginatedSites(sitesRequest);
    }

    /**
     * Same request shape as getPaginatedSites with both paging values null, since the site is
     * chosen by siteId instead.
     */
    public SitesResponse getSiteById(String accessToken, String refreshToken, String siteId) throws ApiRequestException {
        SharepointSettings sharepointSettings = authenticationService.getSessionUser().getAccount().getSharepointSettings();
        DocumentConnector connector = getConnectorConfiguration();
        DocumentConfiguration configuration = getDocRepoConfiguration();
        SitesRequest sitesRequest = new SitesRequest(accessToken, sharepointSettings.getSiteUrl(), configuration.getTenant(), configuration.getClientId(), configuration.getScope(), refreshToken, configuration.getClientSecret(), null, null);
        return connector.getSiteById(sitesRequest, siteId);
    }

    /**
     * Reads no account settings; works from stored configuration and the passed tokens alone.
     */
    public CollectionsResponse getCollections(Site site, String accessToken, String refreshToken) throws ApiRequestException {
        DocumentConnector connector = getConnectorConfiguration();
        DocumentConfiguration configuration = getDocRepoConfiguration();
        CollectionsRequest collectionsRequest = new CollectionsRequest(site, accessToken, configuration.getTenant(), configuration.getClientId(), configuration.getScope(), refreshToken, configuration.getClientSecret());
        return connector.getCollections(collectionsRequest);
    }

    public FoldersResponse getFolders(String path, Site site, String accessToken, String refreshToken) throws ApiRequestException {
        DocumentConnector connector = getConnectorConfiguration();
        DocumentConfiguration configuration = getDocRepoConfiguration();
        FoldersRequest foldersRequest = new FoldersRequest(site, path, accessToken, configuration.getTenant(), configuration.getClientId(), configuration.getScope(), refreshToken, configuration.getClientSecret());
        return connector.getFolders(foldersRequest);
    }

    /**
     * FilesRequest takes its arguments in a different order from FoldersRequest: tokens and
     * credentials first, then path and site.
     */
    public FilesResponse getFiles(String path, Site site, String accessToken, String refreshToken) throws ApiRequestException {
        DocumentConnector connector = getConnectorConfiguration();
        DocumentConfiguration configuration = getDocRepoConfiguration();
        FilesRequest filesRequest = new FilesRequest(accessToken, configuration.getTenant(), configuration.getClientId(), configuration.getScope(), refreshToken, configuration.getClientSecret(), path, site);
        return connector.getFiles(filesRequest);
    }

    /**
     * Takes every credential from the passed settings and reads neither stored configuration nor
     * the session user. The scope is the site URL followed by /.default and offline_access joined
     * by an encoded space; for example, site URL S gives S/.default%20offline_access.
     */
    public DocumentResponse getDocument(String filePath, Site site, String accessToken, String refreshToken, SharepointSettings settings) throws ApiRequestException {
        DocumentConnector connector = getConnectorConfiguration();
        DocumentRequest documentRequest = new DocumentRequest(site, filePath, accessToken, settings.getTenantId(), settings.getClientId(), settings.getSiteUrl() + "/.default%20offline_access", refreshToken, settings.getClientSecret());
        return connector.getDocument(documentRequest);
    }

    /**
     * Builds exactly the same request as getDocument but asks the connector for the file's hash
     * instead of its content.
     */
    public HashResponse getHash(String filePath, Site site, String accessToken, String refreshToken, SharepointSettings settings) throws ApiRequestException {
        DocumentConnector connector = getConnectorConfiguration();
        DocumentRequest documentRequest = new DocumentRequest(site, filePath, accessToken, settings.getTenantId(), settings.getClientId(), settings.getSiteUrl() + "/.default%20offline_access", refreshToken, settings.getClientSecret());
        return connector.getHash(documentRequest);
    }

    public void updateAccessToken(AccessTokenResponse accessTokenResponse, HttpSession session) {
        // Writes only when both tokens are present. A response missing either one leaves the
        // session's earlier tokens and expiry untouched.
        if (accessTokenResponse.getAccessToken() != null && accessTokenResponse.getRefreshToken() != null) {
            session.setAttribute("accessToken", accessTokenResponse.getAccessToken());
            session.setAttribute("refreshToken", accessTokenResponse.getRefreshToken());
            session.setAttribute("expiresIn", accessTokenResponse.getExpiresIn());
        }
    }

    /**
     * Reads back the three attributes written by updateAccessToken. Any attribute never set comes
     * back as null; for example, before sign-in all three fields are null.
     */
    public AccessTokenResponse getAuthorizationTokens(HttpSession session){
        return new AccessTokenResponse((String)session.getAttribute("accessToken"),(String)session.getAttribute("refreshToken"),(String)session.getAttribute("expiresIn"));
    }

    private DocumentConnector getConnectorConfiguration(){
        return connectorConfigurationFactory.createDocumentConnector(ConnectorEnum.SHAREPOINT);
    }

    private DocumentConfiguration getDocRepoConfiguration(){
        return connectorConfigurationFactory.createDocumentConfiguration(ConnectorEnum.SHAREPOINT);
    }

    public boolean isUserAuthenticated(HttpSession session) {
        // True when an access token is stored or isAuthenticated is Boolean.TRUE.
        // Boolean.TRUE.equals yields false for a missing or non-Boolean attribute instead of
        // throwing.
        return session.getAttribute("accessToken") != null || Boolean.TRUE.equals(session.getAttribute("isAuthenticated"));
    }
}
