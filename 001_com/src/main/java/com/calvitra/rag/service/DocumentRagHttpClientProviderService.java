/*
 * Builds Apache HttpClient instances whose socket and connect timeouts both come from the
 * configured number of seconds, with the standard cookie spec. Each createHttpClient call builds a
 * new client.
 */
package com.calvitra.rag.service;

import com.calvitra.utils.HttpUtils;

import java.util.concurrent.TimeUnit;

import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DocumentRagHttpClientProviderService {

    private final int timeOutInSeconds;

    public DocumentRagHttpClientProviderService(@Value("${calvitra.rag.timeout-in-seconds}") final int timeOutInSeconds) {
        this.timeOutInSeconds = timeOutInSeconds;
    }

    private RequestConfig getHttpRequestConfig() {
        // RequestConfig takes milliseconds, so a setting of 30 seconds becomes 30000.
        var timeout = (int) TimeUnit.MILLISECONDS.convert(timeOutInSeconds, TimeUnit.SECONDS);
        return RequestConfig.custom()
                .setSocketTimeout(timeout)
                .setConnectTimeout(timeout)
                .setCookieSpec(CookieSpecs.STANDARD)
                .build();
    }

    public CloseableHttpClient createHttpClient() {
        return HttpUtils.createHttpClientBuilder(getHttpRequestConfig()).build();
    }
}
