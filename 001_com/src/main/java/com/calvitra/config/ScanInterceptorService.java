/*
 * Sends the status request for a running scan to the external API. It takes the request HttpUtils
 * builds for the scan's API id with ScanType.DOC, appends /status to its URI and executes it on a
 * new HttpClient. The raw response goes back to ScanInterceptor.
 */
package com.calvitra.config;

import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanType;
import com.calvitra.service.vtapi.ReadabilityApiConfig;
import com.calvitra.utils.HttpUtils;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.stereotype.Service;

@Service
public class ScanInterceptorService {

    private static final String SCAN_STATUS_ENDPOINT = "/status";

    protected HttpResponse executeHttpRequest(Scan runningScan, ReadabilityApiConfig apiProperties)
            throws IOException {
        HttpRequestBase httpRequest = HttpUtils.buildGetResultApiHttpRequestBase(runningScan.getApiScanId(),
                ScanType.DOC, apiProperties);
        // Plain string concatenation, so a URI ending in /abc becomes /abc/status.
        httpRequest.setURI(URI.create(httpRequest.getURI().toString() + SCAN_STATUS_ENDPOINT));
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpResponse response = client.execute(httpRequest);
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        }
    }
}
