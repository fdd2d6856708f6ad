package com.calvitra.infrastructure;

import org.springframework.stereotype.Component;

@Component
public class WriterFrontEndManifestService extends ReactManifestFileLoader {
    /**
     * Returns the path to the React manifest file.
     */
    @Override
    public String getManifestPath() {
        return "/static/react-resources/asset-manifest.json";
    }


}
