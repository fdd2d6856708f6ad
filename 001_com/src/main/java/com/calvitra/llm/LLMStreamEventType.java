/*
 * Lifecycle stages a streamed model response can report to listeners.
 */
package com.calvitra.llm;

public enum LLMStreamEventType {
    ON_COMPLETE,
    ON_ERROR,
    ON_MESSAGE;
}
