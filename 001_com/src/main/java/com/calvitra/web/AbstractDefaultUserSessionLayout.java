/*
 * Base controller for signed-in pages that extends the layout attributes with per-request data. It
 * adds the session user's state, a support-email check, usage tiers and session, the Intercom id,
 * the account lock, add-in detection, localized ignore lists and add-in asset paths. Because these
 * are @ModelAttribute methods, every request handled by a subclass runs all of them before the
 * handler. Methods that need the servlet request fetch it from RequestContextHolder and fall back
 * to null or false outside one. Add-in asset hashes are loaded lazily from a classpath JSON file
 * into a static map shared by every subclass.
 */
package com.calvitra.web;

import com.calvitra.config.CustomNonceManager;
import com.calvitra.domain.JacksonUtil;
import com.calvitra.domain.UsageSession;
import com.calvitra.domain.UsageTier;
import com.calvitra.domain.UsageTierStore;
import com.calvitra.domain.User;
import com.calvitra.locksystem.service.AccountLockEntityService;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.UsageTierService;
import com.calvitra.service.intercom.ReadabilityIntercomConfig;
import com.calvitra.utils.AddInUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * {@code AbstractDefaultUserSessionLayout} contains common {@link ModelAttribute} methods for use by controllers
 * that need them. Extend this class in your controller if you need these common {@link ModelAttribute} objects.
 */

public abstract class AbstractDefaultUserSessionLayout extends AbstractDefaultLayout {

    private final static Logger log = LoggerFactory.getLogger(AbstractDefaultUserSessionLayout.class);

    public static final String COM_CALVITRA_I_18_N_READABILITY = "com.calvitra.i18n.readability";

    /**
     * Every ignore-list method reassigns this field; the JDK caches bundles, so repeated getBundle
     * calls do not reread the files.
     */
    private ResourceBundle i18n;

    public static final String REGISTER_MESSAGE = "registerMessage";

    public static final String RESET_PASSWORD_MESSAGE = "resetPasswordMessage";

    @Autowired
    private ReadabilityIntercomConfig intercomProperties;

    @Autowired
    private UsageTierService usageTierService;

    @Autowired
    private UsageTierStore usageTierDao;

    @Autowired
    private AuthenticationService authService;

    @Autowired
    private AccountLockEntityService accountLockEntityService;

    @Autowired
    CustomNonceManager customNonceManager;

    @Autowired
    Environment environment;

    /**
     * No default is given, so startup fails if this property is missing.
     */
    @Value("${spring.configuration.max_upload_filesize}")
    private String maxFileSize;

    protected AbstractDefaultUserSessionLayout() {
        super();
    }

    @ModelAttribute("intercomAppId")
    public String getIntercomAppId() {
        return intercomProperties.getAppId();
    }

    @ModelAttribute("isDevMode")
    public boolean isDevMode() {
        // Reads a JVM system property, not a Spring property; if it is absent or anything other
        // than "true" (case-insensitive), the result is false.
        return Boolean.parseBoolean(System.getProperty("devMode", "false"));
    }

    @ModelAttribute("currentEntityLock")
    public String getCurrentEntityLockByUserSession() {
        return accountLockEntityService.getCurrentLockForTheUser(authService.getSessionUser());
    }

    @ModelAttribute("usageSession")
    public UsageSession getSession() {
        return usageTierService.getUsageSession();
    }

    @ModelAttribute("usageTiers")
    public List<UsageTier> getUsageTiers() {
        return usageTierDao.findAll();
    }

    @ModelAttribute("supportMail")
    public String getSupportMail(){
        // Returns null when no user is signed in.
        User user = authService.getSessionUser();
        if(user != null) {
                return user.getAccount().getSupportEmail();
        }
        return null;
    }

    @ModelAttribute("isSupportMail")
    public boolean isSupportMail(){
        User user = authService.getSessionUser();
        String email;
        if(user != null) {
            email = user.getAccount().getSupportEmail();
        }else{
            email = null;
        }
        // Anchored at both ends, so find() must match the whole address: a local part of letters,
        // digits, apostrophe, underscore, dot, plus or hyphen, then one or more dot-terminated
        // domain labels, then a final run of alphanumerics; matching ignores case.
        String regex = "^([a-z0-9\'_.+-])+@(([a-z0-9-])+\\.)+([a-z0-9]{2,4})+$";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        if(email != null) {
            Matcher matcher = pattern.matcher(email);
            return matcher.find();
        }
        // Returns false when no user is signed in or the account has no support email.
        return false;
    }

    @ModelAttribute("ignoreListUpper")
    public String ignoreListUpperString(){
        // Uses the JVM default locale rather than the request's; a missing key throws
        // MissingResourceException.
        i18n = ResourceBundle.getBundle(COM_CALVITRA_I_18_N_READABILITY, Locale.getDefault());
        return i18n.getString("ignorelist-upper");
    }

    @ModelAttribute("ignoreListLower")
    public String ignoreListUpperLower(){
        i18n = ResourceBundle.getBundle(COM_CALVITRA_I_18_N_READABILITY, Locale.getDefault());
        return i18n.getString("ignorelist-lower");
    }

    @ModelAttribute("ignoreListPastUpper")
    public String ignoreListPastUpperString(){
        i18n = ResourceBundle.getBundle(COM_CALVITRA_I_18_N_READABILITY, Locale.getDefault());
        return i18n.getString("ignorelist-past-upper");
    }

    @ModelAttribute("ignoreListPastLower")
    public String ignoreListPastLowerString(){
        i18n = ResourceBundle.getBundle(COM_CALVITRA_I_18_N_READABILITY, Locale.getDefault());
        return i18n.getString("ignorelist-past-lower");
    }

    @ModelAttribute("sessionId")
    public String getSessionId() {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if(requestAttributes instanceof ServletRequestAttributes) {
            HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
            // getSession() creates a session if the request has none, so inside a servlet request
            // this always yields an id.
            HttpSession existingSession = request.getSession();
            return existingSession.getId();
        }
        return null;
    }

    @ModelAttribute("isLoggedIn")
    public boolean isLoggedIn() {
        return authService.getSessionUser() != null;
    }

    @ModelAttribute("fromAddIn")
    public boolean fromAddIn() {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes instanceof ServletRequestAttributes) {
            HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
            // A request that AddInUtils recognises counts at once; otherwise the session's
            // "add-in-session" value decides.
            if (Boolean.TRUE.equals(AddInUtils.determineIfSessionFromAddIn(request))) {
                return true;
            }
            // The check compares references, so the stored value must be the Boolean.TRUE instance
            // itself; getSession() here also creates a session if none exists.
            return request.getSession().getAttribute("add-in-session") == Boolean.TRUE;
        }
        return false;
    }

    @ModelAttribute("showAddInBanner")
    public boolean showAddInBanner() {
        // Returns false when the property is not configured.
        return environment.getProperty("calvitra.active_add_in_banner", Boolean.class, false);
    }

    private boolean containsRequestAttribute(final String attributeName) {

        final RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();

        if (requestAttributes instanceof ServletRequestAttributes) {
            final ServletRequestAttributes attributes = (ServletRequestAttributes) requestAttributes;

            // Despite the method name, this checks request parameters from the query string or
            // form; a parameter that is present with an empty value still counts.
            return attributes.getRequest().getParameter(attributeName) != null;
        }
        return false;
    }

    @ModelAttribute("isSettingsWatchword")
    public boolean isSettingsWatchword() {
        return containsRequestAttribute("watchwords");
    }

    @ModelAttribute("isSettingsPrompt")
    public boolean isSettingsPrompt() {
        return containsRequestAttribute("prompts");
    }

    /**
     * Lazily filled cache shared by all subclasses; it stays null after a failed load, so each
     * later request tries the load again.
     */
    private static Map<String, Object> emphemeralData = null;

    private static void loadEmphemeralData() {
        try {
            emphemeralData = JacksonUtil.OBJECT_MAPPER.readValue(
                AbstractDefaultUserSessionLayout.class.getResourceAsStream("/static/add-in-resources/emphemeral.json"),
                HashMap.class
            );
        } catch (Exception exception) {
            // A missing resource yields a null stream that Jackson rejects, so that case also ends
            // here; failures are logged only at trace level.
            log.trace("Failed to load emphemeral data", exception);
        }
    }

    /**
     *Returns path to add-In CSS file with Id number, if unable to find any, returns an empty string.
     *
     * @return {@link String} - Path to CSS file for the Add-In
     */
    @ModelAttribute("addInCSSPath")
    public String addInCSSPath() {
        if (emphemeralData == null) {
            loadEmphemeralData();
        }
        if (emphemeralData != null) {
            // For example, an addInCSSHash of "abc123" gives
            // "/add-in-resources/static/css/main.abc123.css".
            return String.format(
                "/add-in-resources/static/css/main.%s.css",
                (String) emphemeralData.get("addInCSSHash")
            );
        }
        return "";
    }

    /**
     *Returns path to add-In JavaScript file with Id number, if unable to find any, returns an empty string.
     *
     * @return {@link String} - Path to JavaScript file for the Add-In
     */
    @ModelAttribute("addInJSPath")
    public String addInJSPath() {
        if (emphemeralData == null) {
            loadEmphemeralData();
        }
        if (emphemeralData != null) {
            // Built the same way as the CSS path, from the addInJSHash entry.
            return String.format(
                "/add-in-resources/static/js/main.%s.js",
                (String) emphemeralData.get("addInJSHash")
            );
        }
        return "";
    }

    /**
     *Returns the session's Safari iFrame fix value if its nonce is known, otherwise "default".
     *Returns null when there is no servlet request.
     *
     * @return {@link String}
     */
    @ModelAttribute("safariIframeFix")
    public String safariIframeFix() {
        String ret = null;
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes instanceof ServletRequestAttributes) {
            HttpServletRequest request = ((ServletRequestAttributes)requestAttributes).getRequest();
            String safariIframeFix = (String)request.getSession().getAttribute("SAFARI_IFRAME_FIX");
            if (safariIframeFix != null) {
                // The value is comma-separated, and its first field must be a key in the nonce
                // manager's map for the whole string to be returned; for example, "k1,x" comes
                // back only if "k1" is a key.
                String[] parts = safariIframeFix.split(",");
                if (customNonceManager.getNonceBySessionId().containsKey(parts[0])) {
                    ret = safariIframeFix;
                }
            }
            // Inside a servlet request the result is never null: an absent or unmatched value
            // becomes "default".
            if (ret == null) {
                ret = "default";
            }
        }
        return ret;
    }

    @ModelAttribute("maximumFileSize")
    public String maxFile() {
        return maxFileSize;
    }

    /**
     * Fetches the session with getSession(false) so none is created, clears the security context,
     * and invalidates any existing session before marking the model as a login flow.
     */
    protected void invalidateSessionForLoginFlow(final HttpServletRequest request, final Model model, final Logger logger) {
        HttpSession session = request.getSession(false);
        SecurityContextHolder.clearContext();
        if (session != null) {
            session.invalidate();
        }

        // log the current hour of day
        Calendar calendar = Calendar.getInstance();
        // The hour is only written to the given logger at debug level and does not affect the
        // model.
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        if (logger.isDebugEnabled()) {
            logger.debug(Integer.toString(hours));
        }

        model.addAttribute("greetingMessage", "Welcome Back.");
        model.addAttribute("isLoginFlow", true);
    }
}
