/*
 * OAuth2 tokens for the repository. The browsing responses extend it, so every answer also carries
 * the tokens the caller should keep from then on.
 */
package com.calvitra.docrepostarter.responses;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class AccessTokenResponse {
    private String accessToken;
    private String refreshToken;
    private String expiresIn;
}
