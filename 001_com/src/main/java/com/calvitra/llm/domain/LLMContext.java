/*
 * Everything a SageMaker response needs to run one request: how to reach the model, the request
 * itself and the callbacks for its result.
 */
package com.calvitra.llm.domain;

import com.calvitra.llm.LLMConfiguration;
import com.calvitra.llm.LLMConnection;
import com.calvitra.llm.TGISagemakerHelper;

public record LLMContext(ConnectionConfig connectionConfig, RequestData requestData, CallbackHandlers callbackHandlers) {

    public record ConnectionConfig(LLMConnection llmConnection, LLMConfiguration configuration,
                                   TGISagemakerHelper tgiSagemakerHelper) {
    }
}
