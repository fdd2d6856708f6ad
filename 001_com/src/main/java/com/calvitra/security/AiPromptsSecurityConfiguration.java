/*
 * Builds a separate security filter chain for paths under /aiprompts, backed by one in-memory user
 * whose name and password are read from the Environment at construction. The constructor captures
 * the credentials. userDetailsService wraps them in a UserDetails with the AI_PROMPTS_USER role.
 * customAuthenticationManager puts that store behind a DaoAuthenticationProvider, and
 * setAiPromptsSecurityConfiguration attaches that manager to the chain with HTTP Basic. The
 * chain's only authorization rule denies every request it matches.
 */
package com.calvitra.security;

import org.springframework.core.env.Environment;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.HeadersConfigurer;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

public class AiPromptsSecurityConfiguration {

    private final String aiPromptsUser;
    private final String aiPromptsPassword;
    /**
     * The prefix tells the delegating password encoder that the stored password is plain text, so
     * the configured value is compared as is.
     */
    private static final String NOOP_PREFIX = "{noop}";
    private final static String AIPROMPTS = "/aiprompts/**";

    public AiPromptsSecurityConfiguration(Environment env) {
        // getProperty returns null for a missing key, and both values are read once here and not
        // re-read later.
        this.aiPromptsUser = env.getProperty("basic_auth_users.ai_prompts.user");
        this.aiPromptsPassword = env.getProperty("basic_auth_users.ai_prompts.password");
    }

    public InMemoryUserDetailsManager userDetailsService() {
        UserDetails user = User.withUsername(this.aiPromptsUser)
                .password(NOOP_PREFIX + this.aiPromptsPassword)
                .roles("AI_PROMPTS_USER")
                .build();

        return new InMemoryUserDetailsManager(user);
    }

    private AuthenticationManager customAuthenticationManager() {
        // Each call builds a fresh InMemoryUserDetailsManager through userDetailsService, so this
        // manager holds its own store with the single user.
        DaoAuthenticationProvider authenticationProvider = new DaoAuthenticationProvider(userDetailsService());
        return new ProviderManager(authenticationProvider);
    }

    public SecurityFilterChain setAiPromptsSecurityConfiguration(HttpSecurity http) throws Exception {

        http.securityMatcher(AIPROMPTS)
                .authorizeHttpRequests(authorize -> authorize
                        .requestMatchers(AIPROMPTS).denyAll()
                )
                .headers(headers -> headers
                        .frameOptions(HeadersConfigurer.FrameOptionsConfig::disable)
                )
                .httpBasic(Customizer.withDefaults()) // Use HTTP Basic Authentication
                .authenticationManager(customAuthenticationManager()) // Use the custom UserDetailsService
                .csrf(csrf -> csrf.ignoringRequestMatchers(AIPROMPTS)); // Disable CSRF for this endpoint

        return http.build();
    }
}
