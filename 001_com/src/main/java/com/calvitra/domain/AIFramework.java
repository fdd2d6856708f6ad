/*
 * Enumerates the supported AI model backends, each with a numeric code and a display label. It
 * offers reverse lookups by code and by constant name. Both lookups come from maps filled once in
 * the static block.
 */
package com.calvitra.domain;

import java.util.HashMap;
import java.util.Map;

public enum AIFramework {
    OLLAMA(0, "Ollama"),
    OPENAI(1, "OpenAI"),
    TGI(2, "TGI"),
    SAGEMAKER(3, "Sagemaker"),
    AZURE_OPENAI(4, "Azure OpenAI"),
    BEDROCK(5, "Amazon Bedrock");

    public final int value;
    public final String label;
    private static final Map<Integer, AIFramework> map = new HashMap<>();
    private static final Map<String, AIFramework> byName = new HashMap<>();

    static {
        for (AIFramework aiFramework : AIFramework.values()) {
            map.put(aiFramework.value, aiFramework);
        }

        for (AIFramework aiFramework : AIFramework.values()) {
            byName.put(aiFramework.name(), aiFramework);
        }

    }

    AIFramework(final int value, final String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * Returns null for a code with no constant, such as 9.
     */
    public static AIFramework fromInt(int aiFramework) {
        return map.get(aiFramework);
    }

    /**
     * Matches the constant name, not the label, and is case-sensitive: "BEDROCK" is found, while
     * "Amazon Bedrock" returns null.
     */
    public static AIFramework fromString(String aiFramework) {
        return byName.get(aiFramework);
    }

}
