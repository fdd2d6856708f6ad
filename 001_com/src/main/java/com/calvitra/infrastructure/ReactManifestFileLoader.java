package com.calvitra.infrastructure;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReactManifestFileLoader {

    private static final Logger log = LoggerFactory.getLogger(ReactManifestFileLoader.class);
    private Map<String, String> assetManifest;

    @PostConstruct
    public void loadManifest() {
        try {
            ObjectMapper mapper = new ObjectMapper();

            InputStream is = getClass().getResourceAsStream(getManifestPath());
            JsonNode root = mapper.readTree(is);
            assetManifest = mapper.convertValue(root.get("files"), Map.class);
        } catch (Exception e) {
            log.error("Failed to load asset manifest", e);
        }
    }

    public String getAssetPath(String logicalName) {
        if (assetManifest == null) return "";

        return assetManifest.getOrDefault(logicalName, logicalName);
    }

    /**
     * Returns the path to the React manifest file.
     * Must be implemented by subclasses to provide their specific manifest location.
     *
     * @return the path to asset-manifest.json file
     */
    public abstract String getManifestPath();

}
