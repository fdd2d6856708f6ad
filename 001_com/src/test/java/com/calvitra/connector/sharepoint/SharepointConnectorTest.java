/*
 * Exercises SharepointConnector's site listing against a JDK HttpServer on a free loopback port,
 * which stands in for both SharePoint and the identity platform. Each test registers canned JSON
 * for one path through serve and calls getPaginatedSites. It then checks how the connector mapped
 * the answer, or how it turned an error status into ApiRequestException. Every request the server
 * receives is logged in requests, so a test can also check what the connector sent.
 */
package com.calvitra.connector.sharepoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitra.connector.sharepoint.helper.JsonHelper;
import com.calvitra.connector.sharepoint.helper.RequestHelper;
import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.requests.SitesRequest;
import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.docrepostarter.responses.SitesResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SharepointConnector against a local HTTP server standing in for SharePoint and the identity
 * platform.
 */
class SharepointConnectorTest {
    /**
     * Recreated for each test by start and stopped by stop, so contexts registered by one test
     * never answer another.
     */
    private HttpServer server;
    private String host;
    private SharepointConnector connector;
    /**
     * Filled from the server's handler threads with the URI and the form body of each request, in
     * arrival order.
     */
    private final List<String> requests = new ArrayList<>();

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        // Contexts can still be added after start, which serve does inside each test.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // Kept as host:port without a scheme, because the mapped Site is expected to report
        // exactly this as its host.
        host = "127.0.0.1:" + server.getAddress().getPort();
        JsonHelper jsonHelper = new JsonHelper();
        connector = new SharepointConnector(jsonHelper, new RequestHelper(jsonHelper), "http://" + host, "http");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void sitesAreMappedWithNextSkipToken() throws ApiRequestException {
        JSONObject site = new JSONObject().put("id", "h,1,2").put("name", "team").put("displayName", "Team Site")
                .put("webUrl", "http://" + host + "/sites/Team").put("lastModifiedDateTime", "2026-01-02T03:04:05Z");
        serve("/_api/v2.0/sites", 200, new JSONObject().put("value", new JSONArray().put(site))
                .put("@odata.nextLink", "http://" + host + "/_api/v2.0/sites?search=*&$top=1&$skiptoken=abc%3D%3D"));

        // The tokens are passed straight through, and the response is expected to carry the access
        // token back unchanged.
        SitesResponse response = connector.getPaginatedSites(sitesRequest("token", "refresh"));

        Site mapped = response.getSites().get(0);
        // Expects webUrl to be split into its path, which becomes getPath, and its host:port,
        // which becomes getHost.
        assertEquals("/sites/Team", mapped.getPath());
        assertEquals("Team Site", mapped.getName());
        assertEquals(host, mapped.getHost());
        assertEquals("h,1,2", mapped.getId());
        assertEquals(Instant.parse("2026-01-02T03:04:05Z"), mapped.getLastModified());
        // The skip token is pulled out of @odata.nextLink and is expected to come back
        // percent-decoded.
        assertEquals("abc==", response.getPagination().nextSkipToken());
        assertEquals("token", response.getAccessToken());
        assertTrue(requests.get(0).contains("$top=1"));
    }

    @Test
    void errorAnswerBecomesApiRequestExceptionWithServiceMessage() {
        serve("/_api/v2.0/sites", 403, new JSONObject().put("error", new JSONObject().put("code", "accessDenied")
                .put("message", "Access denied")));

        ApiRequestException e = assertThrows(ApiRequestException.class,
                () -> connector.getPaginatedSites(sitesRequest("token", "refresh")));

        // Expects the message inside the error object to become the exception's message, while the
        // raw response text keeps the whole body, including the code.
        assertEquals("Access denied", e.getErrorMessage());
        assertEquals(403, e.getResponseCode().value());
        assertTrue(e.getResponseText().contains("accessDenied"));
    }

    private SitesRequest sitesRequest(String accessToken, String refreshToken) {
        return new SitesRequest(accessToken, "http://" + host + "/", "tenant", "client", "https://x/.default%20offline_access",
                refreshToken, "secret", 1, null);
    }

    private void serve(String path, int status, JSONObject body) {
        server.createContext(path, exchange -> {
            // Reads the whole request body before answering, so form posts such as token requests
            // show up in requests.
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestURI() + " " + form);
            reply(exchange, status, body.toString());
        });
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count rather than the character count, so the client reads
        // exactly the bytes written.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing the exchange ends the response; without it the client would keep waiting for the
        // body to finish.
        exchange.close();
    }
}
