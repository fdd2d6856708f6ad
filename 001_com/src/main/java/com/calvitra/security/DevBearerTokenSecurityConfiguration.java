/*
 * Under the dev-onprem profile, registers a security filter chain for the api, rag, scan,
 * document, admin and setting paths. The chain includes a DevBearerTokenAuthenticationFilter built
 * from the injected UserStore and AuthenticationService. Order -1 puts this chain ahead of chains
 * with a higher order value, so a request on these paths is handled here and not by a later chain
 * that also matches it.
 */
package com.calvitra.security;

import com.calvitra.domain.UserStore;
import com.calvitra.service.AuthenticationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * Development security configuration for Bearer token support.
 * This configuration adds an additional security filter chain with high
 * precedence to handle Bearer token authentication.
 * Only active when the 'dev-onprem' profile is enabled.
 */
@Configuration
@Profile("dev-onprem")
public class DevBearerTokenSecurityConfiguration {

    private static final Logger log = LoggerFactory.getLogger(DevBearerTokenSecurityConfiguration.class);

    private final UserStore userStore;
    private final AuthenticationService authenticationService;

    public DevBearerTokenSecurityConfiguration(final UserStore userStore,
                                              final AuthenticationService authenticationService) {
        this.userStore = userStore;
        this.authenticationService = authenticationService;
    }

    @Bean
    @Order(-1) // Run before other security filter chains
    public SecurityFilterChain devBearerTokenSecurityFilterChain(HttpSecurity http) throws Exception {
        log.warn("DEV MODE: Bearer token authentication is enabled. DO NOT USE IN PRODUCTION!");

        // The filter is created with new inside this method and is not a bean, so it runs only
        // inside this chain and is not also registered as a servlet filter.
        DevBearerTokenAuthenticationFilter bearerTokenFilter =
            new DevBearerTokenAuthenticationFilter(userStore, authenticationService);

        http
            .securityMatcher("/api/**", "/rag/**", "/scan/**", "/document/**", "/admin/**", "/setting/**")
            .csrf(csrf -> csrf.disable())
            .authorizeHttpRequests(auth -> auth
                .requestMatchers("/admin/**").hasRole(FormLoginReadabilitySecurityConfiguration.ADMIN_ROLE)
                .requestMatchers("/setting", "/setting/checkPassword").authenticated()
                .requestMatchers("/setting/**").hasAnyRole(FormLoginReadabilitySecurityConfiguration.ADMIN_ROLE,
                    FormLoginReadabilitySecurityConfiguration.SYSTEM_ADMIN_ROLE)
                .anyRequest().permitAll())
            .addFilterBefore(bearerTokenFilter, UsernamePasswordAuthenticationFilter.class);

        return http.build();
    }
}
