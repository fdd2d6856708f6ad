/*
 * Builds the URLs and small HTTP helpers used to read a mailbox over a Graph-style REST API. It
 * covers a tenant's OAuth2 v2.0 token URL, the inbox listing URL and a single-message URL, along
 * with token JSON parsing, reading the status and body, and creating a client. The URL builders
 * read the user or tenant from the EmailConfig's inbound Graph settings, and only the token URL
 * uses the injected endpoint property.
 */
package com.calvitra.utils.onprem;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.domain.EmailConfig;
import com.calvitra.domain.onprem.email.GraphAccessToken;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class GraphAPIHelper {

    @Value("${spring.configuration.custom-graph-security-endpoint}")
    private String customGraphSecurityEndpoint;

    public GraphAccessToken getGraphAccessToken(final String retSrc) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(retSrc, GraphAccessToken.class);
    }

    /**
     * No separator is added between graphUrl and the user, so graphUrl must end with a slash. With
     * graphUrl "B/", user "u" and id "a+b" the result is "B/u/mailFolders/Inbox/messages/a%2Bb",
     * since only the message id is form-encoded.
     */
    public String getGraphMessageDeleteEndpointUrl(final EmailConfig emailConfig, final String graphEmailId, final String graphUrl) {
        // retrieve details from email config
        return graphUrl +
                emailConfig.getInboundAuthGraph().getUser() +
                "/mailFolders/Inbox/messages/" +
                URLEncoder.encode(graphEmailId, StandardCharsets.UTF_8);
    }

    public String getMailboxUrl(final EmailConfig emailConfig, final String graphUrl) {
        return graphUrl +
                emailConfig.getInboundAuthGraph().getUser() +
                "/mailFolders/Inbox/messages";
    }

    public int getStatusCode(final CloseableHttpResponse response) {
        return response.getStatusLine().getStatusCode();
    }

    /**
     * With the endpoint property "E" and tenant "t" this gives "E/t/oauth2/v2.0/token", so the
     * property should carry no trailing slash.
     */
    public String getAuthority(final EmailConfig emailConfig) {
        return customGraphSecurityEndpoint + "/" +
                emailConfig.getInboundAuthGraph().getTenant() +
                "/oauth2/v2.0/token";
    }

    public String getResponseString(HttpEntity entity) throws IOException {
        return EntityUtils.toString(entity);
    }

    /**
     * Each call builds a new default client, which the caller owns and must close.
     */
    public CloseableHttpClient getHttpClient() {
        return HttpClientBuilder.create().build();
    }

}
