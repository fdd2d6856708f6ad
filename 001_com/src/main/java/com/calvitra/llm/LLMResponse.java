/*
 * Optional payload, with defaults that report an available service and no error message.
 */
package com.calvitra.llm;

import java.util.Optional;

public interface LLMResponse<T> {

    Optional<T> getResponse();

    default boolean isServiceUnavailable() {
        return false;
    }

    default String getErrorMessage() {
        return null;
    }
}
