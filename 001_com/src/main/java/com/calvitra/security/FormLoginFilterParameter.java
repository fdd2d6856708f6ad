/*
 * A read-only holder for every collaborator the form-login filter chain needs, passed as a single
 * argument so the chain builder can pick out parts through getters. Callers assemble it with the
 * Lombok builder. The HttpSecurity it carries is the shared object that the chain builder mutates
 * and finally builds. Any field the builder leaves unset stays null, and the chain builder
 * tolerates null only for the entry point, the SAML registration repository and the three OAuth2
 * parts.
 */
package com.calvitra.security;

import com.calvitra.config.CustomCsrfTokenRepository;
import com.calvitra.config.CustomFilter;
import com.calvitra.security.saml.CustomSaml2WebSsoAuthenticationFilter;
import com.calvitra.security.saml.ModernSAMLAuthenticationFailureHandler;
import com.calvitra.security.saml.ModernSAMLAuthenticationManager;
import com.calvitra.security.saml.ModernSAMLAuthenticationSuccessHandler;
import com.calvitra.security.saml.ModernSAMLRegistrationRepository;
import com.calvitra.service.AuthenticationService;

import lombok.Builder;
import lombok.Getter;

import org.springframework.core.env.Environment;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserService;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

/**
 * Lombok generates the builder and an all-arguments constructor, and there are no setters, so
 * every value must be supplied at build time.
 */
@Builder
public class FormLoginFilterParameter {
	@Getter
	private HttpSecurity http;
	@Getter
	private CustomFilter customFilter;
	@Getter
	private SessionRegistry sessionRegistry;
	@Getter
	private AuthenticationService authService;
	@Getter
	private Environment env;
	@Getter
	private CustomCsrfTokenRepository customCsrfTokenRepository;
	@Getter
	private ModernSAMLAuthenticationSuccessHandler successHandler;
	@Getter
	private ModernSAMLAuthenticationFailureHandler failureHandler;
	/**
	 * When this is null, the chain registers no SAML login, so the other SAML fields go unused.
	 */
	@Getter
	private ModernSAMLRegistrationRepository registrationRepository;
	@Getter
	private ModernSAMLAuthenticationManager authenticationManager;
	@Getter
	private AuthenticationEntryPoint authenticationEntryPoint;
	@Getter
	private CustomSaml2WebSsoAuthenticationFilter customFilterSaml2;
	@Getter
	private ContentSecurityPolicyHeaderWriter contentSecurityPolicyHeaderWriter;
	@Getter
	private AuthenticationSuccessHandler oauth2SuccessHandler;
	@Getter
	private AuthenticationFailureHandler oauth2FailureHandler;
	@Getter
	private OAuth2UserService<OAuth2UserRequest, OAuth2User> oauth2UserService;
}
