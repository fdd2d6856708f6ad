/*
 * Sends the HTTP calls of the SharePoint connector. A non-2xx answer becomes an ApiRequestException
 * with the status, the body and, as its message, the error text the service put in the body; a
 * network failure becomes one with status 503.
 */
package com.calvitra.connector.sharepoint.helper;

import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;

/**
 * One HttpClient serves every call made through this helper.
 */
public class RequestHelper {
    private final JsonHelper jsonHelper;
    /**
     * The NORMAL policy follows redirects except from https to http.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    public RequestHelper(JsonHelper jsonHelper) {
        this.jsonHelper = jsonHelper;
    }

    public JsonNode getJson(String url, String accessToken) throws ApiRequestException {
        // A 2xx answer that is not JSON is turned into a 502 by toJson.
        return toJson(getBytes(url, accessToken));
    }

    public byte[] getBytes(String url, String accessToken) throws ApiRequestException {
        // Also used for file content; the Accept header is sent there too.
        return send(HttpRequest.newBuilder(URI.create(url))
                .header("Authorization", "Bearer " + accessToken)
                .header("Accept", "application/json")
                .GET()
                .build());
    }

    /**
     * The body must already be form-encoded.
     */
    public JsonNode postForm(String url, String formBody) throws ApiRequestException {
        // No Authorization header is sent; the client credentials travel in the form body.
        return toJson(send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(formBody))
                .build()));
    }

    private byte[] send(HttpRequest request) throws ApiRequestException {
        HttpResponse<byte[]> response;
        try {
            // The whole answer is held in memory as a byte array.
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw unreachable(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw unreachable(e);
        }
        // Any status outside 200–299 fails: 204 passes, while 401 (401 / 100 = 4) throws.
        if (response.statusCode() / 100 != 2) {
            String body = new String(response.body(), StandardCharsets.UTF_8);
            throw new ApiRequestException(errorMessage(body, response.statusCode()),
                    HttpStatusCode.valueOf(response.statusCode()), body);
        }
        return response.body();
    }

    private JsonNode toJson(byte[] body) throws ApiRequestException {
        try {
            // Bodies are read as UTF-8 regardless of any charset in the answer.
            return jsonHelper.read(new String(body, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The unparsed body is kept on the 502 so it can be inspected.
            throw new ApiRequestException("Unreadable answer from the document repository",
                    HttpStatus.BAD_GATEWAY, new String(body, StandardCharsets.UTF_8));
        }
    }

    /**
     * Graph-style errors carry error.message, identity platform errors error_description.
     */
    private String errorMessage(String body, int status) {
        // error.message is tried first, then error_description; a body that is not JSON, or that
        // has neither, falls through.
        try {
            JsonNode json = jsonHelper.read(body);
            String message = jsonHelper.text(json, "error", "message");
            if (message == null) {
                message = jsonHelper.text(json, "error_description");
            }
            if (message != null) {
                return message;
            }
        } catch (IOException e) {
            // not JSON: fall back to the status
        }
        // For example, "Document repository request failed with status 500".
        return "Document repository request failed with status " + status;
    }

    private static ApiRequestException unreachable(Exception e) {
        // Only the cause's message is kept; the exception itself is not attached, and there is no
        // body.
        return new ApiRequestException("Cannot reach the document repository: " + e.getMessage(),
                HttpStatus.SERVICE_UNAVAILABLE, null);
    }
}
