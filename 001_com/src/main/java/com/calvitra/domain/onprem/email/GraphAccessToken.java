/*
 * Maps the JSON reply of the OAuth token endpoint used for Graph: the access token on success, or
 * the error codes and description on failure. Any other keys are skipped.
 */
package com.calvitra.domain.onprem.email;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphAccessToken {

    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("error_codes")
    private List<Integer> errorCodes;

    @JsonProperty("error_description")
    private String errorDescription;
}
