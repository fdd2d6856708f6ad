/*
 * Reads a JSON string as an AIFramework constant name and falls back to OLLAMA when the text
 * matches no constant.
 */
package com.calvitra.domain;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class AIFrameworkDeserializer extends JsonDeserializer<AIFramework> {
    @Override
    public AIFramework deserialize(JsonParser p, DeserializationContext deserializationContext) throws IOException {
        String value = p.getValueAsString();
        try {
            // valueOf is exact and case-sensitive, so "openai" or a label such as "Azure OpenAI"
            // also yields OLLAMA.
            return AIFramework.valueOf(value);
        } catch (IllegalArgumentException e) {
            return AIFramework.OLLAMA;
        }
    }
}
