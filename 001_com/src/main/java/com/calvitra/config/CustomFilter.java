/*
 * Authenticates a request from its session and nonce headers when the Safari iframe mode is on,
 * then always continues the filter chain. It first checks the X-VT-NONCE against the caller's
 * User-Agent and against the nonce issued to the X-VT-SESSION. It then looks up that session id in
 * the authentication service's session registry. For a live session whose principal is a User, it
 * puts a new authentication into the security context. This filter never blocks a request; at
 * most it adds authentication.
 */
package com.calvitra.config;

import com.calvitra.domain.User;
import com.calvitra.filter.VTWriterBasicFilter;
import com.calvitra.service.AuthenticationService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.session.SessionInformation;

@AllArgsConstructor
public class CustomFilter extends VTWriterBasicFilter {

    private final AuthenticationService authenticationService;

    private final CustomNonceManager customNonceManager;

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomFilter.class);

    @Override
    public void doWriterFilter( final ServletRequest request,
                          final ServletResponse response,
                          final FilterChain chain ) throws IOException, ServletException {
        if(customNonceManager.getSafariIframeSupported()) {
            final HttpServletRequest httpServletRequest = (HttpServletRequest) request;
            final String sessionId = httpServletRequest.getHeader("X-VT-SESSION");
            final String nonce = httpServletRequest.getHeader("X-VT-NONCE");

            // Both headers must be present and the nonce must validate and be the one issued to
            // that session. Otherwise the request proceeds with whatever authentication it already
            // had.
            if (sessionId != null && nonce != null && customNonceManager.validNonce(nonce, httpServletRequest)
                    && nonce.equals(customNonceManager.getNonceBySessionId().get(sessionId))) {
                final SessionInformation sessionInformation = authenticationService.getSessionRegistry().getSessionInformation(sessionId);
                if (sessionInformation != null && ! sessionInformation.isExpired() && sessionInformation.getPrincipal() instanceof final User user) {
                    // The user's email serves as both principal and credentials. Authorities and
                    // details come from the authentication service for this request.
                    final UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(user.getUserEmail(), user.getUserEmail(), authenticationService.getAuthorityList(user, httpServletRequest));
                    token.setDetails(authenticationService.setupUserDetails(user, httpServletRequest, true));
                    SecurityContextHolder.getContext().setAuthentication(token);
                    LOGGER.info("custom filter authentication - {}", SecurityContextHolder.getContext().getAuthentication());
                }
            }
        }
        // now handle the filter chain
        chain.doFilter( request, response );
    }
}
