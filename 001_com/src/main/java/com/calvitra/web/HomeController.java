/*
 * Serves the signed-in user's home page and the actions launched from it: document upload, URL
 * analysis, the payment popup flag and CSRF token lookup. The GET handler first fills the shared
 * Message with the notices that apply. It then sends admin-only and system-admin-only users to
 * their own pages, carrying that Message as a flash attribute. Otherwise it copies one-shot
 * session flags onto the model. Session attributes link requests: /payment sets isPopupPayment,
 * and the next home GET reads and clears it. The same pattern is used for the upgrade-plan, login
 * and reset-password markers.
 */
package com.calvitra.web;

import com.calvitra.domain.Account;
import com.calvitra.domain.Message;
import com.calvitra.domain.Scan;
import com.calvitra.domain.Title;
import com.calvitra.domain.User;
import com.calvitra.domain.valueobject.ScanByDocumentParam;
import com.calvitra.exceptions.UnexpectedScanException;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.HomeService;
import com.calvitra.session.SessionManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Controller For the "Front Page" or Home page
 */
@Controller
@RequestMapping("/")
class HomeController extends AbstractDefaultUserSessionLayout {

    private static final Logger LOGGER = LoggerFactory.getLogger(HomeController.class);

    /**
     * Both services are injected through the constructor and shared by every handler, so they hold
     * no per-request state here.
     */
    private final AuthenticationService authenticationService;
    private final HomeService homeService;

    /**
     * Renders home/index or returns a redirect view name, so callers must accept either outcome.
     */
    @GetMapping
    public String get(HttpServletRequest request,
                      @ModelAttribute(name = "message") Message message,
                      Model model,
                      RedirectAttributes redirectAttributes,
                      @ModelAttribute("title") Title title) {

        User user = authenticationService.getSessionUser();
        Account account = user.getAccount();
        LOGGER.info("Get home page for user {}", user.getUserEmail());

        // Notices are built before the redirect check so that a redirected admin still receives
        // them through the flash attribute.
        handleMessagesToFrontEnd(request, message, account);

        Optional<String> redirection = handleRedirection(redirectAttributes, message);
        if (redirection.isPresent()) {
            return redirection.get();
        }

        // Only reached for users who stay on the home page, so one-shot session flags are consumed
        // only when the page that shows them is rendered.
        handleAttributesOnModel(request.getSession(), model, account);

        return "home/index";
    }

    /**
     * The popup and upgrade flags are read and then cleared in the same request, so each one is
     * shown once per time it is set in the session.
     */
    private void handleAttributesOnModel(HttpSession session, Model model, Account account) {

        boolean teamAccount = account.isTeamAccount();
        model.addAttribute("teamAccount", teamAccount);
        model.addAttribute("modalMessage", "Submit text segments for analysis. Feature coming soon.");

        // Set by paymentPopup when the user has no subscription; clearing it here stops the popup
        // from reopening on the next refresh.
        if (session.getAttribute("isPopupPayment") != null) {
            session.setAttribute("isPopupPayment", null);
            model.addAttribute("isPopupPayment", true);
        }
        
        if (session.getAttribute(SessionManager.VTSessionAttr.UPGRADE_PLAN.toString()) != null) {
            model.addAttribute(SessionManager.VTSessionAttr.UPGRADE_PLAN.toString(), true);
            session.removeAttribute(SessionManager.VTSessionAttr.UPGRADE_PLAN.toString());
        }
    }

    /**
     * The admin check runs first, so a user matching both checks goes to /admin/index.
     */
    private Optional<String> handleRedirection(RedirectAttributes redirectAttributes, Message message) {
        //in case an ADMIN role user is captured, redirect to admin page
        if (userShouldBeRedirectToAdminPage()) {
            redirectAttributes.addFlashAttribute("message", message);
            return Optional.of("redirect:/admin/index");
        }

        if (userShouldBeRedirectToSystemAdminPage()) {
            redirectAttributes.addFlashAttribute("message", message);
            return Optional.of("redirect:/systemAdmin");
        }
        return Optional.empty();
    }


    /**
     * All three steps write to the same Message, so where several apply, the later step's values
     * replace the fields it sets (for example, the type and text).
     */
    private void handleMessagesToFrontEnd(HttpServletRequest request, Message message, Account account) {
        informIfFirstAccessAfterAccountActivation(request.getSession(), message);
        checkIfAccountIsNotActive(message);
        informIfLicenseIsAboutToExpire(request, message, account);
    }

    /**
     * Example: roles {ROLE_ADMIN, ROLE_SYSTEM_ADMIN} give two roles, so the first test fails, but
     * the second passes because ROLE_USER is absent; {ROLE_ADMIN, ROLE_USER} is not redirected.
     */
    private boolean userShouldBeRedirectToAdminPage() {
        boolean userContainsOnlyAdminRole =
                authenticationService.getAmountUsersRole() == 1 && authenticationService.isUserRole("ROLE_ADMIN");

        boolean userContainsAdminAndNotUserRole =
                authenticationService.isUserRole("ROLE_ADMIN") && !authenticationService.isUserRole("ROLE_USER");

        return userContainsOnlyAdminRole || userContainsAdminAndNotUserRole;
    }

    /**
     * True only when the user has exactly one role and it is ROLE_SYSTEM_ADMIN; any second role
     * keeps the user on the home page.
     */
    private boolean userShouldBeRedirectToSystemAdminPage() {
        boolean userContainsOnlyAdminRole =
                authenticationService.getAmountUsersRole() == 1
                        && authenticationService.isUserRole("ROLE_SYSTEM_ADMIN");

        return userContainsOnlyAdminRole;
    }

    /**
     * Example: expiresOn set, 7 days remaining and the session attribute loggedToday equal to
     * false gives the warning; with 11 days, or with no attribute at all, nothing is added.
     */
    private void informIfLicenseIsAboutToExpire(HttpServletRequest request, Message message, Account account) {
        long dayDifference = account.getDaysRemaining();

        // A missing attribute counts as true, so the warning needs loggedToday to be set to false
        // explicitly.
        boolean loggedToday = request.getSession().getAttribute("loggedToday") == null ||
                (boolean) request.getSession().getAttribute("loggedToday");

        if (account.getExpiresOn() != null && (dayDifference <= 10) && !loggedToday) {
            message.setType(Message.Type.WARNING)
                    .setStrong("License about to expire!")
                    .setDurationMillis(5000)
                    .setNormal("Your Writer license will expire on " + account.getExpiresOnFormatted());
        }
        // The attribute is removed whether or not the warning fired, so the warning appears at
        // most once each time the flag is set.
        request.getSession().removeAttribute("loggedToday");
    }

    private void checkIfAccountIsNotActive(Message message) {
        if (!homeService.isCurrentAccountActivated()) {
            message
                    .setType(Message.Type.INFO)
                    .setStrong("Account not activated yet!")
                    .setNormal("Check the email " + authenticationService.getSessionEmail() +
                            " and set a password for your account.");
        }
    }

    /**
     * Presence of the attribute is the signal; its value is never read, and setting it to null
     * clears it for later requests.
     */
    private boolean sessionHasMessageFromLoginFlow(HttpSession session) {
        return session.getAttribute("registerMessage") != null;
    }

    private void cleanLoginFlowFromSession(HttpSession session) {
        session.setAttribute("registerMessage", null);
    }

    private boolean sessionHasResetMessageFromForgotPassFlow(HttpSession session) {
        return session.getAttribute("resetPasswordMessage") != null;
    }

    private void cleanForgotPassFlowFromSession(HttpSession session) {
        session.setAttribute("resetPasswordMessage", null);
    }

    /**
     * If both markers are present, only the registration one is handled and cleared here; the
     * reset marker stays until a later request.
     */
    private void informIfFirstAccessAfterAccountActivation(HttpSession session, Message message) {
        if (sessionHasMessageFromLoginFlow(session)) {
            cleanLoginFlowFromSession(session);
            message
                    .setType(Message.Type.SUCCESS)
                    .setNormal("Congratulations, we have activated your account.")
                    .setDurationMillis(5000);

        } else if (sessionHasResetMessageFromForgotPassFlow(session)) {
            cleanForgotPassFlowFromSession(session);
            message
                    .setType(Message.Type.SUCCESS)
                    .setNormal("Congratulations, your password has been successfully updated.")
                    .setDurationMillis(5000);

        }
    }

    /**
     * Renders home/index directly; a message request attribute, when present, is merged into the
     * bound Message first.
     */
    @PostMapping
    public String post(HttpServletRequest request, @ModelAttribute(name = "message") Message message) {
        if (request.getAttribute("message") != null) {
            message.merge(message, request.getAttribute("message"));
        }
        return "home/index";
    }

    /**
     * Stores a session flag and redirects to the home page, where handleAttributesOnModel turns it
     * into the isPopupPayment model attribute.
     */
    @GetMapping("/payment")
    public String paymentPopup(HttpServletRequest request) {
        if(!homeService.currentUserHasSubscription()){
            request.getSession().setAttribute("isPopupPayment", true);
        } else {
            request.getSession().setAttribute("isPopupPayment", null);
        }
        return "redirect:/";
    }

    @GetMapping("/sandboxAdminLoginError")
    public String sandboxAdminError() {
        LOGGER.info("Error signing in to sandboxAdmin");
        return "sandboxAdminLoginError";
    }

    /**
     * Any exception thrown by a handler in this controller is logged with its stack trace and
     * sends the user back to the root page.
     */
    @ExceptionHandler(Exception.class)
    public String handleException(Exception ex) {
        LOGGER.error(ex.getMessage(), ex);
        return "redirect:/";
    }

    /**
     * Submit a document for analysis.
     *
     * @param file uploaded document
     * @return Scan
     */
    @PostMapping(value = "/uploadDocument", headers = "content-type=multipart/*")
    @ResponseBody
    public Scan uploadDocument(@RequestParam(value = "file") MultipartFile file,
                               @RequestParam(value = "isRevision", required = false, defaultValue = "false") boolean isRevision,
                               @RequestParam(value = "revId", required = false) Long revId,
                               RedirectAttributes model,
                               HttpServletResponse response) throws IOException {

        // revId is wrapped in an Optional so a missing request parameter yields an empty value
        // instead of null.
        try {
            // Upload for Analysis
        	Scan scan = homeService.generateScanByDocument(new ScanByDocumentParam(file, Optional.ofNullable(revId)));
        	
        	// Add web app param to indicate this is from the web
        	model.addAttribute("web-app", authenticationService.checkRequestSource("web-app"));
        	
        	// Return Scan
        	return scan;
        } catch (Exception ex) {
            // Every exception from the service or the source check ends here and gets a 503 with
            // the queue-full text, plus a Scan whose status is ERROR.
            LOGGER.error("Document upload failed", ex);
            // Respond with error instead of a message
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Scan queue full");
            return Scan.builder().status("ERROR").build();
        }
    }

    /**
     * Submit a URL to be analyzed and redirect to the resulting scan.
     *
     * @param urlScan String
     * @return HTML response
     */
    @PostMapping("/analyzeWebpage")
    public String runScanByUrl(@RequestParam String urlScan, @ModelAttribute("title") Title title) {
        try {
            // The submitted URL is passed as both arguments to createScanByURL.
            Scan scan = homeService.createScanByURL(urlScan, urlScan);
            return "redirect:/scans/" + scan.getId();
        } catch (TaskRejectedException | UnexpectedScanException ex) {
            return "newscan/scanQueueFull";
        }
    }

    @GetMapping("/csrf-token")
    public ResponseEntity<String> getCurrentCSRFToken(HttpServletRequest request) {
        try {
            // If the _csrf request attribute is absent, getToken throws on null and the catch
            // returns 400 with an empty body.
            CsrfToken csrfToken = (CsrfToken) request.getAttribute("_csrf");
            return new ResponseEntity<>(csrfToken.getToken(), HttpStatus.OK);
        } catch (Exception ex) {
            return new ResponseEntity<>("", HttpStatus.BAD_REQUEST);
        }
    }

    public HomeController(final AuthenticationService authenticationService,
                          final HomeService homeService) {
        this.authenticationService = authenticationService;
        this.homeService = homeService;
    }
}
