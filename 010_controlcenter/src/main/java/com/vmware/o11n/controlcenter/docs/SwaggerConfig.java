/*
 * Spring configuration that builds the Swagger documentation beans for one API group, taking its
 * defaults from the library's base configuration. The scanner walks the request-mapping handlers,
 * keeps the paths that match the include patterns, skips excluded annotations and groups what is
 * left. The resource listing combines that scanner with the global settings, API info and version
 * under the same group. The path provider decides the URLs at which listings are served. In a
 * @Configuration class, calls between bean methods go through the Spring container, so each call
 * returns the shared bean rather than a new object.
 */
package com.vmware.o11n.controlcenter.docs;

import com.mangofactory.swagger.configuration.SpringSwaggerConfig;
import com.mangofactory.swagger.configuration.SwaggerGlobalSettings;
import com.mangofactory.swagger.core.SwaggerApiResourceListing;
import com.mangofactory.swagger.paths.RelativeSwaggerPathProvider;
import com.mangofactory.swagger.paths.SwaggerPathProvider;
import com.mangofactory.swagger.scanners.ApiListingReferenceScanner;
import com.wordnik.swagger.model.ApiInfo;

import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SwaggerConfig extends SpringSwaggerConfig
{
    /**
     * The regex matches every path that starts with a slash, so every mapped handler is
     * documented.
     */
    final public static List<String> DEFAULT_INCLUDE_PATTERNS = Arrays.asList("/.*");

    /**
     * Given to both the resource listing and the scanner so that both refer to one group.
     */
    final public static String SWAGGER_GROUP = "controlcenter";

    @Bean
    public SwaggerGlobalSettings swaggerGlobalSettings() {
        final SwaggerGlobalSettings swaggerGlobalSettings = new SwaggerGlobalSettings();
        swaggerGlobalSettings.setGlobalResponseMessages(defaultResponseMessages());
        swaggerGlobalSettings.setIgnorableParameterTypes(defaultIgnorableParameterTypes());
        return swaggerGlobalSettings;
    }

    /**
     * Sets only the title, the description and the third argument; the last three arguments are
     * left null.
     */
    private ApiInfo apiInfo() {
        return new ApiInfo(
                "vCO ControlCenter API",
                "Control and configure vCO",
                "http://www.vendor.example",
                null,
                null,
                null
        );
    }

    @Bean
    public SwaggerApiResourceListing swaggerApiResourceListing() {
        final SwaggerApiResourceListing swaggerApiResourceListing = new SwaggerApiResourceListing(
                swaggerCache(), SWAGGER_GROUP
        );
        swaggerApiResourceListing.setSwaggerGlobalSettings(swaggerGlobalSettings());
        swaggerApiResourceListing.setApiInfo(apiInfo());
        swaggerApiResourceListing.setApiVersion("1.0.0");
        swaggerApiResourceListing.setApiListingReferenceScanner(apiListingReferenceScanner());
        return swaggerApiResourceListing;
    }

    @Bean
    public SwaggerPathProvider defaultSwaggerPathProvider() {
        // The anonymous subclass fixes the application base path and serves documentation at the
        // root; with the "api" prefix set below, resource paths are built under that prefix.
        SwaggerPathProvider pp = new RelativeSwaggerPathProvider()
        {
            @Override
            public String getApplicationBasePath()
            {
                return "/vco-controlcenter";
            }

            @Override
            protected String getDocumentationPath()
            {
                return "/";
            }
        };
        pp.setApiResourcePrefix("api");
        return pp;
    }

    @Bean
    public ApiListingReferenceScanner apiListingReferenceScanner() {
        final ApiListingReferenceScanner apiListingReferenceScanner = new ApiListingReferenceScanner();
        apiListingReferenceScanner.setRequestMappingHandlerMapping(swaggerRequestMappingHandlerMappings());
        apiListingReferenceScanner.setExcludeAnnotations(defaultExcludeAnnotations());
        apiListingReferenceScanner.setResourceGroupingStrategy(defaultResourceGroupingStrategy());
        apiListingReferenceScanner.setSwaggerGroup(SWAGGER_GROUP);
        apiListingReferenceScanner.setIncludePatterns(DEFAULT_INCLUDE_PATTERNS);
        return apiListingReferenceScanner;
    }
}
