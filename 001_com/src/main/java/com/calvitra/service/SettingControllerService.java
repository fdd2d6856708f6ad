/*
 * Fills Spring MVC models and flash attributes for a settings page and applies a few settings
 * changes. updateAccount and getUserInfo put role flags, session details, the usage tier and
 * threshold values into a Model, and getUserWhiteList adds the latest account whitelist.
 * setPassword and checkPasswordMessage verify the current password through AuthenticationService.
 * The threshold methods stamp, persist and flash Thresholds objects, then re-initialize the shared
 * TresholdSettings bean and flash its thresholds back as thresholdValues. Most results go into the
 * caller's Model, Message, Title or RedirectAttributes; setSupportEmail and checkPasswordMessage
 * return theirs.
 */
package com.calvitra.service;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.AccountWhitelist;
import com.calvitra.domain.AccountWhitelistStore;
import com.calvitra.domain.Message;
import com.calvitra.domain.Thresholds;
import com.calvitra.domain.ThresholdsStore;
import com.calvitra.domain.Title;
import com.calvitra.domain.TresholdSettings;
import com.calvitra.domain.UsageTierUser;
import com.calvitra.domain.UsageTierUserStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.service.intercom.IntercomService;
import com.calvitra.utils.EmailSenderFactory;
import com.calvitra.utils.StringUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.ui.Model;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Service
public class SettingControllerService {

    /**
     * Key in the session details map that holds the user id as text; getUserInfo parses it with
     * Long.parseLong.
     */
    private static final String USER_ID = "userId";
    private static final String THRESHOLD_VALUES = "thresholdValues";
    private static final String SETTINGS_ICON_HEADER_SVG = "settings_icon_header.svg";
    private static final String MESSAGE_LOWERCASE = "message";

    private static final String IS_SOCIAL = "isSocial";
    private static final String SETTINGS = "Settings";

    @Autowired
    private AuthenticationService authService;

    /**
     * Shared threshold settings bean, read by getUserInfo and re-initialized with
     * initializeUser(null) after each save or reset before its thresholds are read again.
     */
    @Autowired
    private TresholdSettings tresholds;

    @Autowired
    private IntercomService intercomService;

    @Autowired
    private UsageTierUserStore usageTierUserDao;

    @Autowired
    private AccountThresholdsService accountThresholdsService;

    @Autowired
    private UserRoleService userRoleService;

    @Autowired
    private AccountStore accountDao;
    
    @Autowired
    private AccountService accountService;    

    @Autowired
    private AccountWhitelistStore accountWhitelistDao;
    
    @Autowired
    private ThresholdsStore threshDao;
    
    @Autowired
    Environment environment;
    
    @Autowired
    EmailSenderFactory emailSenderFactory;

    public void updateAccount(Model model, Account account) {
        if (account != null) {
            
            // isAdmin counts only the ADMIN role, while viewAllSettingsTabs also accepts USER,
            // VT_INSIGHTS_USER and SYSTEM_ADMIN, so a plain USER sees all tabs but is flagged
            // accountUser, not accountAdmin.
            boolean isAdmin = userRoleService.hasRoleInContext(UserRole.Role.ADMIN);
            boolean viewAllSettingsTabs = userRoleService.hasRoleInContext(UserRole.Role.ADMIN)
                                          || userRoleService.hasRoleInContext(UserRole.Role.USER)
                                          || userRoleService.hasRoleInContext(UserRole.Role.VT_INSIGHTS_USER)
                                          || userRoleService.hasRoleInContext(UserRole.Role.SYSTEM_ADMIN);
            model.addAttribute("viewAllSettingsTabs", viewAllSettingsTabs);
            model.addAttribute("accountAdmin", isAdmin);
            boolean teamAccount = account.isTeamAccount();
            // accountUser is just the negation of isAdmin, so any non-admin with an account, even
            // one holding none of the listed roles, counts as an account user.
            model.addAttribute("accountUser", !isAdmin);
            model.addAttribute("teamAccount", teamAccount);
            model.addAttribute("hasAccount", true);
        } else {
            model.addAttribute("accountUser", false);
            model.addAttribute("accountAdmin", false);
            model.addAttribute("hasAccount", false);
            model.addAttribute("teamAccount", false);
        }
    }

    public void getUserInfo(Model model, Account account) {
        Map<String, String> details = authService.getSessionDetails();
        // A missing or non-numeric userId makes parseLong throw NumberFormatException before
        // anything reaches the model.
        UsageTierUser usageTierUser = usageTierUserDao.findUsageTierByUserId(Long.parseLong(details.get(USER_ID)));
        model.addAttribute("userDetails", details);
        model.addAttribute("usageTier", usageTierUser);

        // Pattern gives abbreviated weekday, unpadded day, abbreviated month name and four-digit
        // year, with names in the JVM default locale; a new instance per call avoids sharing
        // SimpleDateFormat, which is not thread-safe.
        String startDate = new SimpleDateFormat("EEE, d MMM yyyy").format(usageTierUser.getStartDate());

        model.addAttribute("usageTierStartDate", startDate);

        // A null account yields a null accountName rather than an error.
        String accountName = account != null ? account.getAccountName() : null;
        model.addAttribute("accountName", accountName);
        Thresholds ts = tresholds.getThresholds();
        // Current and default thresholds both go on the model, so the page can show either set.
        Thresholds defaultThresholds = TresholdSettings.getDefaults();
        model.addAttribute(THRESHOLD_VALUES, ts);
        model.addAttribute("defaultThresholds", defaultThresholds);
    }

    public void getUserWhiteList(Model model, Account account) {
        // Picks the most recently modified whitelist for the account, skipping rows whose
        // lastModified is null; when none exists no whitelist attributes are added.
        AccountWhitelist aw = accountWhitelistDao.findFirstByAccountAndLastModifiedIsNotNullOrderByLastModifiedDesc(
                account);
        if (aw != null) {
            List<String> whitelist = new ArrayList<>();
            // A null list is treated as empty, so whitelistTermsNo is 0 and an empty list, not
            // null, is put on the model.
            if (aw.getWhitelist() != null) {
                whitelist = aw.getWhitelist();
            }
            model.addAttribute("whitelistLastModified", aw.getLastModified());
            model.addAttribute("whitelistLastModifiedBy", aw.getLastModifiedUsername());
            if (whitelist.isEmpty()) {
                model.addAttribute("whitelistTermsNo", 0);
                model.addAttribute("whitelist", new ArrayList<String>());
            } else {
                model.addAttribute("whitelistTermsNo", whitelist.size());
                model.addAttribute("whitelist", whitelist);
            }
        }
    }

    public void setPassword(String oldPassword, String password, Message message) {
        // The && short-circuits: changeUserPassword runs only when the old password verified and
        // the new one matched the rule, and a false return from it also produces the failure
        // message.
        if (passwordCheck(oldPassword, password) && authService.changeUserPassword(authService.getSessionEmail(), password)) {
            message.setDurationMillis(5000);
            message.setType(Message.Type.SUCCESS);
            message.setStrong("Well done!");
            message.setNormal("Password has been successfully set");
            // The event is sent only after a successful change.
            intercomService.settingsEvent("Changed Password", authService.getSessionUser().getId().toString());
        } else {
            message.setDurationMillis(5000);
            message.setType(Message.Type.DANGER);
            message.setStrong("Something went wrong!");
            message.setNormal("Try again");
        }
    }

    private boolean passwordCheck(String oldPassword, String password) {
        // validateUser returning 0 is the success case; any other code rejects the change before
        // the new password is even checked.
        if (authService.validateUser(authService.getSessionEmail(), oldPassword) != 0) {
            return false;
        }
        // Lookaheads require at least one digit, one lowercase and one uppercase letter, and the
        // whole string must be 8 to 100 characters. Example: "abcdefg1" fails for lack of an
        // uppercase letter, while "Abcdefg1" passes at exactly 8.
        String regex = "(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])^.{8,100}$";
        return StringUtil.passMatchRegex(password, regex);
    }

    public Message checkPasswordMessage(String passwordCurr) {
        if (authService.validateUser(authService.getSessionEmail(), passwordCurr) == 0) {
            // The result travels as the text "true" or "false" in the message's normal field, not
            // as a boolean or message type.
            return Message.builder().normal("true").build();
        }
        return Message.builder().normal("false").build();
    }

    public String setSupportEmail(Account account, String email) {
        // The account is saved in both cases; passing null clears the custom address, and the
        // returned text then reports the default.
        account.setSupportEmail(email);
        accountDao.save(account);

        if (email != null) {
            return "Updated Support email to " + email;
        }
        return "Restored Support email to default support@vendor.example";
    }

    public void setThresholdsDB(User user, Thresholds thresholds) {
        Thresholds accountThresholds = accountThresholdsService.getAccountThresholds(user.getUserEmail(),
                user.getAccount().getId());

        // Only the two sentence cutoffs move the timestamp. Example: stored long cutoff 25,
        // incoming 30 gives the current time, while changing only a good or bad bound keeps the
        // earlier lastModified.
        if (thresholds.getLongSentenceCutoff() != accountThresholds.getLongSentenceCutoff() ||
                thresholds.getVeryLongSentenceCutoff() != accountThresholds.getVeryLongSentenceCutoff()) {
            thresholds.setLastModified(new Timestamp(System.currentTimeMillis()));
        }

        // Fallback order: keep an incoming timestamp, else copy the stored one, else use epoch
        // zero, so lastModified leaves this method non-null; nothing is persisted here.
        if (thresholds.getLastModified() == null) {
            if (accountThresholds.getLastModified() != null) {
                thresholds.setLastModified(accountThresholds.getLastModified());
            } else {
                thresholds.setLastModified(new Timestamp(0));
            }
        }
    }

    public void setThresholdsMessage(RedirectAttributes ra,
            Thresholds thresholds,
            Title title,
            Message message,
            User user) {

        
        // These are flash attributes, so they survive the redirect for the one following request
        // only.
        ra.addFlashAttribute("thresholds", thresholds);
        ra.addFlashAttribute("isSocial", authService.checkRequestSource(IS_SOCIAL));
        title.setNormalText(SETTINGS);
        title.setBoldText("");
        title.setIcon(SETTINGS_ICON_HEADER_SVG);

        ra.addFlashAttribute("title", title);
        

        message.setType(Message.Type.SUCCESS)
               .setNormal("Your account Thresholds have been saved")
               .setDurationMillis(5000);
        ra.addFlashAttribute("message", message);
        // The save runs before initializeUser(null) and getThresholds(), so the values flashed as
        // thresholdValues are read after the write.
        saveThresholdsRoot(user.getAccount().getId(), thresholds);
        // The event uses the id of the passed user, whereas resetThresholdMessage uses the session
        // user.
        intercomService.settingsEvent("Modified Thresholds", user.getId()
                                                                 .toString());
        tresholds.initializeUser(null);
        Thresholds ts = tresholds.getThresholds();
        ra.addFlashAttribute(THRESHOLD_VALUES, ts);
        ra.addFlashAttribute(MESSAGE_LOWERCASE, message);
    }

    public void resetThresholdMessage(RedirectAttributes ra,
            Thresholds thresholds,
            Title title,
            Message message) {
        // Nothing is persisted here; only page state and the event are produced, so any reset of
        // stored values has to happen before this call.
        ra.addFlashAttribute("thresholds", thresholds);
        ra.addFlashAttribute("isSocial", authService.checkRequestSource(IS_SOCIAL));
        title.setNormalText(SETTINGS);
        title.setBoldText("");
        title.setIcon(SETTINGS_ICON_HEADER_SVG);

        ra.addFlashAttribute("title", title);
       

        message.setType(Message.Type.SUCCESS)
               .setNormal("Your account Thresholds have been saved")
               .setDurationMillis(5000);
        intercomService.settingsEvent("Reset Thresholds", authService.getSessionUser().getId().toString());
        tresholds.initializeUser(null);
        Thresholds ts = tresholds.getThresholds();
        ra.addFlashAttribute(THRESHOLD_VALUES, ts);
        ra.addFlashAttribute(MESSAGE_LOWERCASE, message);
    }

    public void saveThresholdsRoot(Long accountId, Thresholds thresholds) {
        // Arguments are positional and must keep the order saveAsRootUser declares: good/bad pairs
        // for long sentence, average sentence, passive, readability, lix and grade level, then the
        // two cutoffs and lastModified.
        threshDao.saveAsRootUser(
                accountId,
                thresholds.getLongSentenceGood(),
                thresholds.getLongSentenceBad(),
                thresholds.getAvgSentenceGood(),
                thresholds.getAvgSentenceBad(),
                thresholds.getPassiveGood(),
                thresholds.getPassiveBad(),
                thresholds.getReadabilityGood(),
                thresholds.getReadabilityBad(),
                thresholds.getLixGood(),
                thresholds.getLixBad(),
                thresholds.getGradeLevelGood(),
                thresholds.getGradeLevelBad(),
                thresholds.getLongSentenceCutoff(),
                thresholds.getVeryLongSentenceCutoff(),
                thresholds.getLastModified());

        // After the root-user row is written, the same thresholds are also handed to
        // accountThresholdsService for the account.
        accountThresholdsService.setAccountThresholds(accountId, thresholds);
    }

}
