/*
 * Builds the AI settings payload sent back to the client. The AI key and the SharePoint client
 * secret go through SecretMask.redact before they are returned. Lombok @Value makes the three
 * sections final and read-only.
 */
package com.calvitra.domain;

import com.calvitra.domain.dto.RagSettingsDto;
import com.calvitra.llm.AiSettingsDto;
import com.calvitra.llm.SharepointSettings;
import com.calvitra.llm.domain.SharepointSettingsDTO;
import com.calvitra.security.SecretMask;

import lombok.Value;

@Value
public class AiSettingsResponse {
    AiSettingsDto aiSettings;
    RagSettingsDto ragSettings;
    SharepointSettingsDTO sharepointSettings;

    /**
     * A null section in the input stays null in the output, and RAG settings are passed through
     * unchanged.
     */
    public static AiSettingsResponse masked(AiSettingsDto ai, RagSettingsDto rag, SharepointSettings sp) {
        // Copies each AI field one by one so the key can be swapped for its redacted form; the
        // input object is not modified.
        AiSettingsDto maskedAi = ai == null ? null : AiSettingsDto.builder()
                .aiEnabled(ai.getAiEnabled())
                .aiFramework(ai.getAiFramework())
                .aiEndpoint(ai.getAiEndpoint())
                .aiModel(ai.getAiModel())
                .aiKey(SecretMask.redact(ai.getAiKey()))
                .aiUseSageMaker(ai.getAiUseSageMaker())
                .streamingEnabled(ai.getStreamingEnabled())
                .ragEnabled(ai.getRagEnabled())
                .ragEndpoint(ai.getRagEndpoint())
                .maxAmountChunksRAG(ai.getMaxAmountChunksRAG())
                .build();

        // Also turns the SharePoint settings into the DTO type that the response exposes.
        SharepointSettingsDTO maskedSp = sp == null ? null : SharepointSettingsDTO.builder()
                .sharepointEnabled(sp.getSharepointEnabled())
                .tenantId(sp.getTenantId())
                .clientId(sp.getClientId())
                .clientSecret(SecretMask.redact(sp.getClientSecret()))
                .siteUrl(sp.getSiteUrl())
                .redirectUrl(sp.getRedirectUrl())
                .build();

        return new AiSettingsResponse(maskedAi, rag, maskedSp);
    }
}
