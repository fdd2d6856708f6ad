package com.calvitra.security;

import com.calvitra.filter.SseRateLimitingFilter;
import com.calvitra.notification.sse.config.SseConfiguration;

import lombok.AllArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

@Configuration
@EnableWebSecurity
@AllArgsConstructor
public class SseSecurityConfiguration {

    private final SseRateLimitingFilter sseRateLimitingFilter;
    private final SseConfiguration sseConfig;

    /**
     * Security configuration for SSE endpoints.
     */
    @Bean
    @Order(1)
    public SecurityFilterChain sseFilterChain(HttpSecurity http) throws Exception {
        // Past the session cap a new login is allowed and the least recently used session expires;
        // with a cap of 3, a fourth login ends the oldest. The close pattern's single * matches
        // one segment, so /stream/abc/close is exempt but /stream/a/b/close is not.
        http
            .securityMatcher("/api/v1/notifications/**")
            .authorizeHttpRequests(auth -> auth
                .requestMatchers("/api/v1/notifications/stream")
                .authenticated()
                .anyRequest()
                .authenticated()
            )
            .sessionManagement(session -> session
                .sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED)
                .maximumSessions(sseConfig.getMaxConnectionsPerUser())
                .maxSessionsPreventsLogin(false)
            )
            .csrf(csrf -> csrf
                .ignoringRequestMatchers("/api/v1/notifications/stream")
                .ignoringRequestMatchers("/api/v1/notifications/stream/*/close")
            )
            .headers(headers -> headers
                .frameOptions(config -> config.deny())
                .contentSecurityPolicy(csp -> csp
                    .policyDirectives("default-src 'self'; connect-src 'self'")
                )
            )
            .addFilterBefore(sseRateLimitingFilter, UsernamePasswordAuthenticationFilter.class);

        return http.build();
    }

}
