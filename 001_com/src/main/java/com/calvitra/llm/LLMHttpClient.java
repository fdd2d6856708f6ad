/*
 * Sends one JSON POST to an LLM endpoint and hands the open response back to the caller, who owns
 * it. Default JSON headers are set first, then the configuration's custom headers. A client is
 * taken from HttpConnectionManager on every call.
 */
package com.calvitra.llm;

import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.stereotype.Component;

/**
 * The LLMHttpClient class provides methods to execute HttpPost requests to the LLM API.
 */
@Component
public class LLMHttpClient {

    private final HttpConnectionManager httpConnectionManager;

    public LLMHttpClient(HttpConnectionManager httpConnectionManager) {
        this.httpConnectionManager = httpConnectionManager;
    }

    /**
     * Executes an HTTP POST request to the LLM API with the given parameters.
     *
     * @param endpoint         The API endpoint URL.
     * @param requestJSON      The JSON string representing the request body.
     * @param requestID        The unique request ID.
     * @param customHttpHeader A consumer that accepts the HttpPost instance and can set additional headers.
     * @return The HttpResponse received from the LLM API.
     * @throws IOException If an I/O error occurs during the execution of the request.
     */
    public CloseableHttpResponse executeRequest(String endpoint, String requestJSON, String requestID, Consumer<HttpPost> customHttpHeader) throws IOException {
        HttpPost httpPost = new HttpPost(endpoint);
        httpPost.setEntity(new StringEntity(requestJSON, ContentType.APPLICATION_JSON));
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-type", "application/json");

        // Custom headers run after the defaults, so a configuration can replace Accept or
        // Content-type as well as add its own.
        if (customHttpHeader != null) {
            customHttpHeader.accept(httpPost);
        }

        CloseableHttpClient httpClient = httpConnectionManager.createHttpClient();
        // I/O failures propagate to the caller as IOException.
        CloseableHttpResponse response = httpClient.execute(httpPost);

        // The id is set on the response, not the request, so code reading the response finds it
        // under LLM-Request-ID. A null or empty id adds no header.
        if (StringUtils.isNotEmpty(requestID)) {
            response.setHeader(LLMConnection.LLM_REQUEST_ID, requestID);
        }
        return response;
    }
}
