/*
 * Handles account registration under /register, both as JSON endpoints for cross-origin AJAX
 * callers and as server-rendered pages. The AJAX paths hand an empty Jackson ObjectNode to
 * RegistrationService.verifyAndRegister, which fills it, and then write that node back as
 * pretty-printed JSON. Only the plain trial path also saves the security context into the HTTP
 * session. Email confirmation is a two-step page flow. A token link shows the password form, and
 * the posted form is checked by RegistrationService before AuthenticationService opens a session.
 * addUser clears any current session and registers one user under the configured account,
 * reporting the outcome in an AjaxResponse.
 */
package com.calvitra.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvitra.domain.AccountInfo;
import com.calvitra.domain.AjaxResponse;
import com.calvitra.domain.AuthToken;
import com.calvitra.domain.Message;
import com.calvitra.domain.RegisterForm;
import com.calvitra.domain.RegistrationFlow;
import com.calvitra.domain.Title;
import com.calvitra.domain.User;
import com.calvitra.domain.dto.UserPermissionsDTO;
import com.calvitra.domain.dto.UserRegistrationDTO;
import com.calvitra.exceptions.AccountExpiredException;
import com.calvitra.exceptions.ForbiddenException;
import com.calvitra.exceptions.ScanServiceException;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.RegistrationService;
import com.calvitra.service.TokenService;
import com.calvitra.utils.DTOFactory;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.validation.Valid;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolderStrategy;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.servlet.view.RedirectView;

@Controller
@RequestMapping("/register")
public class RegisterController extends AbstractDefaultUserSessionLayout {

	private static final Logger LOGGER = LoggerFactory.getLogger(RegisterController.class);

	private static final String REDIRECT_LOGIN = "redirect:/login";
	private static final String ERROR_MESSAGE = "errorMessage";
	private static final String APPLICATION_JSON = "application/json";
	private static final String ERROR_WRITING_RESPONSE = "Error writing response";
	/**
	 * Status code placed in AjaxResponse bodies by addUser. Every rejected case uses
	 * RESPONSE_INVALID, and neither value sets the HTTP status of the response itself.
	 */
	private static final Integer RESPONSE_OK = 200;
	private static final Integer RESPONSE_INVALID = 501;

	@Autowired
	private TokenService tokenService;

	@Autowired
	private RegistrationService registrationService;

	@Autowired
	private AuthenticationService authService;

    @Autowired
    private AccountInfo accountInfo;

    /**
     * Spring Security's session registry; setupUserSecurityContext records each AJAX-registered
     * session in it.
     */
    @Autowired
    @Qualifier("sessionRegistry")
    public SessionRegistry sessionRegistry;

	/**
	 * This mapping requires the x-requested-with header, and post below requires it absent, so the
	 * two split POSTs to /register by that header alone. Credentials are allowed so cookies set
	 * here reach the listed origins.
	 */
	@CrossOrigin(allowCredentials = "true", origins = {"http://localhost:3000", "https://www.site-one.example", "https://www.site-two.example", "https://site-three.example", "https://prod.site-one.example", "https://old.site-one.example", "https://staging.site-four.example",
			"https://www.site-five.example"})
	@PostMapping(headers = "x-requested-with")
	public void ajaxPost(
			HttpServletRequest request,
			HttpServletResponse response) throws ScanServiceException {

		ObjectMapper mapper = new ObjectMapper();
		ObjectNode object = mapper.createObjectNode();

		String email = request.getParameter("email");

		LOGGER.debug("New AJAX registration: User: {}", email);

		// A null third argument means the trial flow carries no website or text. The registration
		// result goes into object, which becomes the response body.
		registrationService.verifyAndRegister(object, email, null, RegistrationFlow.TRIAL, request);

		// Runs after registration so that whatever the thread's security context holds at that
		// point is persisted into the session.
		setupUserSecurityContext(request, response);

		response.setContentType(APPLICATION_JSON);

		// The JSON is encoded with String.getBytes, which uses the platform default charset. Write
		// errors are only logged, since the response may already be committed.
		try (OutputStream stream = response.getOutputStream()) {
			response.getOutputStream()
					.write(mapper.writerWithDefaultPrettyPrinter()
							.writeValueAsString(object)
							.getBytes());
		} catch (Exception e) {
			LOGGER.error(ERROR_WRITING_RESPONSE, e);
		}
	}

	/**
	 * Copies the current thread's SecurityContext into the HTTP session through
	 * HttpSessionSecurityContextRepository, so later requests on that session see the same
	 * authentication. It then records the session id against the session user in the registry.
	 * request.getSession() creates a session if none exists yet.
	 */
	private void setupUserSecurityContext(HttpServletRequest request, HttpServletResponse response) {
		User user = authService.getSessionUser();
		SecurityContextHolderStrategy securityContextStrategy = SecurityContextHolder.getContextHolderStrategy();
		SecurityContext context = securityContextStrategy.getContext();
		SecurityContextRepository securityContextRepository = new HttpSessionSecurityContextRepository();
		securityContextRepository.saveContext(context, request, response);
		sessionRegistry.registerNewSession(request.getSession().getId(), user);
	}

	/**
	 * Requests without x-requested-with, such as direct form posts, always end in
	 * ForbiddenException; the email is only logged.
	 */
	@PostMapping(headers = "!X-Requested-With")
	public void post(
			HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam("email") String email)
	{
		RedirectView redirect = new RedirectView();
		redirect.setUrl("/");

		LOGGER.debug("New DIRECT registration attempt: User: {}", email);
		throw new ForbiddenException();
	}

	/**
	 * Email confirmation link
	 */
	@GetMapping("/confirmEmail")
	public String confirmEmail(@RequestParam(required = true) String token, Model model, RedirectAttributes redirectAttributes) {
		try {
			// An expired account is signalled by exception rather than by the boolean result, so
			// both cases redirect to login with different flash messages.
			if (!tokenService.isTokenValid(token)) {
				redirectAttributes.addFlashAttribute(ERROR_MESSAGE, "Invalid token!");
				return REDIRECT_LOGIN;
			}
		} catch (AccountExpiredException aee) {
			redirectAttributes.addFlashAttribute(ERROR_MESSAGE, "Your account has expired");
			return REDIRECT_LOGIN;
		}

		// The token is loaded again after validation to get its email, which prefills the password
		// form together with the raw token.
		AuthToken authToken = tokenService.getToken(token);

		model.addAttribute("registerForm",
				RegisterForm.builder()
						.token(token)
						.email(authToken.getEmail())
						.build());

		return "register/configurePassword";
	}

	/**
	 * Password setup form
	 */
	@PostMapping(value = "/configurePassword")
	public String postConfigurePassword(HttpServletRequest request,
							HttpServletResponse response,
							@ModelAttribute("registerForm") @Valid RegisterForm registerForm,
							BindingResult bindingResult,
							Model model, RedirectAttributes redirectAttributes) {

		// Validation errors re-render the same form so that the binding errors can be shown next
		// to the fields.
		if (bindingResult.hasErrors()) {
			return "register/configurePassword";
		}

		try {
			// The form's token is checked again here, because the form post can arrive
			// independently of the confirmation link. Invalid and expired outcomes mirror
			// confirmEmail.
			if (!registrationService.processEmailConfirmationToken(registerForm)) {
				redirectAttributes.addFlashAttribute(ERROR_MESSAGE, "Invalid token!");
				return REDIRECT_LOGIN;
			}
		} catch (AccountExpiredException aee) {
			redirectAttributes.addFlashAttribute(ERROR_MESSAGE, "Your account has expired");
			return REDIRECT_LOGIN;
		}

		try {
			// If no user is found for the email, the user sees the email-verified page with the
			// exception message instead of being logged in.
			authService.createSession(registerForm.getEmail(), request);
		} catch (NotFoundException e) {
			model.addAttribute("msg", e.getMessage());
			return "register/emailVerified";
		}

		// Session flag set only on a successful setup, presumably read by the page behind the home
		// redirect.
		request.getSession().setAttribute("registerMessage", true);

		return "redirect:/";
	}

	/**
	 * Unlike ajaxPost, this endpoint does not persist a security context, and its CORS annotation
	 * leaves allowCredentials unset.
	 */
	@CrossOrigin(origins = {"http://localhost:3000", "https://www.site-one.example", "https://www.site-two.example", "https://site-three.example", "https://prod.site-one.example", "https://old.site-one.example"})
	@PostMapping(value="registerWithScan", headers = "x-requested-with")
	public void registerWithScan(HttpServletRequest request,
								 HttpServletResponse response,
								 @RequestParam("email") String email,
								 @RequestParam("url") String website) throws ScanServiceException {

		ObjectMapper mapper = new ObjectMapper();
		ObjectNode object = mapper.createObjectNode();

		LOGGER.debug("New ClarityGrader registration: User: {} URL: {}", email, website);
		// The website URL takes the same argument slot that registerWithText uses for text;
		// RegistrationFlow.URL tells the service how to read it.
		registrationService.verifyAndRegister(object, email, website, RegistrationFlow.URL, request);

		response.setContentType(APPLICATION_JSON);

		try (OutputStream stream = response.getOutputStream()) {
			response.getOutputStream()
					.write(mapper.writerWithDefaultPrettyPrinter()
							.writeValueAsString(object)
							.getBytes());
		} catch (Exception e) {
			LOGGER.error(ERROR_WRITING_RESPONSE, e);
		}
	}

	@CrossOrigin(origins = {"http://localhost:3000", "https://www.site-one.example", "https://www.site-two.example", "https://site-three.example", "https://prod.site-one.example", "https://old.site-one.example"})
	@PostMapping(value="registerWithText", headers = "x-requested-with")
	public void registerWithText(HttpServletRequest request,
								 HttpServletResponse response,
								 @RequestParam("email") String email,
								 @RequestParam("text") String text) throws ScanServiceException {

		ObjectMapper mapper = new ObjectMapper();
		ObjectNode object = mapper.createObjectNode();

		LOGGER.debug("New ClarityGrader registration: User: {} Text: {}", email, text);
		// The submitted text is passed through with RegistrationFlow.TEXT and is also written in
		// full to the debug log.
		registrationService.verifyAndRegister(object, email, text, RegistrationFlow.TEXT, request);

		response.setContentType(APPLICATION_JSON);

		try (OutputStream stream = response.getOutputStream()) {
			response.getOutputStream()
					.write(mapper.writerWithDefaultPrettyPrinter()
							.writeValueAsString(object)
							.getBytes());
		} catch (Exception e) {
			LOGGER.error(ERROR_WRITING_RESPONSE, e);
		}
	}

	/**
	 * Add user using email
	 *
	 * @return ajaxResponse
	 */
	@PostMapping("/addUser")
	@ResponseBody
	public AjaxResponse addUser(@RequestParam String email,
								Message message,
								Message messageModal,
								@ModelAttribute("title") Title title,
								RedirectAttributes ra,
								HttpServletRequest request,
								Model model) throws Exception {

		// getSession(false) avoids creating a session just to throw it away.
		HttpSession session = request.getSession(false);

		// Any existing authentication and session are discarded first, so the session created
		// below belongs only to the newly added user.
		SecurityContextHolder.clearContext();

		AjaxResponse response = new AjaxResponse();

		if (session != null) {
			session.invalidate();
		}

		// An empty email returns the default AjaxResponse and a warning flash message; no
		// registration is attempted.
		if (email.isEmpty()) {
			message.setType(Message.Type.WARNING)
					.setNormal("No email have been entered.")
					.setDurationMillis(5000);
			ra.addFlashAttribute("message", message);

		} else {
			// Registers a single address through the multi-user path, with one permission flag set
			// and the rest cleared, under the account name from AccountInfo.
			UserRegistrationDTO userRegistration = DTOFactory.createUserRegistration(email, null, null, true);
			UserPermissionsDTO userPermissions = DTOFactory.createUserPermissions(true, false, false, false, false);
			Map<String, List<String>> responseMap = registrationService.registerMultipleUsers(userRegistration, accountInfo.getAccountName(), userPermissions);

			if (responseMap.containsKey("success")) {
				response = new AjaxResponse(RESPONSE_OK, String.valueOf(responseMap.get("success")) + " has been successfully registered.\n " +
						"You will now be redirected to the application.");
				// Only a successful registration logs the new user in.
				authService.createSession(email, request);
				if (!authService.isAccountInSessionActivated()) {
					message.setType(Message.Type.INFO)
							.setDurationMillis(5000)
							.setStrong("Account not activated yet!")
							.setNormal("Check the email " + authService.getSessionEmail() + " and set a password for your account.");
				}
			} else if (responseMap.containsKey("invalid")) {
				response = new AjaxResponse(RESPONSE_INVALID, String.valueOf(responseMap.get("invalid")) +
						" is not a valid email.\n You will now be redirected to the login page.");
			} else if (responseMap.containsKey("existing")) {
				response = new AjaxResponse(RESPONSE_INVALID, String.valueOf(responseMap.get("existing")) +
						" couldn't be added, You will now be redirected to the login page.");
			} else if (responseMap.containsKey("maxed")) {
				response = new AjaxResponse(RESPONSE_INVALID, String.valueOf(responseMap.get("maxed")) +
						" couldn't be added, the account has reached the maximum number of users\n You will now be redirected to the login page.");
			}
			// messageModal is flashed whatever the registration outcome, but only when an email
			// was given.
			ra.addFlashAttribute("messageModal", messageModal);
		}
		return response;

	}
}
