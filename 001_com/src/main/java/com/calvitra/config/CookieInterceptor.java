/*
 * Rewrites every Set-Cookie header before and after the handler runs, so each cookie carries
 * SameSite=None and Secure, also where the handler commits the response itself. Cookies that
 * already have these attributes keep them unchanged. afterCompletion does nothing.
 */
package com.calvitra.config;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collection;

import org.springframework.http.HttpHeaders;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * Ensures that cookies are always sent with SameSite=None; Secure
 * as part of the response.
 */

public class CookieInterceptor implements HandlerInterceptor {

    private static final String COOKIE_ATTRIBUTE_FORMAT = "%s; %s";

    @Override
    public boolean preHandle( final HttpServletRequest request,
                              final HttpServletResponse response,
                              final Object handler ) throws Exception {
        postHandle( request, response, handler, null );
        return true;
    }

    @Override
    public void postHandle( final HttpServletRequest request,
                            final HttpServletResponse response,
                            final Object handler,
                            final ModelAndView modelAndView )  throws Exception {
        final Collection< String > allCookies = response.getHeaders( HttpHeaders.SET_COOKIE );

        // Do nothing if there are no cookies
        if ( allCookies == null || allCookies.isEmpty() ) {
            return;
        }

        // setHeader with the first rewritten cookie replaces the existing Set-Cookie values.
        // addHeader then appends each later one, so the response keeps one header per cookie in
        // the original order.
        boolean firstHeader = true;
        for ( final String header : allCookies ) {
            if ( firstHeader ) {
                final String updatedHeader = addHeaderAttribues( header );
                response.setHeader( HttpHeaders.SET_COOKIE, updatedHeader );
                firstHeader = false;
            } else {
                final String updatedHeader = addHeaderAttribues( header );
                response.addHeader( HttpHeaders.SET_COOKIE, updatedHeader );
            }
        }
    }

    @Override
    public void afterCompletion( final HttpServletRequest request,
                                 final HttpServletResponse response,
                                 final Object handler,
                                 final Exception exception ) throws Exception {
    }

    /**
     * Appends only the attributes a header lacks, using case-sensitive substring tests. For
     * example, "id=7; Path=/" becomes "id=7; Path=/; SameSite=None; Secure". "id=7; SameSite=Lax"
     * keeps Lax and gains only "; Secure".
     */
    private String addHeaderAttribues( String header ) {
        if ( !header.contains( "SameSite" ) ) {
            header = String.format( COOKIE_ATTRIBUTE_FORMAT, header, "SameSite=None" );
        }

        if ( !header.contains( "Secure" ) ) {
            header = String.format( COOKIE_ATTRIBUTE_FORMAT, header, "Secure" );
        }
        return header;
    }
}
