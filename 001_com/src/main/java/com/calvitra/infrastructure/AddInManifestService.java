/*
 * Points the shared React manifest loader at the add-in's asset manifest, so getAssetPath on this
 * bean resolves names against that manifest's files map.
 */
package com.calvitra.infrastructure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AddInManifestService extends ReactManifestFileLoader {
    private static final Logger log = LoggerFactory.getLogger(AddInManifestService.class);
    /**
     * Returns the path to the React manifest file.
     */
    @Override
    public String getManifestPath() {
        return "/static/add-in-resources/asset-manifest.json";
    }

}
