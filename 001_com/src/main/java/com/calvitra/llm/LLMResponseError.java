/*
 * A failure result that never carries a payload, only an error message and a flag saying whether
 * the service was unavailable.
 */
package com.calvitra.llm;

import java.util.Optional;

public class LLMResponseError implements LLMResponse<Object> {
    private final String errorMessage;
    private final boolean serviceUnavailable;

    public LLMResponseError(String errorMessage, boolean serviceUnavailable) {
        this.errorMessage = errorMessage;
        this.serviceUnavailable = serviceUnavailable;
    }

    /**
     * Shortcut that always sets the unavailable flag to true.
     */
    public static LLMResponseError serviceUnavailable(String errorMessage) {
        return new LLMResponseError(errorMessage, true);
    }

    @Override
    public Optional<Object> getResponse() {
        // Always empty, so callers must check the error getters instead.
        return Optional.empty();
    }

    @Override
    public boolean isServiceUnavailable() {
        return serviceUnavailable;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }
}
