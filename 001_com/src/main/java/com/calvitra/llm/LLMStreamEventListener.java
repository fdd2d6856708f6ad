/*
 * Callback invoked directly by LLMStreamingProcessor for each completion or error event.
 */
package com.calvitra.llm;

public interface LLMStreamEventListener {
    void onEvent(LLMStreamEvent event);
}
