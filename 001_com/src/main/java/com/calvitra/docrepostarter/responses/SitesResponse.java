/*
 * One page of sites; pagination holds the skip token of the next page, null on the last one.
 */
package com.calvitra.docrepostarter.responses;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SitesResponse extends AccessTokenResponse {
    private List<Site> sites;
    private Pagination pagination;

    public record Pagination(String nextSkipToken) {
    }
}
