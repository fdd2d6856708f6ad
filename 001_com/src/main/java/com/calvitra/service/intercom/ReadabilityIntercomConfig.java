/*
 * Binds the intercom.* properties: the API access token used by the Intercom client, the app id
 * given to the web pages, and the secret key that signs user hashes for Intercom secure mode.
 * Unset values stay null. api-base-uri points the Intercom client at the API's address.
 */
package com.calvitra.service.intercom;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.intercom.api.Company;
import io.intercom.api.CompanyCollection;
import io.intercom.api.Intercom;
import io.intercom.api.MapperSupport;
import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@Component
@ConfigurationProperties("intercom")
public class ReadabilityIntercomConfig {
    private String token;
    private String appId;
    private String secretKey;
    private String apiBaseUri;

    @PostConstruct
    void configureClient() {
        if (apiBaseUri != null) {
            Intercom.setApiBaseURI(URI.create(apiBaseUri));
        }
        // intercom-java reads a user's companies through this mapping, which the served Jackson needs spelled out
        MapperSupport.objectMapper().addMixIn(CompanyCollection.class, CompanyCollectionMixIn.class);
    }

    abstract static class CompanyCollectionMixIn {
        @JsonProperty("companies")
        @JsonDeserialize(contentAs = Company.class)
        abstract List<Company> getPage();
    }
}
