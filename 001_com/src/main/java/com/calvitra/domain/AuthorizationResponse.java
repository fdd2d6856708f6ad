/*
 * Carries a URL and a nullable Boolean flag; Lombok names the flag's accessors getIsAuthenticated
 * and setIsAuthenticated.
 */
package com.calvitra.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@AllArgsConstructor
public class AuthorizationResponse {

    @Getter @Setter
    private String url;

    @Getter @Setter
    private Boolean isAuthenticated;
}
