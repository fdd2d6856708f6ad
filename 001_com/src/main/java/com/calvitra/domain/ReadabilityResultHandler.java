/*
 * Spring Security login outcome handlers, registered as beans. On failure, the request is
 * forwarded (not redirected) to a login view chosen by the referer and an error-code request
 * attribute. On success, the session idle timeout is set from the account settings. Then, for
 * Safari requests that carry a JSON X-VT-APP header, the CSRF token, session id and a new nonce
 * are written out. Last, control passes to the superclass, whose target URL is overridden for
 * cloud admins.
 */
package com.calvitra.domain;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.config.CustomNonceManager;
import com.calvitra.service.AuthenticationService;
import com.calvitra.utils.AddInUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.stereotype.Component;

@Component
public class ReadabilityResultHandler {

	/**
	 * One logger shared by both nested handlers.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ReadabilityResultHandler.class);

	@Component
	public static class ReadabilityFailureResultHandler extends SimpleUrlAuthenticationFailureHandler {

		@Override
		public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
											AuthenticationException exception) throws IOException, ServletException {

			// we want to display the login page along with the error message
			// this code is necessary to avoid redirecting the user and instead forward them back to the login page
			int errorCode = -1;
			try {
				// If the attribute is missing it becomes the string "null", which fails to parse.
				// The exception is logged, errorCode stays -1, and the request ends at /login.
				errorCode = Integer.parseInt(String.valueOf(request.getAttribute("VT-Error-Code")));
			} catch (Exception ex) {
				LOGGER.error("Error parsing error code", ex);
			}
			String referer = request.getHeader("referer");
			// Checked before the error code: any failure coming from the system-admin login page
			// goes to its own error view, whatever the code is.
			if(referer != null && referer.contains("/login/systemAdminLogin")){
				request.getRequestDispatcher("/login/systemAdminLoginError").forward(request, response);
				return;
			}
			// An attribute value of "5" parses to 5 and takes the temporary-password form; any
			// other code goes to /login.
			if(errorCode == AuthenticationService.USER_TEMP_PASSWORD) {
				request.getRequestDispatcher("/login/getTemporaryPasswordForm").forward(request, response);
			}else {
				request.getRequestDispatcher("/login").forward(request, response);
			}
		}

	}

	@Component
	public static class ReadabilitySuccessResultHandler extends SimpleUrlAuthenticationSuccessHandler {

		/**
		 * Server default idle timeout in seconds, used when the account has no positive timeout of
		 * its own.
		 */
		@Value( "${server.servlet.session.timeout}")
		private int timeout;

		@Autowired private AccountInfo accountInfo;

		@Autowired
		CustomNonceManager customNonceManager;
		@Override
		public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
											Authentication authentication) throws IOException, ServletException {

			//use the account's session timeout if it is set, otherwise the server default
			Account account = accountInfo.getAccountBasedOnProfile().orElseThrow();
			// orElseThrow fails the login if no account is found. An account timeout of 0 or less
			// falls back to the property; 1800 would be used as is.
			int sessionTimeoutInSeconds = account.getAccountSettings().getTimeout() > 0 ?
				account.getAccountSettings().getTimeout() : timeout;
			request.getSession().setMaxInactiveInterval(sessionTimeoutInSeconds);

			//if this is a request from the Safari browser with the X-VT-APP header, return CSRF, session and nonce
			String xVTAppJSON = request.getHeader("X-VT-APP");
			// Both checks must pass. The header sent from a non-Safari agent is ignored, and the
			// normal success flow runs.
			if( xVTAppJSON != null && AddInUtils.isSafariAgent(request)) {
				HashMap<String, Object> xVTApp = null;
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					// A parse failure is only logged and leaves xVTApp null, so the headers and
					// body below are skipped.
					xVTApp = objectMapper.readValue(xVTAppJSON, HashMap.class);
				}catch(Exception e) {
					LOGGER.error("X-VT-APP header was invalid - '{}'", xVTAppJSON);
				}

				//if the header exists and contains valid JSON, add CSRF, session and nonce to response
				if(xVTApp != null) {
					CsrfToken token = (CsrfToken) request.getAttribute("_csrf");
					response.addHeader("X-XSRF-TOKEN", token.getToken());
					response.addHeader("X-VT-SESSION", request.getSession().getId());
					// The body repeats the two header values and adds the nonce. registerNonce
					// receives the same session id and token, so all three values describe this
					// one login.
					ByteArrayInputStream myStream = new ByteArrayInputStream(("{\"X-XSRF-TOKEN\":\""+token.getToken()
							+"\", \"X-VT-SESSION\":\""+request.getSession().getId() +
							"\", \"X-VT-NONCE\": \"" +
							customNonceManager.registerNonce(request.getSession().getId(),token.getToken(), LocalDateTime.now(),request)+
							"\"}").getBytes());
					response.setContentType("application/json");
					IOUtils.copy(myStream,response.getOutputStream());
					// Flushing sends the JSON to the client before the superclass handling runs.
					response.flushBuffer();
				}
			}

			super.onAuthenticationSuccess(request, response, authentication);
		}

		@Override
		protected String determineTargetUrl(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
			// True only for a holder of ROLE_CLOUD_ADMIN when accountInfo reports a profile other
			// than on-premise; every other user gets the superclass default target URL.
			boolean isCloudAdminAndNotOnPrem = (authentication.getAuthorities().stream().anyMatch(r -> r.getAuthority().equals("ROLE_CLOUD_ADMIN")) && !accountInfo.isOnPremiseProfile());

			if (isCloudAdminAndNotOnPrem) {
				// Admin of the Cloud goes to Sandbox Admin (global admin )
				return "/sandboxAdmin";
			} else {
				return super.determineTargetUrl(request, response, authentication);
			}
		}
	}

}
