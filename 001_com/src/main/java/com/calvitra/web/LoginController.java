/*
 * Drives the login pages: the login form, logout, forgotten and temporary password flows, and the
 * SAML entry and error pages. Most handlers add flags such as isLoginFlow and enableSelfRegister
 * to the Model and return a view name, while LoginService answers configuration questions and owns
 * tokens and sessions. Password resets share the private resetPassword step, which reads the
 * AuthToken, resets the password and opens a session for that token. An empty result from that
 * step means success, and each caller picks its own redirect. Other exceptions fall back to the
 * login view, and DTOValidationException becomes a 400 response.
 */
package com.calvitra.web;

import com.calvitra.domain.Account;
import com.calvitra.domain.AuthToken;
import com.calvitra.domain.ResetPasswordForm;
import com.calvitra.domain.SessionDetails;
import com.calvitra.domain.Title;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.exceptions.AccountExpiredException;
import com.calvitra.exceptions.DTOValidationException;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.LoginService;
import com.calvitra.service.UserRoleService;
import com.calvitra.session.SessionManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.validation.Valid;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Optional;

import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Handles all the endpoints exposed for the login page of the UI.
 *
 */
@Controller
@RequestMapping("/login")
public class LoginController extends AbstractDefaultUserSessionLayout {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoginController.class);

    public static final String LOGIN_INDEX = "login/index";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String IS_LOGIN_FLOW = "isLoginFlow";
    public static final String RESET_PASSWORD_TITLE = "Reset password |";
    public static final String RESET_PASSWORD_LIMIT_TITLE = "Rate Limit Exceeded";
    public static final String LOGIN_EXPIRED_TOKEN = "login/expiredToken";
    public static final String REDIRECT = "redirect:/";

    /**
     * Supplies the current session user that systemAdminLogin uses to choose a redirect.
     */
    private final SessionDetails sessionDetails;
    private final LoginService service;
    private final UserRoleService userRoleService;
    private static final String ENABLE_SELF_REGISTER = "enableSelfRegister";

    /**
     * Shows the login page, redirecting to the home page first when SAML is enabled.
     *
     */
    @GetMapping({ "", "/" })
    public String get(HttpServletRequest request, HttpServletResponse response, Model model,
            @RequestParam(required = false) String marketingUpgradePlan,
            @RequestParam(required = false) String error,
            @RequestParam(required = false) String message) {
        // When SAML is enabled the redirect is sent, but the method still fills the model and
        // returns the login view name.
        redirectToHomeIfSAMLEnabled(response);
        invalidateSessionForLoginFlow(request, model, LOGGER);
        model.addAttribute(ENABLE_SELF_REGISTER, service.isSelfRegistrationAllowed());
        model.addAttribute("smtpEnabled", service.isSmtpEnabled());
        
        // Handle OAuth2 authentication errors
        if ("oauth2".equals(error) && message != null) {
            model.addAttribute(ERROR_MESSAGE, "OAuth2 authentication failed: " + message);
        }
        
        // Any value of the parameter, including an empty one, sets the upgrade flag in both the
        // session and the model.
        if (marketingUpgradePlan != null) {
            request.getSession().setAttribute(SessionManager.VTSessionAttr.UPGRADE_PLAN.toString(), true);
            model.addAttribute(SessionManager.VTSessionAttr.UPGRADE_PLAN.toString(), true);
        }
        return LOGIN_INDEX;
    }

    /**
     * An IOException from the redirect is logged and swallowed, so the caller carries on rendering
     * the login page.
     */
    private void redirectToHomeIfSAMLEnabled(HttpServletResponse response) {
        if (service.isSAMLEnabled()) {
            LOGGER.debug("Redirecting to home page to trigger SAML");
            try {
                response.sendRedirect("/");
            } catch (IOException e) {
                LOGGER.error("Error when trying to redirect to home page to trigger SAML", e);
            }
        }
    }

    /**
     * Catches exceptions from this controller's handlers that no more specific handler claims. The
     * message is logged at debug and again at error with the stack trace, and the bare login view
     * is returned.
     */
    @ExceptionHandler(Exception.class)
    public String handleException(Exception ex) {
        LOGGER.debug(ex.getMessage());
        LOGGER.error(ex.getMessage(), ex);
        return LOGIN_INDEX;
    }

    private void handleErrorMessageOnPostToLogin(HttpServletRequest request, Model model) {
        // The request attribute is parsed as an int and mapped to a message by
        // AuthenticationService. A non-numeric value throws NumberFormatException, which ends up
        // in handleException.
        if(request.getAttribute("VT-Error-Code")!=null) {
            String username = request.getParameter("username");
            int code = Integer.parseInt(request.getAttribute("VT-Error-Code").toString());
            String message = AuthenticationService.getMessageByErrorCode(code);
            // For code 3, the account is looked up by the posted username and its expiry date is
            // appended as day, short month name and four-digit year.
            if(code==3) {
                //fetch expiry date
                Account acc = service.getAccountByUsername(username);
                String expiryDate = new SimpleDateFormat("dd MMM yyyy").format(acc.getExpiresOn());
                message += " Account expired on " + expiryDate;
            }
            model.addAttribute(ERROR_MESSAGE, message);
        }
    }

    @PostMapping({ "", "/" })
    public String post(HttpServletRequest request, Model model) {
        handleErrorMessageOnPostToLogin(request, model);
        model.addAttribute("greetingMessage", "Welcome Back.");
        model.addAttribute(IS_LOGIN_FLOW, true);
        model.addAttribute(ENABLE_SELF_REGISTER, service.isSelfRegistrationAllowed());
        return LOGIN_INDEX;
    }

    @GetMapping("/logout")
    public String logout() {
        // With SAML enabled a logout page is rendered. Otherwise the browser goes to the root with
        // logged_out=true.
        if(service.isSAMLEnabled()) {
            return "logout/index";
        }
        return "redirect:/?logged_out=true";
    }

    @GetMapping("/forgotPassword")
    public String forgotPasswordGet(Model model, @ModelAttribute("title") Title title) {
        title.setNormalText(RESET_PASSWORD_TITLE);
        model.addAttribute(IS_LOGIN_FLOW, true);
        return "login/forgotPassword";
    }

    @GetMapping("/rateLimit")
    public String rateLimitGet(Model model, @ModelAttribute("title") Title title) {
        title.setNormalText(RESET_PASSWORD_LIMIT_TITLE);
        model.addAttribute(IS_LOGIN_FLOW, true);
        return "login/rateLimit";
    }

    /**
     * Method security evaluates the permissionService bean before the handler runs, so the page is
     * served only when that expression is true.
     */
    @PreAuthorize("@permissionService.isSelfRegistrationAllowed()")
    @GetMapping("/newUser")
    public String newUserGet(Model model, @ModelAttribute("title") Title title) {
        title.setNormalText(RESET_PASSWORD_TITLE);
        model.addAttribute(ENABLE_SELF_REGISTER, true);
        model.addAttribute(IS_LOGIN_FLOW, true);
        return "login/newUser";
    }

    /**
     * Returns an empty string on success, whether or not the user exists, and the
     * urlGenerationFailed view name when the reset link cannot be built.
     */
    private String resetPasswordEmail(String email, Model model) {
        try {
            if (service.resetPasswordEmail(email)) {
                LOGGER.debug("User does exist. Email has been sent!");
            } else {
                LOGGER.debug("User does not exist.");
            }
        } catch (URISyntaxException e) {
            model.addAttribute(ERROR_MESSAGE,
                    "Could not generate email as the URL link to reset password could not" + " be generated");
            return "login/urlGenerationFailed";
        }
        return "";
    }

    @PostMapping("/forgotPassword")
    public String forgotPasswordPost(@RequestParam("email") String email, @ModelAttribute("title") Title title,
            Model model) {
        String errorOnResetPassword = resetPasswordEmail(email, model);
        // A blank result is success. Anything else is the error view prepared by
        // resetPasswordEmail, returned with its errorMessage.
        if (!errorOnResetPassword.isBlank()) {
            return errorOnResetPassword;
        }
        title.setNormalText(RESET_PASSWORD_TITLE);
        model.addAttribute(IS_LOGIN_FLOW, true);
        model.addAttribute("emailSent", email);
        // The support address is added only when LoginService returns one.
        service.getSupportEmail().ifPresent(supportEmail -> model.addAttribute("supportMail", supportEmail));
        return "login/emailSent";
    }

    @GetMapping("/resetPasswordForm")
    public String resetPasswordFormGet(@RequestParam String token, @ModelAttribute("title") Title title, Model model) {
        try {
            // An AccountExpiredException is ignored here, so an expired account still receives the
            // reset form. Only an invalid token leads to the expired-token page.
            if (!service.isTokenValid(token)) {
                model.addAttribute(ERROR_MESSAGE, "The reset password link is invalid or has expired");
                return LOGIN_EXPIRED_TOKEN;
            }
        } catch (AccountExpiredException e) {
            // no-op
        }
        title.setNormalText(RESET_PASSWORD_TITLE);
        // Putting the token in the form lets the POST to resetPasswordForm reset the right
        // account.
        model.addAttribute("resetPasswordForm", ResetPasswordForm.builder().token(token).build());
        model.addAttribute(IS_LOGIN_FLOW, true);
        return "login/resetPasswordForm";
    }

    private String resetPassword(ResetPasswordForm password, HttpServletRequest request, BindingResult bindingResult,Model model, RedirectAttributes redirectAttributes) {
        LOGGER.debug("Reset password form received");
        // On validation errors the form is shown again. The bound form stays in the model, so the
        // entered values and errors reach the view.
        if (bindingResult.hasErrors()) {
            model.addAttribute(IS_LOGIN_FLOW, true);
            return "login/resetPasswordForm";
        }

        // read before the reset, which clears the token
        final AuthToken authToken = service.getToken(password.getToken());
        // If processResetPasswordFlow returns false, the flash attribute survives the redirect and
        // the login page shows "Invalid token!".
        if (!service.processResetPasswordFlow(password.getToken(), password.getPassword())) {
            redirectAttributes.addFlashAttribute(ERROR_MESSAGE, "Invalid token!");
            return REDIRECT + "login";
        }
        // Set before createSession, so the flag is in the session even if session creation then
        // fails.
        request.getSession().setAttribute("resetPasswordMessage", true);
        try {
            // A NotFoundException from session creation shows the emailVerified view with the
            // exception's message.
            service.createSession(request, authToken);
        } catch (NotFoundException e) {
            model.addAttribute("msg", e.getMessage());
            return "register/emailVerified";
        }
        return "";
    }

    @PostMapping("/resetPasswordForm")
    public String resetPasswordFormPost(HttpServletRequest request,
            @ModelAttribute("resetPasswordForm") @Valid ResetPasswordForm resetPasswordForm, BindingResult bindingResult, Model model,
            RedirectAttributes redirectAttributes) {
        String result = resetPassword(resetPasswordForm, request, bindingResult, model, redirectAttributes);
        // A blank result means the reset succeeded, so a success flash is added and the browser
        // goes to login. Otherwise the view chosen by resetPassword is returned.
        if (result.isBlank()) {
            redirectAttributes.addFlashAttribute("successMessage", "Your password has been reset successfully.");
            return REDIRECT + "login";
        }
        return result;

    }

    @PostMapping("/getTemporaryPasswordForm")
    public String tempPasswordFormGet(HttpServletRequest request, Model model, @ModelAttribute("title") Title title) {
        title.setNormalText("Set your password |");
        // Reads the AuthToken from the request attribute token. If the attribute is absent,
        // getToken throws a NullPointerException, which handleException turns into the login view.
        AuthToken token = (AuthToken) request.getAttribute("token");
        try {
            if (!service.isTokenValid(token.getToken())) {
                model.addAttribute(ERROR_MESSAGE, "The reset password link is invalid or has expired");
                return LOGIN_EXPIRED_TOKEN;
            }
        } catch (AccountExpiredException ae) {
            model.addAttribute(ERROR_MESSAGE, "Your account has expired");
            return LOGIN_EXPIRED_TOKEN;
        }
        model.addAttribute("temporaryPasswordForm", ResetPasswordForm.builder().token(token.getToken()).build());
        model.addAttribute(IS_LOGIN_FLOW, true);
        return "login/temporaryPasswordForm";
    }

    @PostMapping("/temporaryPasswordForm")
    public String tempPasswordFormPost(HttpServletRequest request,
            @ModelAttribute("temporaryPasswordForm") @Valid ResetPasswordForm temporaryPasswordForm, BindingResult bindingResult,Model model,
            RedirectAttributes redirectAttributes) {
        String result = resetPassword(temporaryPasswordForm, request, bindingResult, model, redirectAttributes);
        // On success the browser goes to the application root, with the session opened by
        // resetPassword already in place.
        if (result.isBlank()) {
            return REDIRECT;
        }
        return result;
    }

    /**
     * A JSON variant of resetPassword. It follows the same steps in the same order but reports
     * problems as DTOValidationException codes instead of views.
     */
    @PostMapping(value = "/resetTempPassword", produces = "application/json")
    @ResponseBody
    public void resetTempPassword(HttpServletRequest request,@ModelAttribute("temporaryPasswordForm") @Valid ResetPasswordForm temporaryPasswordForm, BindingResult bindingResult)
            throws DTOValidationException {
        if (bindingResult.hasErrors()) {
            throw new DTOValidationException("REQUEST_VALIDATION_ISSUES", bindingResult);
        }
        String token = temporaryPasswordForm.getToken();
        String newPassword = temporaryPasswordForm.getPassword();

        // Read before processResetPasswordFlow, as in resetPassword, so createSession still
        // receives the token.
        final AuthToken authToken = service.getToken(token);
        if (!service.processResetPasswordFlow(token, newPassword)) {
            throw new DTOValidationException("INVALID_TOKEN");
        }

        request.getSession().setAttribute("resetPasswordMessage", true);
        try {
            service.createSession(request, authToken);
        } catch (NotFoundException e) {
            throw new DTOValidationException("SESSION_ERROR");
        }
    }

    /**
     * Spring picks the most specific matching handler, so this one wins over handleException. The
     * exception object itself is serialized as the 400 body.
     */
    @ExceptionHandler(DTOValidationException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ResponseEntity<Object> handleDTOValidationException(DTOValidationException exception){
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(exception);
    }

    @GetMapping("/samlTestSuccess")
    public String samlTestSuccess(Model model) {
        model.addAttribute(IS_LOGIN_FLOW, true);
        return "login/testSsoSuccess";
    }

    /**
     * Accepts any HTTP method. A logged-in system admin goes to /systemAdmin and any other
     * logged-in user to the root. Without a session user and with SAML enabled, a POST goes to the
     * root while other methods show the page. Without SAML, the user goes to the root.
     */
    @RequestMapping("/systemAdminLogin")
    public String systemAdminLogin(Model model, HttpServletRequest request) {
        User currentUser = sessionDetails.getSessionUser();
        model.addAttribute(IS_LOGIN_FLOW, true);
        if (currentUser != null) {
            if (userRoleService.isUserThisRole(currentUser.getId(), UserRole.Role.SYSTEM_ADMIN)) {
                return "redirect:/systemAdmin";
            }
            return REDIRECT;
        } else if (service.isSAMLEnabled()) {
            if (request.getMethod().equals("POST")) {
                return REDIRECT;
            }
            return "login/systemAdminLogin";
        } else {
            return REDIRECT;
        }
    }

    @GetMapping("/systemAdminLoginError")
    public String systemAdminLoginError() {
        return "login/systemAdminLoginError";
    }

    @GetMapping("/samlError")
    public String samlError(HttpServletRequest request, Model model) {
        // getSession creates a session if none exists. In that case both attributes are null and
        // are added to the model as null.
        HttpSession session = request.getSession();
        model.addAttribute("samlErrorTitle", session.getAttribute("samlErrorTitle"));
        model.addAttribute("samlErrorMessage", session.getAttribute("samlErrorMessage"));
        Optional<String> supportEmail = service.getSupportEmail();
        if (supportEmail.isPresent()) {
            model.addAttribute("isSupportMail", true);
            model.addAttribute("supportMail", supportEmail.get());
        } else {
            model.addAttribute("isSupportMail", false);
        }
        return "samlError";
    }

    public LoginController(final SessionDetails sessionDetails, final LoginService service, final UserRoleService userRoleService) {
        this.sessionDetails = sessionDetails;
        this.service = service;
        this.userRoleService = userRoleService;
    }

}
