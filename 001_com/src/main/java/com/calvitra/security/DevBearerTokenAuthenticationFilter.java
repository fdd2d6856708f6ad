/*
 * Authenticates a request by treating the text after "Bearer " in the Authorization header as an
 * email and looking that user up in the UserStore, ignoring case. On a match it builds a token
 * with the user's email as principal and credentials, authorities from AuthenticationService, and
 * a details map of user and account data. It stores the token in the SecurityContextHolder and
 * copies ids into the session. With no header, another scheme, or no matching user, it leaves the
 * context unchanged. In every case the request continues down the chain.
 */
package com.calvitra.security;

import com.calvitra.domain.User;
import com.calvitra.domain.UserStore;
import com.calvitra.service.AuthenticationService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Development-only filter for Bearer token authentication.
 * Uses the user's email as the bearer token.
 * Registered by the configuration for the 'dev-onprem' profile.
 */
public class DevBearerTokenAuthenticationFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(DevBearerTokenAuthenticationFilter.class);

    private final UserStore userStore;
    private final AuthenticationService authenticationService;

    public DevBearerTokenAuthenticationFilter(final UserStore userStore,
                                             final AuthenticationService authenticationService) {
        this.userStore = userStore;
        this.authenticationService = authenticationService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        String authHeader = request.getHeader("Authorization");

        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            String token = authHeader.substring(7);

            // In dev mode, the token is treated as the user's email
            User user = userStore.findByUserEmailIgnoreCase(token);

            if (user != null) {
                log.debug("Dev Bearer Auth: Authenticating user {}", user.getUserEmail());

                // Set up Spring Security authentication
                List<SimpleGrantedAuthority> authorities = authenticationService.getAuthorities(user);
                // The three-argument constructor marks the token as already authenticated, so the
                // authorization rules accept it without calling any AuthenticationManager.
                UsernamePasswordAuthenticationToken authentication =
                    new UsernamePasswordAuthenticationToken(
                        user.getUserEmail(),
                        user.getUserEmail(),
                        authorities
                    );

                // Create authentication details
                Map<String, Object> details = new HashMap<>();
                // The details map is what later code gets from Authentication.getDetails;
                // accountId and companyId both take the account id, and web-app and add-in are
                // fixed to true and false for every request authenticated here.
                details.put("userId", user.getId().toString());
                details.put("email", user.getUserEmail());
                details.put("teamAccount", user.getAccount().isTeamAccount());
                details.put("accountId", user.getAccount().getId());
                // getAccount and getUsageTier are dereferenced without null checks, so a user with
                // no account or usage tier throws here and the request fails.
                details.put("accountType", user.getAccount().getUsageTier().getName());
                details.put("companyName", user.getAccount().getAccountName());
                details.put("companyId", user.getAccount().getId());
                details.put("web-app", true);
                details.put("add-in", false);

                authentication.setDetails(details);
                SecurityContextHolder.getContext().setAuthentication(authentication);

                // Also populate session attributes
                request.getSession().setAttribute("userId", user.getId());
                request.getSession().setAttribute("userId", user.getId());
                request.getSession().setAttribute("userEmail", user.getUserEmail());
                request.getSession().setAttribute("accountId", user.getAccount().getId());

                log.info("Dev Bearer Auth: Successfully authenticated user {} with roles {}",
                    user.getUserEmail(),
                    authorities.stream()
                        .map(SimpleGrantedAuthority::getAuthority)
                        .collect(Collectors.joining(", ")));
            } else {
                log.warn("Dev Bearer Auth: User not found for token: {}", token);
            }
        }

        // This runs for authenticated and unauthenticated requests alike; whether an
        // unauthenticated request is rejected depends on the chain's authorization rules.
        filterChain.doFilter(request, response);
    }
}
