/*
 * Kinds of LLM call; LLMConfiguration chooses the endpoint from this value.
 */
package com.calvitra.llm;

public enum LLMOperation {
    INSTRUCTION, CHAT
}
