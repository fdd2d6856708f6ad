package com.calvitra.security;

import java.util.List;

import org.springframework.core.env.Environment;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.AccessDeniedHandler;

public class HttpBasicSecurityConfiguration {

    private final String chargebeeWebhookUser;
    private final String chargebeeWebhookPassword;
    private final String apiTestUser;
    private final String apiTestPassword;
    private final String actuatorUser;
    private final String actuatorPassword;
    private final AccessDeniedHandler accessDeniedHandler;
    private static final String PAYMENT_WEBHOOK_ENDPOINT = "/paymentWebhook";
    private static final String ACTUATOR_ENDPOINT = "/actuator/jolokia/**";
    /**
     * Tells Spring Security's delegating password encoder to compare the stored value as plain
     * text, so the configured passwords are kept unencoded.
     */
    private static final String NOOP_PREFIX = "{noop}";

    /**
     * Credentials are read once here; a missing property yields null, and a null username is
     * rejected by User.withUsername when the users are built.
     */
    public HttpBasicSecurityConfiguration(Environment env, AccessDeniedHandler accessDeniedHandler) {
        this.chargebeeWebhookUser = env.getProperty("basic_auth_users.webhook_chargebee.user");
        this.chargebeeWebhookPassword = env.getProperty("basic_auth_users.webhook_chargebee.password");
        this.apiTestUser = env.getProperty("basic_auth_users.load_test.user");
        this.apiTestPassword = env.getProperty("basic_auth_users.load_test.password");
        this.actuatorUser = env.getProperty("basic_auth_users.actuator.user");
        this.actuatorPassword = env.getProperty("basic_auth_users.actuator.password");
        this.accessDeniedHandler = accessDeniedHandler;
    }

    /**
     * Builds a new store on every call, so each caller gets its own copy of the three users.
     */
    public InMemoryUserDetailsManager userDetailsService() {
        return new InMemoryUserDetailsManager(List.of(
            createChargebeeWebhookUser(),
            createApiTestUser(),
            createActuatorUser()
        ));
    }

    /**
     * The manager is set on this chain alone, so only these three users can authenticate against
     * it.
     */
    private AuthenticationManager customAuthenticationManager() {
        DaoAuthenticationProvider authenticationProvider = new DaoAuthenticationProvider(userDetailsService());
        return new ProviderManager(authenticationProvider);
    }

    public SecurityFilterChain setHttpBasicSecurityConfiguration(HttpSecurity http) throws Exception {
        http
            .sessionManagement(management -> management.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .securityMatchers(secure -> secure.requestMatchers("/loadtest/**", PAYMENT_WEBHOOK_ENDPOINT, ACTUATOR_ENDPOINT))
            .authorizeHttpRequests(
                authorize ->
                    authorize
                        .requestMatchers("/loadtest/**").hasRole("ADMIN")
                        .requestMatchers(PAYMENT_WEBHOOK_ENDPOINT).hasRole("WEBHOOK")
                        .requestMatchers(ACTUATOR_ENDPOINT).hasRole("ACTUATOR"))
            .headers(headers -> headers.frameOptions(config -> config.disable()))
            .httpBasic(Customizer.withDefaults())
            .authenticationManager(customAuthenticationManager())
            .exceptionHandling(handling -> handling.accessDeniedHandler(accessDeniedHandler))
            .csrf(csrf -> csrf.ignoringRequestMatchers(PAYMENT_WEBHOOK_ENDPOINT, ACTUATOR_ENDPOINT, "/loadtest/**"));
        return http.build();
    }

    /**
     * The webhook and load test users also get USER, which no rule in this chain checks.
     */
    private UserDetails createChargebeeWebhookUser() {
        return User.withUsername(chargebeeWebhookUser)
                .password(NOOP_PREFIX + chargebeeWebhookPassword)
                .roles("USER", "WEBHOOK")
                .build();
    }

    private UserDetails createApiTestUser() {
        return User.withUsername(apiTestUser)
                .password(NOOP_PREFIX + apiTestPassword)
                .roles("USER", "ADMIN")
                .build();
    }

    private UserDetails createActuatorUser() {
        return User.withUsername(actuatorUser)
                .password(NOOP_PREFIX + actuatorPassword)
                .roles("ACTUATOR")
                .build();
    }
}
