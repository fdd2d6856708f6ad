/*
 * Holds settings as nullable boxed values: two enable flags, an endpoint and the
 * maxAmountChunksRAG count. The all-values constructor is package-private, so code in other
 * packages uses the Lombok builder; JSON request bodies bind through the no-argument constructor.
 */
package com.calvitra.domain.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Setter
@Getter
@NoArgsConstructor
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
