/*
 * One prepared model request: the prompt, its rendered JSON body and the id used in the logs.
 */
package com.calvitra.llm.domain;

import com.calvitra.llm.PromptLLM;

public record RequestData(PromptLLM prompt, String requestJson, String requestID) {
}
