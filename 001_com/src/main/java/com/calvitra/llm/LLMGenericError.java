/*
 * IOException subtype for LLM failures, so handlers catching IOException also receive it.
 */
package com.calvitra.llm;

import java.io.IOException;

public class LLMGenericError extends IOException {

    private static final long serialVersionUID = 1L;

    public LLMGenericError(String message) {
        super(message);
    }

    public LLMGenericError(String message, Throwable cause) {
        super(message, cause);
    }

}
