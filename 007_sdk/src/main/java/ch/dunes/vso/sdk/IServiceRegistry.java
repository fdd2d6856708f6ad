package ch.dunes.vso.sdk;

/**
 * Service registry against which one can resolve the Services provided on the
 * SDK. It is a centralized repository where all the services are registered.
 * Examples on how to use this:
 * 
 * <pre>
 * ssoRestClientFactory = (SsoRestClientFactory) serviceRegistry
                .getService(IServiceRegistry.SSO_REST_CLIENT_SERVICE);
 * endpointConfigurationService = (IEndpointConfigurationService) serviceRegistry
                .getService(IServiceRegistry.ENDPOINT_CONFIGURATION_SERVICE);
 * </pre>
 */
public interface IServiceRegistry {

    /**
     * Lookup keys for getService. The result comes back as a plain Object, so the caller casts it
     * to the service's type, as in the examples above. Keep each string exactly as defined here,
     * since it is the key the lookup receives.
     */
    public static final String ENDPOINT_CONFIGURATION_SERVICE = "ch.dunes.vso.sdk.endpoints.IEndpointConfigurationService";
    public static final String AUTHENTICATION_SERVICE = "ch.dunes.vso.sdk.api.IAuthenticationService";
    public static final String RUNTIME_FINDERS_SERVICE = "ch.dunes.vso.sdk.api.IRuntimeFinderContributor";
    public static final String SSL_SERVICE = "ch.dunes.vso.sdk.ISslService";
    public static final String CAFE_GATEWAY_SERVICE = "ch.dunes.vso.sdk.cafe.CafeGateway";
    public static final String SSO_REST_CLIENT_SERVICE = "ch.dunes.vso.sdk.cafe.SsoRestClientFactory";

    /**
     * Returns the requested service.
     * @param serviceName , can be any of the services provided by this interface 
     * e.g. authentication service, endpoint configuration service, SSL service
     * @return the requested service, cast it to its interface to be usable.
     */
    public Object getService(String serviceName);
}
