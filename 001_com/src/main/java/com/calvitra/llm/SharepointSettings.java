/*
 * An account's SharePoint connection, kept as JSON in the accounts table: the Entra ID tenant and
 * app registration, the SharePoint site URL and the OAuth redirect URL. SharePoint is off until
 * enabled.
 */
package com.calvitra.llm;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SharepointSettings implements Serializable {
    @Builder.Default
    private Boolean sharepointEnabled = false;
    private String tenantId;
    private String clientId;
    private String clientSecret;
    private String siteUrl;
    private String redirectUrl;
}
