/*
 * Supplies two fixed path lists: wildcard URL patterns returned as a read-only list, and plain
 * path prefixes that isStaticResource compares by prefix.
 */
package com.calvitra.security;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UnprotectedUrl {

    /**
     * Throws so that even reflective instantiation fails.
     */
    private UnprotectedUrl() {
        throw new IllegalStateException("Utility class");
    }

    private static final String[] unprotectedUrls = {
            "/register",
            "/**/Schemas/**/*",
            "/**/*.png",
            "/**/*.jpg",
            "/**/*.gif",
            "/**/*.css",
            "/**/*.js",
            "/**/*.svg",
            "/**/*.ico",
            "/login/**",
            "/login**",
            "/samlError.html",
            "/error.html",
            "/resetPassword/**",
            "/ResetPasswordServlet",
            "/GeneratePasswordReset",
            "/license**",
            "/license/**",
            "/Users/createAccount.jsp",
            "/Users/createAccountWithLicense.jsp",
            "/Users/createTrialAccount.jsp",
            "/Icons/**",
            "/fonts/**",
            "/**/*.woff",
            "/**/*.woff2",
            "/getVersion.jsp",
            "/security/**",
            "/activitytracking/**",
            "/SandboxActivityController/**",
            "/activityreport/**",
            "/saml/**",
            "/tinymce/**",
            "/*.ico",
            "/info",
            "/bootstrap/**",
            "/font-awesome-4.7.0/**",
            "/setup",
            "/setup/**",
            "/register/**",
            "/loadtest/**",
            "/add-in/manifest",
            "/add-in/session",
            "/add-in/api/info",
            "/add-in-resources/**",
            "/oauth2/**",
            "/login/oauth2/**",
            "/react/**"

    };

    /**
     * A read-only view backed by the array; writes through it throw UnsupportedOperationException.
     */
    public static List<String> getUnprotectedURL() {
        return Collections.unmodifiableList(Arrays.asList(unprotectedUrls));
    }

    /**
     * @return static resource path list
     */
    public static List<String> getStaticResourcesPaths() {
        // Plain prefixes, not patterns; a new immutable list is built on each call.
        String[] resourceURIs = new String[]{
                "/js",
                "/css",
                "/Icons",
                "/svgs",
                "/bootstrap",
                "/font-awesome-4.7.0",
                "/favicon.ico",
                "/info",
                "/fonts",
                "/images",
                "/react"};
        return List.of(resourceURIs);
    }

    /**
     * Determines if requestURI is a tracked static resource. This method compares the requestURI to the paths returned
     * by {@link #getStaticResourcesPaths()} method
     *
     * @param requestURI the request URI
     * @return true if requestURI is a static resource path otherwise false.
     */
    public static boolean isStaticResource(String requestURI) {
        // A bare string prefix test, so /jsx/app matches /js and /information matches /info. A
        // null requestURI throws NullPointerException when the method reference is made.
        return getStaticResourcesPaths().stream().anyMatch(requestURI::startsWith);
    }

}
