/*
 * Carries a scan's status text and id back to a caller, built either with the builder or with the
 * two-argument constructor.
 */
package com.calvitra.domain;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class ScanProgressResponse {

    private String status;
    private Long scanId;

    public ScanProgressResponse(final String status, final Long scanId) {
        this.status = status;
        this.scanId = scanId;
    }
}
