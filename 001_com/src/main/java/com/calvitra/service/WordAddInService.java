/*
 * Asks the readability API which version it runs, deriving the info address from the configured
 * documents endpoint and authenticating with the configured key.
 */
package com.calvitra.service;

import com.calvitra.service.vtapi.ReadabilityApiConfig;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WordAddInService {

    private static final String APPLICATION_JSON = "application/json";
    private static final String API_KEY = "apiKey";
    private static final String ACCEPT = "Accept";
    private static final String DOCUMENTS_ENDPOINT = "/v1/documents";

    private static final String INFO_ENDPOINT = "/info";

    /**
     * Supplies the documents endpoint and the key sent in the apiKey header.
     */
    @Autowired
    ReadabilityApiConfig readabilityApiConfig;

    /**
     * Sends a GET with Accept set to JSON and returns the body's "version" field when the status
     * is 200; any other status gives null. A 200 body that is not JSON or lacks the field makes
     * JSONObject throw JSONException.
     */
    public String getApiVersion() throws IOException {

        HttpRequestBase httpRequest = new HttpGet(getApiInfoUrl());

        httpRequest.setHeader(ACCEPT, APPLICATION_JSON);
        httpRequest.setHeader(API_KEY, readabilityApiConfig.getApi_key());

        try (CloseableHttpClient client = HttpClientBuilder.create().build();
                CloseableHttpResponse response = client.execute(httpRequest)) {

            if (response.getStatusLine().getStatusCode() == 200) {
                String jsonContent = EntityUtils.toString(response.getEntity());
                JSONObject jsonResponse = new JSONObject(jsonContent);

                return jsonResponse.getString("version");
            }
            return null;
        }
    }

    /**
     * Replaces every "/v1/documents" in the endpoint with "/info", so ".../v1/documents" becomes
     * ".../info"; an endpoint without that segment comes back unchanged.
     */
    protected String getApiInfoUrl() {
        return readabilityApiConfig.getDocs_endpoint()
                .replace(DOCUMENTS_ENDPOINT, INFO_ENDPOINT);
    }
}
