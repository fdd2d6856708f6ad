/*
 * Keeps CSRF tokens in a cookie. When the Safari iframe mode is on, it also accepts a token bound
 * to a registered nonce. Generating and saving go straight to the cookie repository. Loading reads
 * the cookie token first, then may return the token found through CustomNonceManager's
 * session-to-nonce and nonce-to-record maps.
 */
package com.calvitra.config;

import com.google.common.base.Strings;
import com.calvitra.domain.valueobject.CustomNonceRecord;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.csrf.DefaultCsrfToken;
import org.springframework.stereotype.Component;

@Component
public class CustomCsrfTokenRepository implements CsrfTokenRepository {
    public static final String X_XSRF_TOKEN = "X-XSRF-TOKEN";
    public static final String CSRF = "_csrf";

    /**
     * withHttpOnlyFalse lets page scripts read the cookie and send it back in a header.
     */
    private final CookieCsrfTokenRepository cookieCsrfTokenRepository =
            CookieCsrfTokenRepository.withHttpOnlyFalse();

    @Autowired
    CustomNonceManager customNonceManager;

    public CustomCsrfTokenRepository() {
        // SameSite=None and Secure let browsers send the cookie on cross-site iframe requests. The
        // field initializer runs before this body, so the delegate already exists.
        cookieCsrfTokenRepository.setCookieCustomizer( cookieBuilder -> {
            cookieBuilder.sameSite("none");
            cookieBuilder.secure( true );
            cookieBuilder.httpOnly( false );
        });
    }

    @Override
    public CsrfToken generateToken(final HttpServletRequest request ) {
        return cookieCsrfTokenRepository.generateToken( request );
    }

    public void saveToken( final CsrfToken csrfToken,
                           final HttpServletRequest request,
                           final HttpServletResponse response){
        cookieCsrfTokenRepository.saveToken( csrfToken, request, response );
    }

    public CsrfToken loadToken(final HttpServletRequest request){

        final CsrfToken csrfToken = cookieCsrfTokenRepository.loadToken(request);

        if ( customNonceManager.safariIframeSupported ) {
            // The header takes precedence over the _csrf parameter. If neither is present, or the
            // value is empty, the cookie token is used.
            String token = request.getHeader( X_XSRF_TOKEN );
            if ( token == null ) {
                token = request.getParameter( CSRF );
            }
            if ( Strings.isNullOrEmpty( token ) ) {
                return csrfToken;
            }

            final String sessionId = request.getHeader( "X-VT-SESSION" );
            if ( sessionId != null ) {
                final String nonce = customNonceManager.getNonceBySessionId().get( sessionId );
                if ( nonce != null ) {
                    final CustomNonceRecord nonceRecord = customNonceManager.getNonceRecords().get( nonce );
                    if ( nonceRecord != null && token.equals( nonceRecord.csrf() ) ) {
                        // Returned only when the X-VT-SESSION header maps to a nonce whose record
                        // holds exactly the submitted token. Any missing link falls through to the
                        // cookie token.
                        return new DefaultCsrfToken( X_XSRF_TOKEN, CSRF, nonceRecord.csrf() );
                    }
                }
            }
        }
        return csrfToken;
    }
}
