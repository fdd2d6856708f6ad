/*
 * Spring MVC controller under /setting that builds the settings page and handles its forms:
 * password change and check, resending the activation email, saving or resetting thresholds, the
 * support email and license upload notices. Handlers find the current user through
 * AuthenticationService and pass persistence and message text to SettingControllerService. Most of
 * them fill a Message, put it in the flash attributes and redirect, so the notice appears on the
 * next page rather than on a re-postable form. Threshold handlers choose the redirect by role: a
 * user who is ADMIN but not USER goes to the admin index, everyone else back to settings.
 */
package com.calvitra.web;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountWhitelistStore;
import com.calvitra.domain.AuthenticationSettingStore;
import com.calvitra.domain.Message;
import com.calvitra.domain.Thresholds;
import com.calvitra.domain.ThresholdsStore;
import com.calvitra.domain.Title;
import com.calvitra.domain.TresholdSettings;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserStore;
import com.calvitra.domain.dto.ThresholdDTO;
import com.calvitra.service.AccountService;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.IgnoreListService;
import com.calvitra.service.RegistrationService;
import com.calvitra.service.SettingControllerService;
import com.calvitra.service.UserRoleService;
import com.calvitra.utils.EmailSenderFactory;
import com.calvitra.utils.HTMLSanitizationUtil;

import java.net.URISyntaxException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping(value = "/setting")
public class SettingController extends AbstractDefaultUserSessionLayout {

    private static final Logger LOGGER = LoggerFactory.getLogger(SettingController.class);
    /**
     * Key into the session details map whose value is parsed as a long user id in
     * resendActivationEmail.
     */
    private static final String USER_ID = "userId";
    private static final String THRESHOLD_VALUES = "thresholdValues";
    private static final String SETTINGS_ICON_HEADER_SVG = "settings_icon_header.svg";
    private static final String REDIRECT_SETTING = "redirect:/setting";
    /**
     * Redirect to settings with the user query flag, chosen by post only when fromAddIn() is true.
     */
    private static final String REDIRECT_SETTING_USER = "redirect:/setting?user";
    private static final String MESSAGE = "message";
    private static final String IS_SOCIAL = "isSocial";
    private static final String SETTINGS = "Settings";
    /**
     * Public, so other code can reuse the admin-only redirect target.
     */
    public static final String REDIRECT_ADMIN_INDEX = "redirect:/admin/index";

    @Autowired
    private SettingControllerService settingControllerService;
    @Autowired
    private AuthenticationService authService;
    /**
     * Source of the current Thresholds that post puts into the model.
     */
    @Autowired
    private TresholdSettings tresholds;
    @Autowired
    private UserRoleService userRoleService;
    @Autowired
    private AccountService accountService;
    @Autowired
    private AccountWhitelistStore accountWhitelistDao;
    @Autowired
    private ThresholdsStore threshDao;
    @Autowired
    EmailSenderFactory emailSenderFactory;

    @Autowired
    private AuthenticationSettingStore authenticationSettingStore;

    @Autowired
    RegistrationService registrationService;

    @Autowired
    UserStore userDao;

    @Autowired
    private IgnoreListService ignoreListService;

    /**
     * Builds the settings page. The Title header is filled first, then the service methods write
     * user, account and whitelist attributes straight into the model before the remaining
     * attributes are added here.
     */
    @GetMapping()
    public String get(@ModelAttribute("title") Title title, Model model) {
        title.setNormalText("Settings");
        title.setBoldText("");
        title.setIcon(SETTINGS_ICON_HEADER_SVG);
        model.addAttribute(IS_SOCIAL, authService.checkRequestSource(IS_SOCIAL));
        model.addAttribute("isAuthenticated", authService.isAccountInSessionActivated());

        // The session user is expected to belong to an account; a null account fails at the first
        // getId call below.
        Account account = authService.getSessionUser().getAccount();

        settingControllerService.updateAccount(model, account);
        settingControllerService.getUserInfo(model, account);
        settingControllerService.getUserWhiteList(model, account);
        // The lookup result is dereferenced without a null check, so every account is expected to
        // have an authentication setting row.
        model.addAttribute("authScheme", authenticationSettingStore.findOneByAccountid(account.getId()).getAuthtype());
        model.addAttribute("headerTagline", SETTINGS);
        model.addAttribute("account", account);
        // The support email is stored in sanitized form and reversed here for display, matching
        // the reversal in updateSupportEmail.
        model.addAttribute("supportEmail", HTMLSanitizationUtil.reverseSanitizeEmail(account.getSupportEmail()));
        // Counts only members holding the USER role, not admins.
        model.addAttribute("userCount", userDao.countUserRoleByAccountId(account.getId(), UserRole.Role.USER));
        return "setting/index";
    }

    /**
     * setPassword writes the outcome into message. The message is then carried across the redirect
     * as a flash attribute.
     */
    @PostMapping
    public String post(@RequestParam String oldPassword, @RequestParam String password, @ModelAttribute(MESSAGE) Message message, Model model, RedirectAttributes attributes) {
        settingControllerService.setPassword(oldPassword, password, message);

        Thresholds ts = tresholds.getThresholds();
        model.addAttribute(THRESHOLD_VALUES, ts);
        model.addAttribute("isAuthenticated", authService.isAccountInSessionActivated());
        attributes.addFlashAttribute(MESSAGE, message);

        // Requests from the add-in return to the settings user section; all others go to the site
        // root.
        if (fromAddIn()) {
            return REDIRECT_SETTING_USER;
        } else {
            return "redirect:/";
        }
    }

    /**
     * The body is read raw as a JSON string literal. For example, the 5-character body "abc" (with
     * quotes) gives substring(1, 4), which is abc. A body of two quotes gives an empty password. A
     * body of 0 or 1 characters gives substring(1, 0), which throws.
     */
    @PostMapping(value = "/checkPassword", consumes = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    Message checkPassword(@RequestBody String password) {
        String  passwordCurr = password.substring(1, Math.max(password.length()-1, 0)); // Drop the first and last character of the raw body (the JSON string quotes).
        // Logs only that a check happened, never the password value.
        LOGGER.debug("Old password received for check.");

        return settingControllerService.checkPasswordMessage(passwordCurr);
    }

    @PostMapping(value = "/resendActivation")
    public String resendActivationEmail(@ModelAttribute(MESSAGE) Message message, RedirectAttributes ra) {
        Map<String, String> details = authService.getSessionDetails();

        // Long.parseLong throws if the session has no numeric user id, and orElseThrow throws
        // NoSuchElementException if no user has that id.
        User user = userDao.findById(Long.parseLong(details.get(USER_ID))).orElseThrow();
        String response;
        Message.Type type = Message.Type.SUCCESS;

        try {
           registrationService.resendActivationEmail(user);
           response = "Account Activation email has been sent to " + user.getUserEmail();
        } catch (URISyntaxException e) {
            response = "Could not generate email as the URL link to reset password could not be generated.";
            type = Message.Type.DANGER;
        }

        message.setType(type).setNormal(response).setDurationMillis(5000);
        ra.addFlashAttribute(MESSAGE, message);
        return "redirect:/";
    }

    /**
     * The DTO is converted against the session user and saved. The service then builds the message
     * and adds the flash attributes through ra.
     */
    @PostMapping(value = "/thresholds")
    public String setThresholds(@ModelAttribute ThresholdDTO thresholdDTO, @ModelAttribute("title") Title title, @ModelAttribute(MESSAGE) Message message, RedirectAttributes ra) {

        User user = authService.getSessionUser();
        Thresholds thresholds = thresholdDTO.convertToThresholds(user);
        settingControllerService.setThresholdsDB(user, thresholds);
        settingControllerService.setThresholdsMessage(ra, thresholds, title, message, user);

        // Only a user who is ADMIN without also being USER is sent to the admin index; users
        // holding both roles return to settings.
        if (userRoleService.isUserThisRole(user.getId(), UserRole.Role.ADMIN) && !userRoleService.isUserThisRole(user.getId(), UserRole.Role.USER)) {
            return REDIRECT_ADMIN_INDEX;
        } else {
            return REDIRECT_SETTING;
        }

    }

    /**
     * A GET that replaces the stored thresholds with TresholdSettings defaults.
     */
    @GetMapping(value = "/resetThresholds")
    public String resetThresholds(@ModelAttribute("title") Title title, @ModelAttribute(MESSAGE) Message message, RedirectAttributes ra) {

        Thresholds thresholds = TresholdSettings.getDefaults();
        User user = authService.getSessionUser();

        //If user is part of an account save the thresholds to the root user of the account
        if (user.getAccount() != null) {
            settingControllerService.saveThresholdsRoot(user.getAccount().getId(), thresholds);
        //If user is not part of an account update the threshold table for the user.
        } else {
            threshDao.save(thresholds);
        }

        // The reset defaults are passed along so the service can report the values now in effect.
        settingControllerService.resetThresholdMessage(ra, thresholds, title, message );

        // Same role rule as setThresholds. The session user is fetched again for each check.
        if (userRoleService.isUserThisRole(authService.getSessionUser().getId(), UserRole.Role.ADMIN) && !userRoleService.isUserThisRole(authService.getSessionUser().getId(), UserRole.Role.USER)) {
            return REDIRECT_ADMIN_INDEX;
        } else {
            return REDIRECT_SETTING;
        }
    }

    /**
     * The optional support-email parameter is sanitized and then reverse-sanitized as an email.
     * The service's response text is always shown with type SUCCESS, whatever it says.
     */
    @PostMapping(value = "/contactSettings")
    public String updateSupportEmail(@RequestParam(value = "support-email", required = false) String email, Message message, RedirectAttributes ra) {
        String sanitizedEmail = HTMLSanitizationUtil.sanitize(email);
        String reverseSanitizedEmail = HTMLSanitizationUtil.reverseSanitizeEmail(sanitizedEmail);

        Account account = authService.getSessionUser().getAccount();
        String response = settingControllerService.setSupportEmail(account, reverseSanitizedEmail);
        message.setDurationMillis(5000).setType(
                Message.Type.SUCCESS).setNormal(response);
        ra.addFlashAttribute(MESSAGE, message);
        return "redirect:/setting?support";
    }

    /**
     * The license handlers below only flash a fixed notice for 5000 ms and redirect; they do not
     * change any license data.
     */
    @GetMapping(value = "/license")
    public String uploadLicense(Message message, @ModelAttribute("title") Title title, RedirectAttributes attributes) {
        message.setType(Message.Type.SUCCESS).setNormal("New license uploaded successfully.").setDurationMillis(5000);
        attributes.addFlashAttribute(MESSAGE, message);

        return "redirect:/setting?license";
    }

    /**
     * After a downgrade the notice is shown on the admin index rather than the license tab.
     */
    @GetMapping(value = "/licenseWithDowngrade")
    public String uploadLicenseWithDowngrade(Message message, @ModelAttribute("title") Title title, RedirectAttributes attributes) {
        message.setType(Message.Type.SUCCESS).setNormal("New license uploaded successfully and all the accounts users have been" +
                " deactivated.").setDurationMillis(5000);
        attributes.addFlashAttribute(MESSAGE, message);

        return "redirect:/admin/index";
    }

    /**
     * Failure notice, shown as DANGER on the license tab.
     */
    @GetMapping(value = "/errorLicense")
    public String errorLicense(Message message, @ModelAttribute("title") Title title, RedirectAttributes attributes) {
        message.setType(Message.Type.DANGER).setNormal("Error uploading license.").setDurationMillis(5000);
        attributes.addFlashAttribute(MESSAGE, message);

        return "redirect:/setting?license";
    }

    /**
     * A cancelled upload is reported as INFO on the admin index.
     */
    @GetMapping(value = "/manualDowngrade")
    public String manualDowngrade(Message message, @ModelAttribute("title") Title title, RedirectAttributes attributes) {
        message.setType(Message.Type.INFO).setNormal("License upload canceled.").setDurationMillis(5000);
        attributes.addFlashAttribute(MESSAGE, message);

        return "redirect:/admin/index";
    }
}
