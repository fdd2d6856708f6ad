/*
 * Lazily builds and caches one connector and one configuration per ConnectorEnum value, so
 * repeated calls return the same instance. Only SHAREPOINT is handled and any other value yields
 * null. The connector is wired from one JsonHelper shared by a RequestHelper and the
 * SharepointConnector. The configuration receives the injected AuthenticationService so it can
 * read settings from the session user.
 */
package com.calvitra.connector;

import com.calvitra.connector.sharepoint.SharepointConnector;
import com.calvitra.connector.sharepoint.helper.JsonHelper;
import com.calvitra.connector.sharepoint.helper.RequestHelper;
import com.calvitra.docrepostarter.DocumentConnector;
import com.calvitra.service.AuthenticationService;

import java.util.EnumMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ConnectorConfigurationFactory {
    /**
     * Caches keyed by connector kind; an entry is added on the first request and reused
     * afterwards.
     */
    Map<ConnectorEnum, DocumentConnector> connectors = new EnumMap<>(ConnectorEnum.class);
    Map<ConnectorEnum, DocumentConfiguration> configurations = new EnumMap<>(ConnectorEnum.class);
    private final AuthenticationService authService;
    @Value("${calvitra.sharepoint.identity-endpoint:https://login.microsoftonline.com}")
    private String identityEndpoint;
    @Value("${calvitra.sharepoint.site-scheme:https}")
    private String siteScheme;

    @Autowired
    public ConnectorConfigurationFactory(AuthenticationService authService) {
        this.authService = authService;
    }

    /**
     * A null argument throws NullPointerException at the equals call rather than returning null.
     */
    public synchronized DocumentConnector createDocumentConnector(ConnectorEnum connectorEnum) {
        if (connectorEnum.equals(ConnectorEnum.SHAREPOINT)) {
            if (connectors.containsKey(ConnectorEnum.SHAREPOINT)) {
                return connectors.get(ConnectorEnum.SHAREPOINT);
            } else {
                // The same JsonHelper instance goes into both the RequestHelper and the connector.
                JsonHelper jsonHelper = new JsonHelper();
                RequestHelper requestHelper = new RequestHelper(jsonHelper);
                SharepointConnector connector =  new SharepointConnector(jsonHelper, requestHelper, identityEndpoint, siteScheme);
                connectors.put(ConnectorEnum.SHAREPOINT, connector);
                return connector;
            }
        } else {
            return null;
        }
    }

    public synchronized DocumentConfiguration createDocumentConfiguration(ConnectorEnum connectorEnum) {
        if (connectorEnum.equals(ConnectorEnum.SHAREPOINT)) {
            if (configurations.containsKey(ConnectorEnum.SHAREPOINT)) {
                return configurations.get(ConnectorEnum.SHAREPOINT);
            } else {
                // Built directly rather than taken from the container, using this factory's
                // AuthenticationService.
                SharepointConfiguration configuration = new SharepointConfiguration(authService);
                configurations.put(ConnectorEnum.SHAREPOINT, configuration);
                return configuration;
            }
        } else {
            return null;
        }
    }
}
