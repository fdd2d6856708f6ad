/*
 * Declares one operation that runs a prompt on a model through a connection, request data and
 * callback handlers, returning an LLMResponse of unfixed type.
 */
package com.calvitra.llm;

import com.calvitra.llm.domain.CallbackHandlers;
import com.calvitra.llm.domain.RequestData;

public interface LLMProprietaryAPI {

    public LLMResponse<?> executePromptOnLLM(
            LLMConnection llmConnection,
            RequestData requestData,
            CallbackHandlers callbackHandlers
    );
}
