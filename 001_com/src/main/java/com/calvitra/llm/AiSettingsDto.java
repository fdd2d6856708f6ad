/*
 * Holds one account's AI settings: framework, endpoint, model, key, SageMaker, streaming and RAG
 * options. It is built with the Lombok builder, and every field is boxed, so any field may be left
 * null.
 */
package com.calvitra.llm;

import com.calvitra.domain.AIFramework;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class AiSettingsDto {
    private  Boolean aiEnabled;
    private  AIFramework aiFramework;
    private  String aiEndpoint;
    private  String aiModel;
    private  String aiKey;
    private  Boolean aiUseSageMaker;
    private  Boolean streamingEnabled;
    private  Boolean ragEnabled;
    private  String ragEndpoint;
    private  Integer maxAmountChunksRAG;
}
