/*
 * Reads the JSON answers of SharePoint and the Microsoft identity platform.
 */
package com.calvitra.connector.sharepoint.helper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonHelper {
    private final ObjectMapper objectMapper = new ObjectMapper();

    public JsonNode read(String json) throws IOException {
        return objectMapper.readTree(json);
    }

    /**
     * The text at the given field path, or null when a field on the way is missing or null; for
     * example text(item, "file", "hashes", "quickXorHash").
     */
    public String text(JsonNode node, String... path) {
        JsonNode current = node;
        for (String field : path) {
            current = current.path(field);
        }
        return current.isValueNode() && !current.isNull() ? current.asText() : null;
    }
}
