/*
 * One shared, thread-safe Jackson ObjectMapper for code outside Spring's injection.
 */
package com.calvitra.domain;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class JacksonUtil {

    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JacksonUtil() {
    }
}
