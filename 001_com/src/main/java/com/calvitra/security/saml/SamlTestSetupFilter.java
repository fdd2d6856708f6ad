package com.calvitra.security.saml;

import com.calvitra.service.BaseUrlService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filter that handles SAML test setup and routing. This filter intercepts
 * requests to: 1. /saml/metadata (forwards to download SAML metadata) 2.
 * /login/saml2/test-sso/default (forwards to test SAML authentication)
 */
@Component
@Order(-101)
public class SamlTestSetupFilter extends OncePerRequestFilter {

	private static final Logger LOGGER = LoggerFactory.getLogger(SamlTestSetupFilter.class);

	// Path constants
	private static final String METADATA_PATH = "/saml/metadata";
	private static final String TEST_SSO_PATH = "/login/saml2/test-sso/default";
	private static final String AUTHENTICATE_TEST_PATH = "/saml2/authenticate/test";
	private static final String ERROR_PATH = "/api/saml/test-sso/error?error=";
	private static final String SAML2_METADATA_PATH = "/saml2/metadata/";

	private static final String DEFAULT_REGISTRATION_ID = "default";
	private static final String DOWNLOAD_REGISTRATION_ID = "download";
	private static final String TEST_REGISTRATION_ID = "test";

	private static final String TEST_SESSION_ATTRIBUTE = "saml_test_config";

	private static final String TEST_REGISTRATION_ATTRIBUTE = "saml.test.registration";

	// Key constants
	private static final String ENTITY_ID_KEY = "entityId";
	private static final String SSO_URL_KEY = "ssoUrl";
	private static final String CERTIFICATE_KEY = "certificate";

	private final ModernSAMLUtils samlUtils;
	private final ModernSAMLRegistrationRepository registrationRepository;
	private final BaseUrlService baseUrlService;

	/**
	 * Constructor for SamlTestSetupFilter.
	 *
	 * @param samlUtils              Utility for SAML configuration
	 * @param registrationRepository Repository for relying party registrations
	 * @param baseUrlService         Service for base URL configuration
	 */
	public SamlTestSetupFilter(final ModernSAMLUtils samlUtils, final ModernSAMLRegistrationRepository registrationRepository,
			final BaseUrlService baseUrlService) {
		this.samlUtils = samlUtils;
		this.registrationRepository = registrationRepository;
		this.baseUrlService = baseUrlService;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
		String requestURI = request.getRequestURI();

		if (METADATA_PATH.equals(requestURI)) {
			baseUrlService.setBaseUrl(request);
			handleMetadataRequest(request, response);
			return;
		}

		if (TEST_SSO_PATH.equals(requestURI)) {
			baseUrlService.setBaseUrl(request);
			handleTestSsoRequest(request, response);
			return;
		}

		// Continue with the filter chain for all other requests
		chain.doFilter(request, response);
	}

	/**
	 * Handles requests for SAML metadata.
	 *
	 * @param request  HTTP servlet request
	 * @param response HTTP servlet response
	 * @throws ServletException If a servlet exception occurs
	 * @throws IOException      If an I/O error occurs
	 */
	private void handleMetadataRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		RelyingPartyRegistration metadataOnly = samlUtils.createRelyingPartyRegistrationForMetadata();
		registrationRepository.registerRelyingParty(DOWNLOAD_REGISTRATION_ID, metadataOnly);

		forwardRequest(request, response, SAML2_METADATA_PATH + DOWNLOAD_REGISTRATION_ID);
	}

	/**
	 * Handles test SSO requests. Retrieves SAML configuration from session, creates
	 * a temporary registration and forwards to test authentication.
	 *
	 * @param request  HTTP servlet request
	 * @param response HTTP servlet response
	 * @throws ServletException If a servlet exception occurs
	 * @throws IOException      If an I/O error occurs
	 */
	private void handleTestSsoRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession(false);
		if (session != null && session.getAttribute(TEST_SESSION_ATTRIBUTE) != null) {
			try {
				RelyingPartyRegistration registration = createTestRegistration(session);
				registrationRepository.registerRelyingParty(TEST_REGISTRATION_ID, registration);

				request.setAttribute(TEST_REGISTRATION_ATTRIBUTE, registration);

				forwardRequest(request, response, AUTHENTICATE_TEST_PATH);
			} catch (Exception e) {
				handleTestError(response, e);
			}
		} else {
			handleMissingTestConfiguration(response);
		}
	}

	/**
	 * Creates a temporary SAML relying party registration from session data.
	 *
	 * @param session HTTP session containing test configuration
	 * @return Temporary relying party registration for testing
	 * @throws Exception If registration creation fails
	 */
	@SuppressWarnings("unchecked")
	private RelyingPartyRegistration createTestRegistration(HttpSession session) throws Exception {
		Map<String, String> testConfig = (Map<String, String>) session.getAttribute(TEST_SESSION_ATTRIBUTE);
		String entityId = testConfig.get(ENTITY_ID_KEY);
		String ssoUrl = testConfig.get(SSO_URL_KEY);
		String certificate = testConfig.get(CERTIFICATE_KEY);

		RelyingPartyRegistration registration = samlUtils.createTestRelyingPartyRegistration(entityId, ssoUrl, certificate);

		LOGGER.info("Created temporary SAML registration for test with entityId: {}", entityId);
		return registration;
	}

	/**
	 * Forwards a request to the specified path.
	 *
	 * @param request     HTTP servlet request
	 * @param response    HTTP servlet response
	 * @param forwardPath Path to forward to
	 * @throws ServletException If a servlet exception occurs
	 * @throws IOException      If an I/O error occurs
	 */
	private void forwardRequest(HttpServletRequest request, HttpServletResponse response, String forwardPath) throws ServletException, IOException {
		RequestDispatcher dispatcher = request.getRequestDispatcher(forwardPath);
		dispatcher.forward(request, response);
	}

	/**
	 * Handles missing test configuration error.
	 *
	 * @param response HTTP servlet response
	 * @throws IOException If an I/O error occurs
	 */
	private void handleMissingTestConfiguration(HttpServletResponse response) throws IOException {
		LOGGER.error("SAML test initiated without session configuration");
		response.sendRedirect(ERROR_PATH + "No+test+configuration+found");
	}

	/**
	 * Handles test error.
	 *
	 * @param response HTTP servlet response
	 * @param e        Exception that occurred
	 * @throws IOException If an I/O error occurs
	 */
	private void handleTestError(HttpServletResponse response, Exception e) throws IOException {
		LOGGER.error("Error creating temporary SAML registration for test", e);
		response.sendRedirect(ERROR_PATH + URLEncoder.encode(String.valueOf(e.getMessage()), StandardCharsets.UTF_8));
	}
}
