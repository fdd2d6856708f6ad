package com.calvitra.security;

import com.calvitra.filter.InsightsKeyFilter;

import org.springframework.core.env.Environment;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

public class InsightsSecurityConfiguration {

    private final HttpSecurity http;
    private final Environment env;
    public final static String READABILITY_MATCHER = "/readability/data/**";

    /**
     * Uses the HttpSecurity given to the constructor, and an HttpSecurity builds only once, so a
     * second call on the same instance throws. CSRF checks are skipped for the matched paths.
     */
    public SecurityFilterChain filterInsights() throws Exception {
    http
            .sessionManagement(management -> management.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .securityMatchers(secure -> secure.requestMatchers(READABILITY_MATCHER))
            .authorizeHttpRequests(requests -> requests.anyRequest().authenticated())
            .addFilterBefore(new InsightsKeyFilter(env), BasicAuthenticationFilter.class)
            .csrf(csrf -> csrf.ignoringRequestMatchers(READABILITY_MATCHER));

    return http.build();
    }

    public InsightsSecurityConfiguration(final HttpSecurity http, final Environment env) {
        this.http = http;
        this.env = env;
    }
}
