/*
 * Binds the intercom.* properties: the API access token used by the Intercom client, the app id
 * given to the web pages, and the secret key that signs user hashes for Intercom secure mode.
 * Unset values stay null.
 */
package com.calvitra.service.intercom;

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
}
