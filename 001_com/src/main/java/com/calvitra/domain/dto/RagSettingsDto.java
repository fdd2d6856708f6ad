/*
 * Holds settings as nullable boxed values: two enable flags, an endpoint and the
 * maxAmountChunksRAG count. Because the constructor is package-private, code in other packages
 * creates instances only through the Lombok builder.
 */
package com.calvitra.domain.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Setter
@Getter
public class RagSettingsDto {

    private Boolean ragEnabled;
    private Boolean localFileShareEnabled;
    private String ragEndpoint;
    private Integer maxAmountChunksRAG;

    RagSettingsDto(Boolean ragEnabled, Boolean localFileShareEnabled, String ragEndpoint, Integer maxAmountChunksRAG) {
        this.ragEnabled = ragEnabled;
        this.localFileShareEnabled = localFileShareEnabled;
        this.ragEndpoint = ragEndpoint;
        this.maxAmountChunksRAG = maxAmountChunksRAG;
    }
}
