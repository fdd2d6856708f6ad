/*
 * Common type for stream lifecycle events; listeners branch on getEventType.
 */
package com.calvitra.llm;

public interface LLMStreamEvent {
     LLMStreamEventType getEventType();
}
