/*
 * Spring Security setup built from several SecurityFilterChain beans, tried in @Order sequence so
 * that the first chain whose matcher fits a request handles it. The chains are HTTP Basic at order
 * 2 (absent under on-premise), insights at 3, and form login at 4 outside the test profile or a
 * reduced form login at 5 inside it. Both form login chains use one shared session registry. For
 * SAML it builds the login filter with its session strategy and context storage, a relying-party
 * resolver that uses BaseUrlService, and an authentication request resolver that forces
 * re-authentication for the registration named test. Method security is enabled for @Secured and
 * JSR-250 annotations.
 */
package com.calvitra.config;

import com.calvitra.security.ContentSecurityPolicyHeaderWriter;
import com.calvitra.security.FormLoginFilterParameter;
import com.calvitra.security.FormLoginReadabilitySecurityConfiguration;
import com.calvitra.security.HttpBasicCustomAccessDeniedHandler;
import com.calvitra.security.HttpBasicSecurityConfiguration;
import com.calvitra.security.InsightsSecurityConfiguration;
import com.calvitra.security.oauth2.CustomOAuth2UserService;
import com.calvitra.security.oauth2.OAuth2AuthenticationFailureHandler;
import com.calvitra.security.oauth2.OAuth2AuthenticationSuccessHandler;
import com.calvitra.security.saml.CustomRelyingPartyRegistrationResolver;
import com.calvitra.security.saml.CustomSaml2WebSsoAuthenticationFilter;
import com.calvitra.security.saml.ModernSAMLAuthenticationFailureHandler;
import com.calvitra.security.saml.ModernSAMLAuthenticationManager;
import com.calvitra.security.saml.ModernSAMLAuthenticationSuccessHandler;
import com.calvitra.security.saml.ModernSAMLRegistrationRepository;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.BaseUrlService;
import com.calvitra.session.SessionRegistryImpl;

import java.util.Arrays;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolderStrategy;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.web.RelyingPartyRegistrationResolver;
import org.springframework.security.saml2.provider.service.web.Saml2AuthenticationTokenConverter;
import org.springframework.security.saml2.provider.service.web.authentication.OpenSaml5AuthenticationRequestResolver;
import org.springframework.security.saml2.provider.service.web.authentication.Saml2AuthenticationRequestResolver;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.authentication.AuthenticationConverter;
import org.springframework.security.web.authentication.session.ChangeSessionIdAuthenticationStrategy;
import org.springframework.security.web.authentication.session.CompositeSessionAuthenticationStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.security.web.csrf.CsrfAuthenticationStrategy;

@Configuration
@EnableWebSecurity
@EnableMethodSecurity(securedEnabled = true, jsr250Enabled = true)
@AllArgsConstructor
public class WebSecurityConfig {

    /**
     * Set through the Lombok constructor and handed to the chain configurations; filterFormLogin
     * uses its own Environment parameter instead, which shadows this field.
     */
    private final Environment env;

    @Bean
    @Qualifier("sessionRegistry")
    SessionRegistry sessionRegistry() {
        return new SessionRegistryImpl();
    }


    /**
     * Under the on-premise profile this chain is not created, so requests are matched only against
     * the remaining chains.
     */
    @Bean
    @Profile("!on-premise")
    @Order(2)
    SecurityFilterChain filterHttpBasic(HttpSecurity http) throws Exception {
        // Here httpBasicAccessDeniedHandler() returns the shared bean, not a new handler.
        return new HttpBasicSecurityConfiguration(env, httpBasicAccessDeniedHandler())
                .setHttpBasicSecurityConfiguration(http);
    }

    /**
     * No profile condition, so this chain exists in every environment.
     */
    @Bean @Order(3)
    SecurityFilterChain filterInsights(HttpSecurity http) throws Exception {
        return new InsightsSecurityConfiguration(http, env)
                .filterInsights();
    }

    /**
     * Spring injects each parameter; the test profile excludes this chain, and filterFormLoginTest
     * takes its place.
     */
    @Bean @Profile("!test") @Order(4)
    SecurityFilterChain filterFormLogin(HttpSecurity http,
                                        AuthenticationService authService,
                                        CustomNonceManager customNonceManager,
                                        Environment env,
                                        CustomCsrfTokenRepository customCsrfTokenRepository,
                                        ModernSAMLAuthenticationSuccessHandler modernSAMLAuthenticationSuccessHandler,
                                        ModernSAMLAuthenticationFailureHandler modernSAMLAuthenticationFailureHandler,
                                        ModernSAMLRegistrationRepository modernSAMLRegistrationRepository,
                                        ModernSAMLAuthenticationManager modernSAMLAuthenticationManager,
                                        AuthenticationEntryPoint authenticationEntryPoint,
                                        CustomSaml2WebSsoAuthenticationFilter customSaml2WebSsoAuthenticationFilter,
                                        ContentSecurityPolicyHeaderWriter contentSecurityPolicyHeaderWriter,
                                        OAuth2AuthenticationSuccessHandler oauth2AuthenticationSuccessHandler,
                                        OAuth2AuthenticationFailureHandler oauth2AuthenticationFailureHandler,
                                        CustomOAuth2UserService customOAuth2UserService) {
        // CustomFilter is created per chain, not as a bean, and combines the authentication
        // service with the nonce manager.
        return new FormLoginReadabilitySecurityConfiguration().filterFormLogin(
            FormLoginFilterParameter.builder()
                    .env(env)
                    .http(http)
                    .authService(authService)
                    .customFilter(new CustomFilter(authService, customNonceManager))
                    .sessionRegistry(sessionRegistry())
                    .successHandler(modernSAMLAuthenticationSuccessHandler)
                    .failureHandler(modernSAMLAuthenticationFailureHandler)
                    .registrationRepository(modernSAMLRegistrationRepository)
                    .customCsrfTokenRepository(customCsrfTokenRepository)
                    .authenticationManager(modernSAMLAuthenticationManager)
                    .authenticationEntryPoint(authenticationEntryPoint)
                    .customFilterSaml2(customSaml2WebSsoAuthenticationFilter)
                    .contentSecurityPolicyHeaderWriter(contentSecurityPolicyHeaderWriter)
                    .oauth2SuccessHandler(oauth2AuthenticationSuccessHandler)
                    .oauth2FailureHandler(oauth2AuthenticationFailureHandler)
                    .oauth2UserService(customOAuth2UserService)
                    .build()
        );

    }

    /**
     * The profile condition is the opposite of filterFormLogin's, so exactly one form login chain
     * exists; this one has order 5 instead of 4.
     */
    @Bean @Profile("test") @Order(5)
    SecurityFilterChain filterFormLoginTest(HttpSecurity http,
                                        AuthenticationService authService,
                                        CustomNonceManager customNonceManager,
                                        CustomCsrfTokenRepository customCsrfTokenRepository,
                                        ContentSecurityPolicyHeaderWriter contentSecurityPolicyHeaderWriter) {
        // The test chain passes null for the SAML success and failure handlers, the registration
        // repository and the authentication manager, and sets no entry point, SAML filter or
        // OAuth2 values.
        return new FormLoginReadabilitySecurityConfiguration().filterFormLogin(
                FormLoginFilterParameter.builder()
                        .env(env)
                        .http(http)
                        .authService(authService)
                        .customFilter(new CustomFilter(authService, customNonceManager))
                        .sessionRegistry(sessionRegistry())
                        .successHandler(null)
                        .failureHandler(null)
                        .registrationRepository(null)
                        .customCsrfTokenRepository(customCsrfTokenRepository)
                        .authenticationManager(null)
                        .contentSecurityPolicyHeaderWriter(contentSecurityPolicyHeaderWriter)
                        .build()
        );

    }

    @Bean
    AccessDeniedHandler httpBasicAccessDeniedHandler() {
        return new HttpBasicCustomAccessDeniedHandler();
    }

    /**
     * Outside the test profile, assembles the SAML login filter from the shared SAML beans;
     * filterFormLogin receives this same instance as customFilterSaml2.
     */
    @Bean
    @Profile({"!test"})
    public CustomSaml2WebSsoAuthenticationFilter customSaml2WebSsoAuthenticationFilter(
            ModernSAMLAuthenticationManager authenticationManager,
            RelyingPartyRegistrationResolver customRegistrationResolver,
            ModernSAMLAuthenticationSuccessHandler successHandler,
            ModernSAMLAuthenticationFailureHandler failureHandler,
            CustomCsrfTokenRepository customCsrfTokenRepository
    ) {
        // The converter turns the incoming SAML response into an authentication token, using the
        // custom resolver to find the matching relying-party registration.
        AuthenticationConverter authenticationConverter = new Saml2AuthenticationTokenConverter(customRegistrationResolver);
        CustomSaml2WebSsoAuthenticationFilter filter =
                new CustomSaml2WebSsoAuthenticationFilter(authenticationConverter);

        filter.setAuthenticationManager(authenticationManager);
        filter.setAuthenticationSuccessHandler(successHandler);
        filter.setAuthenticationFailureHandler(failureHandler);
        // After a successful SAML login the session id is changed first, then the CSRF token in
        // customCsrfTokenRepository is replaced, so neither the pre-login session id nor the
        // pre-login token stays valid.
        CompositeSessionAuthenticationStrategy strategy = new CompositeSessionAuthenticationStrategy(
                Arrays.<SessionAuthenticationStrategy>asList(
                        new ChangeSessionIdAuthenticationStrategy(),
                        new CsrfAuthenticationStrategy(customCsrfTokenRepository)
                )
        );
        filter.setSessionAuthenticationStrategy(strategy);
        // Uses the global strategy so the authenticated context is set where code reading
        // SecurityContextHolder elsewhere looks for it.
        SecurityContextHolderStrategy securityContextHolderStrategy = SecurityContextHolder.getContextHolderStrategy();
        filter.setSecurityContextHolderStrategy(securityContextHolderStrategy);
        // Storing the context in the HttpSession keeps the user logged in on later requests;
        // without it the authentication would last only for this request.
        SecurityContextRepository repository = new HttpSessionSecurityContextRepository();
        filter.setSecurityContextRepository(repository);

        return filter;
    }

    @Bean
    @Profile("!test")
    RelyingPartyRegistrationResolver customRelyingPartyRegistrationResolver(RelyingPartyRegistrationRepository registrations, BaseUrlService baseUrlService) {
        // Resolves relying-party registrations from the repository, with help from BaseUrlService.
        return new CustomRelyingPartyRegistrationResolver(registrations, baseUrlService);
    }

    @Bean
    @Profile("!test")
    Saml2AuthenticationRequestResolver authenticationRequestResolver(RelyingPartyRegistrationResolver customRegistrationResolver) {
        // Builds the SAML authentication requests sent to the identity provider and resolves the
        // registration through the custom resolver.
        OpenSaml5AuthenticationRequestResolver authenticationRequestResolver = new OpenSaml5AuthenticationRequestResolver(customRegistrationResolver);
        // The customizer runs for every outgoing authentication request.
        authenticationRequestResolver.setAuthnRequestCustomizer(context -> {
            String registrationId = context.getRelyingPartyRegistration().getRegistrationId();

            // Only the registration with id test gets ForceAuthn, which asks the identity provider
            // to authenticate the user again even if it already has a session for them.
            if ("test".equals(registrationId)) {
                context.getAuthnRequest().setForceAuthn(true);
            }
        });
        return authenticationRequestResolver;
    }
}
