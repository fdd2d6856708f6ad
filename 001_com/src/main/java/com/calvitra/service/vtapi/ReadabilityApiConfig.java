/*
 * Spring Boot binds properties under the "vtapi" prefix to these fields through the setters, for
 * example vtapi.url_endpoint. ReadabilityAPI reads the URL endpoint and API key from here.
 */
package com.calvitra.service.vtapi;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties("vtapi")
public class ReadabilityApiConfig {

    private String docs_endpoint;

    private String text_endpoint;

    /**
     * Base address for URL scans: submitURL posts to it directly, and checkUrlResponse appends "/"
     * and the scan id.
     */
    private String url_endpoint;

    /**
     * Sent as the apiKey header on every ReadabilityAPI request.
     */
    private String api_key;

    private String dictionary_endpoint;

    public String getDocs_endpoint() {
        return docs_endpoint;
    }

    public void setDocs_endpoint(final String docs_endpoint) {
        this.docs_endpoint = docs_endpoint;
    }

    public String getText_endpoint() {
        return text_endpoint;
    }

    public void setText_endpoint(final String text_endpoint) {
        this.text_endpoint = text_endpoint;
    }

    public String getUrl_endpoint() {
        return url_endpoint;
    }

    public void setUrl_endpoint(final String url_endpoint) {
        this.url_endpoint = url_endpoint;
    }

    public String getApi_key() {
        return api_key;
    }

    public void setApi_key(final String api_key) {
        this.api_key = api_key;
    }

    public String getDictionary_endpoint() {
        return dictionary_endpoint;
    }

    public void setDictionary_endpoint(final String dictionary_endpoint) {
        this.dictionary_endpoint = dictionary_endpoint;
    }
}
