/*
 * SharePoint settings as sent to and from the settings page. Every field is boxed, so a field the
 * client leaves out stays null and the stored value is kept.
 */
package com.calvitra.llm.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SharepointSettingsDTO {
    private Boolean sharepointEnabled;
    private String tenantId;
    private String clientId;
    private String clientSecret;
    private String siteUrl;
    private String redirectUrl;
}
