/*
 * Builds the form-login security filter chain by mutating the HttpSecurity held in a
 * FormLoginFilterParameter in a fixed order, then building it once. The main method sets URL
 * authorization, headers, session limits, error handling, logout, CSRF and a custom filter. It
 * then hands the same HttpSecurity to OAuth2, CSRF-exemption and SAML helpers, which add to or
 * override those settings. The active profiles and the non-null parameter fields decide which
 * login methods end up enabled.
 */
package com.calvitra.security;

import com.calvitra.config.LogoutHandlerImpl;
import com.calvitra.domain.UserRole;

import jakarta.servlet.DispatcherType;

import java.util.Arrays;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.saml2.Saml2LoginConfigurer;
import org.springframework.security.saml2.provider.service.web.authentication.Saml2WebSsoAuthenticationFilter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;

public class FormLoginReadabilitySecurityConfiguration {

	private static final Logger LOGGER = LoggerFactory.getLogger(FormLoginReadabilitySecurityConfiguration.class);

	/**
	 * hasRole and hasAnyRole prepend ROLE_, so matching this role needs the authority
	 * ROLE_SYSTEM_ADMIN.
	 */
	public static final String SYSTEM_ADMIN_ROLE = "SYSTEM_ADMIN";
	public static final String CLOUD_ADMIN_ROLE = UserRole.Role.CLOUD_ADMIN.name();
	public static final String ADMIN_ROLE = "ADMIN";

	public static final String LOGIN_PATH = "/login";

	/**
	 * SneakyThrows rethrows the checked Exception that HttpSecurity methods and build() declare,
	 * without a throws clause.
	 */
	@SneakyThrows
	public SecurityFilterChain filterFormLogin(FormLoginFilterParameter params) {
		LOGGER.info("Configuring Form Login Security Filter Chain for Readability");

		String[] unprotectedURLs = UnprotectedUrl.getUnprotectedURL().toArray(new String[0]);

		if (params.getAuthenticationEntryPoint() != null) {
			params.getHttp().exceptionHandling(exception -> exception.authenticationEntryPoint(params.getAuthenticationEntryPoint()));
		}
		params
			.getHttp()
			.authorizeHttpRequests(authorize -> authorize
				// forwards (AddInFilter, the login result handler) were authorized on the original request
				.dispatcherTypeMatchers(DispatcherType.FORWARD).permitAll()
				.requestMatchers(AntPathPatternRequestMatcher.of(unprotectedURLs)).permitAll()
				.requestMatchers("/saml/**", "/saml2/**", "/api/saml/**").permitAll()
				.requestMatchers("/sandboxAdmin/**").hasRole(CLOUD_ADMIN_ROLE)
				// Disable /aiprompts controller
				.requestMatchers("/aiprompts", "/aiprompts/**").denyAll()
				.requestMatchers("/actuator/**").hasRole(SYSTEM_ADMIN_ROLE)
				.requestMatchers("/admin/**").hasRole(ADMIN_ROLE)
				.requestMatchers("/systemAdmin/**").hasRole(SYSTEM_ADMIN_ROLE)
				.requestMatchers("/setting", "/setting/checkPassword").authenticated()
				.requestMatchers("/setting/**").hasAnyRole(ADMIN_ROLE, SYSTEM_ADMIN_ROLE)
				.requestMatchers("/genai", "/genai/**").hasAnyRole(ADMIN_ROLE, SYSTEM_ADMIN_ROLE)
				.requestMatchers("/insights", "/insights/index").authenticated()
				.requestMatchers("/insights/**").hasRole("VTINSIGHTS_USER")
				.requestMatchers("/**").hasAnyRole(ADMIN_ROLE, "USER", "VTINSIGHTS_USER", SYSTEM_ADMIN_ROLE)
			)
			.headers(headers -> headers.frameOptions(frameOptions -> frameOptions.disable())
				.addHeaderWriter(params.getContentSecurityPolicyHeaderWriter())
			)
			.sessionManagement(session -> session.maximumSessions(1).sessionRegistry(params.getSessionRegistry()).maxSessionsPreventsLogin(true).expiredUrl("/login/logout"))
			.exceptionHandling(exception -> exception.accessDeniedHandler(new UserPasswordCustomAccessDeniedHandler(params.getAuthService())))
			.logout(logout -> logout
				.addLogoutHandler(new LogoutHandlerImpl(params.getSessionRegistry()))
				.invalidateHttpSession(true)
				.deleteCookies("JSESSIONID")
				.logoutSuccessUrl("/login/logout").permitAll()
			)
			.csrf(csrf -> csrf.csrfTokenRepository(params.getCustomCsrfTokenRepository()).csrfTokenRequestHandler(new CsrfTokenRequestAttributeHandler()))
			.addFilterAfter(params.getCustomFilter(), BasicAuthenticationFilter.class);

		// These helpers must run after the base settings, because they reuse the same configurers,
		// and before build(), which fixes the configuration.
		configureOauth(params);

		configureCSRF(params.getHttp());

		configureSAML(params);

		return params.getHttp().build();
	}

	@SneakyThrows
	private void configureSAML(FormLoginFilterParameter params) {
		LOGGER.info("Configuring SAML security filter chain");
		// Without a registration repository, no SAML login, metadata endpoint or custom SAML
		// filter is added.
		if (params.getRegistrationRepository()!= null) {
			// The custom filter runs ahead of the standard SAML SSO filter. The logout success URL
			// set here replaces /login/logout from the main chain.
			params.getHttp()
				.addFilterBefore(params.getCustomFilterSaml2(), Saml2WebSsoAuthenticationFilter.class)
				.saml2Login(saml2 -> saml2
					.failureUrl("/login/samlError")
					.authenticationManager(params.getAuthenticationManager())
					.relyingPartyRegistrationRepository(params.getRegistrationRepository())
					.successHandler(params.getSuccessHandler())
					.failureHandler(params.getFailureHandler())
				)
				.logout(logout -> logout.logoutSuccessUrl("/login"))
				.saml2Metadata(Customizer.withDefaults());
		}
	}

	@SneakyThrows
	private void configureOauth(FormLoginFilterParameter params) {
		final boolean isOnPremise = Arrays.asList(params.getEnv().getActiveProfiles()).contains("on-premise");
		final boolean isTest = Arrays.asList(params.getEnv().getActiveProfiles()).contains("test");
		// OAuth2 login is not set up for the on-premise or test profiles
		if (!isOnPremise && !isTest) {
			// All three OAuth2 parts must be present. If any is null, the default user service and
			// handlers are used, so a success handler given without a user service is ignored.
			if (params.getOauth2SuccessHandler() != null && params.getOauth2FailureHandler() != null && params.getOauth2UserService() != null) {
				params.getHttp().oauth2Login(oauth2 -> oauth2
					.loginPage(LOGIN_PATH)
					.authorizationEndpoint(authorization -> authorization.baseUri("/oauth2/authorization"))
					.redirectionEndpoint(redirection -> redirection.baseUri("/login/oauth2/code/*"))
					.userInfoEndpoint(userInfo -> userInfo.userService(params.getOauth2UserService()))
					.successHandler(params.getOauth2SuccessHandler())
					.failureHandler(params.getOauth2FailureHandler())
				);
			} else {
				params.getHttp().oauth2Login(oauth2 -> oauth2
					.loginPage(LOGIN_PATH)
					.authorizationEndpoint(authorization -> authorization.baseUri("/oauth2/authorization"))
					.redirectionEndpoint(redirection -> redirection.baseUri("/login/oauth2/code/*"))
				);
			}
		}
	}

	@SneakyThrows
	private void configureCSRF(HttpSecurity http) {
		// These patterns are added to the CSRF configurer set up earlier and skip the token check,
		// including the SAML paths whose responses are posted by the identity provider.
		http.csrf(csrf -> csrf.ignoringRequestMatchers("/register**")
				.ignoringRequestMatchers("/register/**")
				.ignoringRequestMatchers("/license**")
				.ignoringRequestMatchers("/license/**")
				.ignoringRequestMatchers("/register/registerWithScan**")
				.ignoringRequestMatchers("/register/registerWithText**")
				.ignoringRequestMatchers("/saml/**", "/api/saml/**", "/saml2/**")
				.ignoringRequestMatchers("/loadtest/**"));
	}
}
