/*
 * Serves the system admin area under /systemAdmin. It renders the settings page and handles the
 * posts that change account settings, user-name anonymization, the custom scan-result email
 * template, the authentication scheme, the SMTP and inbound flags, stored email secrets and edit
 * locks. Most handlers load the session user's account through authService, change it through a
 * store, put a Message into flash attributes and redirect, so the message shows on the next page
 * load. A custom template is stored in two steps: uploadTemplate saves the HTML under a temporary
 * key and returns a rendered preview, and confirmTemplate copies it to the scan-email-result key.
 * Each scheme switch also clears all sessions.
 */
package com.calvitra.web;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.AuthenticationSetting;
import com.calvitra.domain.AuthenticationSettingStore;
import com.calvitra.domain.CustomTemplate;
import com.calvitra.domain.CustomTemplateStore;
import com.calvitra.domain.Document;
import com.calvitra.domain.EmailConfig;
import com.calvitra.domain.Message;
import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanType;
import com.calvitra.domain.ThresholdsStore;
import com.calvitra.domain.Title;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserRoleStore;
import com.calvitra.domain.UserStore;
import com.calvitra.domain.onprem.email.GraphAuth;
import com.calvitra.domain.onprem.email.ImapPopAuth;
import com.calvitra.domain.scanresult.SentenceStats;
import com.calvitra.exceptions.PasswordEncryptionException;
import com.calvitra.infrastructure.ProfileInfo;
import com.calvitra.locksystem.domain.AccountLockEntity;
import com.calvitra.locksystem.service.AccountLockEntityService;
import com.calvitra.reports.FileTypeUtils;
import com.calvitra.security.saml.ModernSAMLRegistrationRepository;
import com.calvitra.security.saml.ModernSAMLUtils;
import com.calvitra.service.AccountService;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.EmailService;
import com.calvitra.service.UserActivityService;
import com.calvitra.service.onprem.EmailConfigService;
import com.calvitra.session.SessionRegistryImpl;
import com.calvitra.utils.CryptUtil;
import com.calvitra.utils.EmailSenderFactory;
import com.calvitra.utils.FileUtils;
import com.calvitra.utils.JsonParserUtil;
import com.calvitra.utils.UrlUtils;
import com.calvitra.utils.XMLUtils;
import com.calvitra.view.TempPasswordsCsvView;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.context.IContext;
import org.thymeleaf.spring6.SpringTemplateEngine;

/**
 * The controller for the system admin pages.
 */

@Controller
@RequestMapping("/systemAdmin")
public class SystemAdminController extends AbstractDefaultUserSessionLayout {

	private static final Logger LOGGER = LoggerFactory.getLogger(SystemAdminController.class);

	/**
	 * Template key under which the account's confirmed custom scan-result email is looked up by
	 * get, getTemplatePreview and restoreDefaultEmail.
	 */
	public static final String SCAN_EMAIL_RESULT = "SCAN_EMAIL_RESULT";
	/**
	 * Name of the flash attribute that carries the Message through each redirect back to the admin
	 * page.
	 */
	public static final String MESSAGE = "message";
	/**
	 * Redirect target for every template handler, so the admin page reloads with the templates
	 * query flag.
	 */
	public static final String REDIRECT_SYSTEM_ADMIN_TEMPLATES = "redirect:/systemAdmin?templates";
	public static final String SYSTEM_SETTINGS_MESSAGE = "We have successfully updated your system settings.";
	public static final String ERROR_MESSAGE = "An error occurred, your settings were not updated.";
	public static final String TEST_CONNECTION_SUCCESS = "Success - The connection was successful.";
	public static final String REDIRECT_SYSTEM_ADMIN = "redirect:/systemAdmin";

	private final AuthenticationService authService;

	private final UserRoleStore userRoleStore;
	/**
	 * Holds two kinds of account: the session user's account, and the lowest-id account from
	 * findFirstByOrderByIdAsc. The lowest-id account is the one whose SMTP and inbound flags are
	 * read and changed.
	 */
	private final AccountStore accountDao;
	private final ProfileInfo profileInfo;
	private final EmailConfigService emailConfigService;
	private final CustomTemplateStore customTemplateDao;
	private final TemplateEngine templateEngine;
	private final EmailSenderFactory emailSenderFactory;
	private final UserActivityService activityService;

	private final UserStore userDao;
	private final ThresholdsStore threshDao;
	private final EmailService emailService;
	private final AuthenticationSettingStore authenticationSettingDao;

	private final AccountLockEntityService accountLockEntityService;
	/**
	 * Only an instance of SessionRegistryImpl is used, in expireUserSession; any other registry is
	 * kept but never asked to expire anything.
	 */
	private final SessionRegistry sessionRegistry;
	private final ModernSAMLUtils modernSAMLUtils;
	private final ModernSAMLRegistrationRepository registrationRepository;

	/**
	 * Server default session timeout, read as a plain number of seconds. get shows it in minutes
	 * when the account has no positive timeout of its own.
	 */
	@Value("${server.servlet.session.timeout}")
	private int timeout;
	/**
	 * Field-injected rather than passed to the constructor; used only for the licence expiry check
	 * in get.
	 */
	@Autowired
	private AccountService accountService;

	/**
	 * Stores each collaborator in a final field; accountService and timeout are set separately by
	 * injection.
	 */
	@Autowired
	public SystemAdminController(UserRoleStore userRoleStore, AuthenticationService authService, EmailService emailService,
                                 AccountStore accountDao, UserActivityService activityService,
                                 AuthenticationSettingStore authenticationSettingDao, ProfileInfo profileInfo,
                                 EmailConfigService emailConfigService, UserStore userDao, EmailSenderFactory emailSenderFactory,
                                 CustomTemplateStore customTemplateDao, ThresholdsStore threshDao, TemplateEngine templateEngine,
                                 AccountLockEntityService accountLockEntityService, SessionRegistry sessionRegistry, ModernSAMLUtils modernSAMLUtils, ModernSAMLRegistrationRepository registrationRepository) {
		this.userRoleStore = userRoleStore;
		this.authService = authService;
		this.emailService = emailService;
		this.accountDao = accountDao;
		this.activityService = activityService;
		this.authenticationSettingDao = authenticationSettingDao;
		this.profileInfo = profileInfo;
		this.emailConfigService = emailConfigService;
		this.userDao = userDao;
		this.emailSenderFactory = emailSenderFactory;
		this.customTemplateDao = customTemplateDao;
		this.threshDao = threshDao;
		this.templateEngine = templateEngine;
		this.accountLockEntityService = accountLockEntityService;
		this.sessionRegistry = sessionRegistry;
		this.modernSAMLUtils = modernSAMLUtils;
		this.registrationRepository = registrationRepository;
	}

	/**
	 * The get request handler for the system admin settings
	 *
	 * @param request
	 *            the current request
	 * @param title
	 *            Title object
	 * @param model
	 *            Model object
	 * @param message
	 *            Message object
	 *
	 * @return index view
	 */
	@GetMapping({"", "/"})
	public String get(HttpServletRequest request, @ModelAttribute("title") Title title, Model model,
					  Message message) throws Exception {
		// The first email configuration is loaded on every page view, so that its base URL can be
		// refreshed from the incoming request.
		final EmailConfig emailConfig = emailConfigService.findFirstEmailConfig();
		try{
			// The base URL is taken from the current request, so it follows whatever host and
			// scheme the admin used to reach the page.
			emailConfig.setBaseUrl(UrlUtils.extractBaseUrl(request));
		} catch (URISyntaxException e) {
			// If the URL cannot be parsed, the error is logged and the previous base URL stays;
			// the configuration is still saved below.
			LOGGER.error("Problem configuring server base url", e);
		}
		// The configuration is saved on every GET, which persists the refreshed base URL before
		// the page is rendered.
		emailConfigService.save(emailConfig);
		title.setNormalText("System Admin");
		title.setBoldText("");
		title.setIcon("settings_icon_header.svg");

		Account account = authService.getSessionUser().getAccount();

		model.addAttribute("anonUserNames", account.isAnonUserNames());

		User user = authService.getSessionUser();
		List<UserRole> userRoleList = userRoleStore.findByUserId(user.getId());
		List<UserRole.Role> roleList = new ArrayList<>();

		String accountName = account.getAccountName();

		for(UserRole userRole: userRoleList) {
			roleList.add(userRole.getRole());
		}
		// Email settings are shown only on the on-premise profile. Empty Graph and IMAP/POP auth
		// objects are filled in first, so the page and the password checks below never read
		// through a null auth object.
		if (profileInfo.isOnPremiseProfile()) {
			if (emailConfig.getInboundAuthGraph() == null) {
				emailConfig.setInboundAuthGraph(new GraphAuth());
			}
			if (emailConfig.getInboundAuthNonGraph() == null) {
				emailConfig.setInboundAuthNonGraph(new ImapPopAuth());
			}
			model.addAttribute("emailConfig", emailConfig);
			model.addAttribute("smtpConfigured", account.isSmtpConfigured());
			model.addAttribute("inboundConfigured", account.isInboundConfigured());
			model.addAttribute("isAuthenticated", !"".equals(emailConfig.getSmtpUsername()));
			// These flags only tell the page whether each secret holds a non-empty value, so it
			// can show a set or unset state for each one.
			model.addAttribute("smtpPasswordSet", StringUtils.isNotEmpty(emailConfig.getSmtpPassword()));
			model.addAttribute("inboundPasswordSet", StringUtils.isNotEmpty(emailConfig.getInboundAuthNonGraph().getPassword()));
			model.addAttribute("graphClientSecretSet", StringUtils.isNotEmpty(emailConfig.getInboundAuthGraph().getClientSecret()));
			model.addAttribute("graphPfxPasswordSet", StringUtils.isNotEmpty(emailConfig.getInboundAuthGraph().getPfxPassword()));
		}

		User u = authService.getSessionUser();

		// An expired licence does not block the page; it only shows a danger banner that lasts
		// 5000 ms.
		if (accountService.isAccountExpired(u.getAccount().getId())) {
			message.setType(Message.Type.DANGER)
					.setNormal("The license for this account has expired. Please get in touch with sales@vendor.example to renew and keep using CalviTra")
					.setDurationMillis(5000);
		}

		// Account settings are copied into separate model attributes, so the form fields can be
		// bound to them by name.
		boolean enableSelfRegister = account.getAccountSettings().isEnableSelfRegister();
		boolean autoProvisioning = account.getAccountSettings().isAutoProvisioning();
		boolean enableDelete = account.getAccountSettings().isEnableDelete();
		int scanRetentionDays = account.getAccountSettings().getScanRetentionDays();
		int scanByEmailRetentionDays = account.getAccountSettings().getScanByEmailRetentionDays();
		boolean teamAccount = account.isTeamAccount();

		model.addAttribute("systemAdmin", true);
		model.addAttribute("teamAccount", teamAccount);
		model.addAttribute("enableSelfRegister", enableSelfRegister);
		model.addAttribute("autoProvisioning", autoProvisioning);
		model.addAttribute("enableDelete", enableDelete);
		model.addAttribute("scanRetentionDays", scanRetentionDays);
		model.addAttribute("scanByEmailRetentionDays", scanByEmailRetentionDays);
		model.addAttribute("userCount", userDao.countUserRoleByAccountId(account.getId(), UserRole.Role.USER));
		model.addAttribute("account", account);

		// storedTemplate is added only when a confirmed custom template exists; when it is absent
		// the page sees no attribute at all rather than false.
		if (customTemplateDao.findByAccountIdAndTemplateKey(authService.getSessionUser().getAccount().getId(), SCAN_EMAIL_RESULT) != null) {
			model.addAttribute("storedTemplate", true);
		}

		model.addAttribute("accountName", accountName);
		if (account.isTeamAccount()) {
			model.addAttribute("teamAccount", true);
		}
		if (account.getScanByEmail()) {
			model.addAttribute("scanByEmail", true);
		}
		// getAuthtype is called below with no null check, so every account reaching this page must
		// already have an authentication setting.
		AuthenticationSetting authSetting = authenticationSettingDao.findOneByAccountid(account.getId());

		// Timeout is shown in minutes, using the account's own value when it is positive and the
		// server default otherwise. For example 1800 seconds becomes 30; integer division drops
		// remainders, so 90 seconds becomes 1.
		model.addAttribute("timeout", account.getAccountSettings().getTimeout() > 0 ? account.getAccountSettings().getTimeout() / 60 : this.timeout / 60);
		model.addAttribute("authScheme", authSetting.getAuthtype());

		// The IdP details are read only when the scheme is exactly "SAML" (case-sensitive) and the
		// profile is on-premise.
		if(authSetting.getAuthtype().equals("SAML") && profileInfo.isOnPremiseProfile()) {

			// Fills the IdP id, URL and certificate from the stored SAML metadata, so the form can
			// show the current values.
			authSetting = modernSAMLUtils.populateFromXml(authSetting);
			model.addAttribute("idpID",authSetting.getIdpID());
			model.addAttribute("idpURL",authSetting.getIdpURL());
			model.addAttribute("ssoCert", authSetting.getCertificate());
		}

		// For each of the three lock entities, the page gets the email of the user holding the
		// lock, or null when it is free.
		model.addAttribute("userWithIgnoreListLock", getUserWithLock(account.getId(), "IGNORING_LIST"));

		model.addAttribute("userWatchWordsLock", getUserWithLock(account.getId(), "WATCHWORDS"));

		model.addAttribute("userPromptsLock", getUserWithLock(account.getId(), "PROMPTS"));

		model.addAttribute("isOnPremiseProfile", profileInfo.isOnPremiseProfile());

		model.addAttribute("headerTagline", "System Admin");

		return "systemadmin/index";
	}

	/**
	 * Maps the current lock for the account and entity to its owner; returns null when there is no
	 * lock.
	 */
	private String getUserWithLock(Long accountId, String entity) {
		Optional<AccountLockEntity> result = accountLockEntityService.getCurrentLockForAccount(accountId, entity);
		return result.map(AccountLockEntity::getLockOwner).orElse(null);
	}

	/**
	 * Update the Scan retention time
	 *
	 * @param title
	 *            Title object
	 * @param message
	 *            Message object
	 * @param ra
	 *            redirect attributes
	 * @return string redirects back to this page (account settings.)
	 */
	@PostMapping("/scanRetention")
	public String updateScanRetention(@ModelAttribute("title") Title title,
			@ModelAttribute(MESSAGE) @RequestParam(value = "scanRetentionDays", required = false) Integer scanRetentionDays,
			@RequestParam(value = "scanByEmailRetentionDays", required = false) Integer scanByEmailRetentionDays,
			@RequestParam(value = "enableSelfRegister", required = false) boolean enableSelfRegister,
			@RequestParam(value = "autoProvisioning", required = false) boolean autoProvisioning,
			@RequestParam(value = "enableDelete", required = false) boolean enableDelete,
			@RequestParam(value = "timeout", required = false) String timeout,
			Message message, RedirectAttributes ra) {
		// Preset to the invalid-number text, because only the NumberFormatException branch reports
		// it unchanged.
		String response = "Error! Your settings were not saved. Please enter a valid integer number.";

		try {
			Account account = authService.getSessionUser().getAccount();

			account.getAccountSettings().setEnableSelfRegister(enableSelfRegister);
			account.getAccountSettings().setAutoProvisioning(autoProvisioning);
			account.getAccountSettings().setEnableDelete(enableDelete);
			// When deletion is enabled, retention is clamped to at least one day, so 0 or -5
			// become 1 and 30 stays 30. When deletion is disabled, both retentions are stored as 1
			// whatever was sent.
			account.getAccountSettings().setScanRetentionDays(enableDelete ? Math.max(1, scanRetentionDays) : 1);
			account.getAccountSettings()
					.setScanByEmailRetentionDays(enableDelete ? Math.max(1, scanByEmailRetentionDays) : 1);

			// The form sends minutes and the account stores seconds, so "15" is stored as 900. An
			// empty string stores null, which makes get fall back to the server default.
			// Non-numeric text throws before save is reached.
			account.getAccountSettings().setTimeout(!timeout.equals("") ? Integer.parseInt(timeout) * 60 : null);

			accountDao.save(account);

			response = SYSTEM_SETTINGS_MESSAGE;
			message.setDurationMillis(5000).setType(Message.Type.SUCCESS).setNormal(response);
		} catch (NumberFormatException e) {
			message.setDurationMillis(5000).setType(Message.Type.WARNING).setNormal(response);
		} catch (Exception e) {
			LOGGER.error("Error saving scan retention settings", e);
			response = ERROR_MESSAGE;
			message.setDurationMillis(5000).setType(Message.Type.WARNING).setNormal(response);
		}

		// The message travels as a flash attribute, so it survives exactly one redirect back to
		// the admin page.
		ra.addFlashAttribute(MESSAGE, message);
		return REDIRECT_SYSTEM_ADMIN;
	}

	/**
	 * Set anonymization in the account
	 *
	 * @param anonymize
	 *            parameter from settings
	 * @return string redirects back to this page (account settings.)
	 */
	@PostMapping("/setAnonUserNames")
	public String setAnonUserNames(@RequestParam(value = "anonymize", required = false) boolean anonymize, Message message, RedirectAttributes ra) {

		// Anonymization is one-way: a request to turn it off changes nothing and only returns a
		// warning.
		if (!anonymize) {
			String response = "Cannot undo anonymization, please contact support.";
			message.setDurationMillis(5000).setType(Message.Type.WARNING).setNormal(response);
			ra.addFlashAttribute(MESSAGE, message);
			return "redirect:/systemAdmin/?anonymize";
		}
		Account acc = authService.getSessionUser().getAccount();
		// The flag is saved before existing activity is anonymized, so it is already on while
		// anonymizeUsers runs.
		acc.setAnonUserNames(anonymize);
		accountDao.save(acc);

		message.setDurationMillis(5000).setType(Message.Type.SUCCESS).setNormal("Now Anonymizing User Names in Insights");
		ra.addFlashAttribute(MESSAGE, message);
		//execute anonymize now
		activityService.anonymizeUsers(authService.getSessionUser());
		LOGGER.info("Insights anonymization activated by: {} for account: {}", authService.getSessionUser().getUserEmail(), acc.getAccountName());
		return "redirect:/systemAdmin/?anonymize";
	}

	/**
	 * Builds a demo Scan for previews and test emails. It reads a results JSON and a sample .docx
	 * from the classpath into owner-only temp files, attaches the document bytes and dummy stats,
	 * and sets the session user as owner. The temp files are removed once their content has been
	 * read.
	 */
	private Scan sampleScan() throws Exception {
		ClassLoader classLoader = getClass().getClassLoader();
		File testFile = File.createTempFile("temp", ".json");
		FileUtils.setFilePermissionsToOwnerOnly(testFile);
		File testDoc = File.createTempFile("temp", ".docx");
		FileUtils.setFilePermissionsToOwnerOnly(testDoc);
		// Each classpath resource must exist; getResourceAsStream returns null for a missing
		// resource, and the copy would then fail.
		InputStream in = classLoader.getResourceAsStream("data/sampleScanDocResults.json");
		org.apache.commons.io.FileUtils.copyInputStreamToFile(in, testFile);
		in.close();
		InputStream docStream = classLoader.getResourceAsStream("data/CalviTra Sample Scan Document.docx");
		org.apache.commons.io.FileUtils.copyInputStreamToFile(docStream, testDoc);
		docStream.close();

		Document newDoc = Document.builder()
				.docName("VT_DocumentTest.docx")
				.docType(Document.DocType.DOCX)
				.docContent(org.apache.commons.io.FileUtils.readFileToByteArray(testDoc))
				.build();
		// The scan's fields come from the JSON file; language, type, document, stats and user are
		// then overwritten with fixed values.
		Scan scan = JsonParserUtil.readFromFile(testFile, Scan.class);
		scan.setScanStats(new SentenceStats().dummyStats());
		scan.setLanguage("EN");
		scan.setScanType(ScanType.DOC);
		scan.setDocument(newDoc);
		scan.setUser(authService.getSessionUser());
		org.apache.commons.io.FileUtils.deleteQuietly(testFile);
		org.apache.commons.io.FileUtils.deleteQuietly(testDoc);
		return scan;
	}

	/**
	 * Returns the rendered preview as the response body, not a view name. The uploaded HTML is
	 * stored under the temporary key first, and on a read failure the body is null and a danger
	 * message is flashed.
	 */
	@PostMapping("/uploadTemplate")
	@ResponseBody
	public String uploadTemplate(@RequestParam("file") MultipartFile file, Message message, RedirectAttributes ra) throws Exception {
		String templateType = CustomTemplate.TemplateKeys.TEMP_SCAN_EMAIL_RESULT.toString();
		Account account = authService.getSessionUser().getAccount();
		CustomTemplate emailTemplate = new CustomTemplate();

		// An existing temporary template for the account is updated in place, so each account
		// keeps one temporary upload that each new upload replaces.
		if (customTemplateDao.findByAccountIdAndTemplateKey(account.getId(), templateType) != null) {
			emailTemplate = customTemplateDao.findByAccountIdAndTemplateKey(account.getId(), templateType);
		} else {
			emailTemplate.setAccountId(account.getId());
			emailTemplate.setTemplateKey(templateType);
		}

		try {
			// The multipart upload is written to a temp .html file, and the inner finally removes
			// that file whether reading succeeds or fails.
			File htmlFile = FileTypeUtils.convertToFile(file, ".html");
			try {
				emailTemplate.setTemplate(templateContent(htmlFile, message, ra));
			} finally {
				org.apache.commons.io.FileUtils.deleteQuietly(htmlFile);
			}
			customTemplateDao.save(emailTemplate);
		} catch (Exception ex) {
			String response = "We encountered an issue with the chosen file. Please make sure the file uploaded is valid HTML.";
			message.setDurationMillis(5000).setType(Message.Type.DANGER).setNormal(response);
			ra.addFlashAttribute(MESSAGE, message);

			return null;
		}

		// Rendering happens after save, so the template is stored even if rendering then throws;
		// that exception propagates from this method.
		return templatePopulated(emailTemplate.getTemplate());

	}

	/**
	 * Reads the content of an uploaded template file
	 *
	 * @param htmlFile
	 *            the template file
	 * @param message
	 *            Message object
	 * @param ra
	 *            redirect attributes
	 * @return the file content
	 */
	private String templateContent(File htmlFile, Message message, RedirectAttributes ra) {
		// Reads the file line by line. readLine strips line breaks and none are appended, so
		// "<p>\nHi</p>" is stored as "<p>Hi</p>".
		StringBuilder contentBuilder = new StringBuilder();

		try (BufferedReader br = new BufferedReader(new FileReader(htmlFile))) {
			String str;
			while ((str = br.readLine()) != null) {
				contentBuilder.append(str);
			}
		} catch (Exception ex) {
			LOGGER.error("Error saving template file", ex);
			String response = "Failed to upload new template file.";
			message.setDurationMillis(5000).setType(Message.Type.DANGER).setNormal(response);
			ra.addFlashAttribute(MESSAGE, message);
			// Rethrowing makes uploadTemplate's catch run, and that catch overwrites this danger
			// text on the same Message with its own invalid-HTML text.
			throw new IllegalStateException("Failed to read template file", ex);
		}

		return contentBuilder.toString();
	}

	/**
	 * Renders template text, not a template name, with the string template engine. It uses a fresh
	 * sample scan and the session user's thresholds, so the admin sees the template filled with
	 * demo data.
	 */
	private String templatePopulated(String content) throws Exception {
		Scan scan = sampleScan();
		SpringTemplateEngine stringTemplateEngine = emailService.stringTemplateEngine();
		IContext stringContext = emailService.stringContext(scan,
				threshDao.findByUserId(authService.getSessionUser().getId()), true, true, "");
		return stringTemplateEngine.process(content, stringContext);
	}

	/**
	 * Second step of the upload flow. It needs a temporary upload and copies that upload's content
	 * into the account's scan-email-result template, creating the template or updating it.
	 */
	@PostMapping("/confirmTemplate")
	public String confirmTemplate(Message message, RedirectAttributes ra) {
		String templateType = CustomTemplate.TemplateKeys.SCAN_EMAIL_RESULT.toString();
		Account account = authService.getSessionUser().getAccount();
		CustomTemplate temp = customTemplateDao.findByAccountIdAndTemplateKey(account.getId(), CustomTemplate.TemplateKeys.TEMP_SCAN_EMAIL_RESULT.toString());
		// With no prior upload, nothing is changed and the admin is sent back with a danger
		// message.
		if (temp == null) {
			message.setDurationMillis(5000).setType(Message.Type.DANGER).setNormal("No uploaded template was found. Please upload a template first.");
			ra.addFlashAttribute(MESSAGE, message);
			return REDIRECT_SYSTEM_ADMIN_TEMPLATES;
		}
		CustomTemplate emailTemplate = new CustomTemplate();
		if (customTemplateDao.findByAccountIdAndTemplateKey(account.getId(), templateType) != null) {
			emailTemplate = customTemplateDao.findByAccountIdAndTemplateKey(account.getId(), templateType);
		} else {
			emailTemplate.setAccountId(account.getId());
			emailTemplate.setTemplateKey(templateType);
		}
		// Only the content is copied; the temporary record is left in place, so confirming again
		// reapplies the same upload.
		emailTemplate.setTemplate(temp.getTemplate());
		customTemplateDao.save(emailTemplate);

		String response = "Successfully uploaded new Email Server Template.";
		message.setDurationMillis(5000).setType(Message.Type.SUCCESS).setNormal(response);
		ra.addFlashAttribute(MESSAGE, message);
		return REDIRECT_SYSTEM_ADMIN_TEMPLATES;
	}

	/**
	 * Returns preview HTML built from a sample scan. It uses the account's confirmed custom
	 * template when one exists, and otherwise the built-in mail layout filled with the same
	 * variables a real result email gets.
	 */
	@GetMapping("/getTemplatePreview")
	@ResponseBody
	public String getTemplatePreview() throws Exception {
		// The custom branch renders stored text through the string engine. The else branch renders
		// a named template through the regular engine, so the two previews come from different
		// template sources.
		if (customTemplateDao.findByAccountIdAndTemplateKey(authService.getSessionUser().getAccount().getId(), SCAN_EMAIL_RESULT) != null) {
			Scan scan = sampleScan();
			SpringTemplateEngine stringTemplateEngine = emailService.stringTemplateEngine();

			String customTemplate = customTemplateDao
					.findByAccountIdAndTemplateKey(authService.getSessionUser().getAccount().getId(), SCAN_EMAIL_RESULT).getTemplate();

			IContext stringContext = emailService.stringContext(scan,
					threshDao.findByUserId(authService.getSessionUser().getId()), true, true, "");
			return stringTemplateEngine.process(customTemplate, stringContext);
		} else {
			Scan scan = sampleScan();
			Document.DocType docType = scan.getDocument().getDocType();
			Context ctx = new Context(Locale.ENGLISH);
			ctx.setVariable("analysis", scan);
			// The link points at the sample scan's id under /scans on the server base URL held by
			// emailSenderFactory.
			ctx.setVariable("url", UrlUtils.generateURL(emailSenderFactory.getSeverBaseUrl(), "/scans/" + scan.getId()));
			ctx.setVariable("isValidDocument", true);
			ctx.setVariable("isValidSpreadsheet", true);
			// isDocx is true for DOCX and DOCM. The sample document is always DOCX, so this
			// preview always renders the DOCX variant.
			ctx.setVariable("isDocx", (docType.equals(Document.DocType.DOCX) || docType.equals(Document.DocType.DOCM)));
			ctx.setVariable("attachmentMessage", "");

			return templateEngine.process("layout/mail/scanResultsEmailContent", ctx);
		}
	}

	/**
	 * Send an email with a test scan result from the uploaded template
	 *
	 *
	 * @param message
	 *            Message object
	 * @param ra
	 *            redirect attributes
	 * @return string redirects to the same page
	 */
	@PostMapping("/testEmailTemplate")
	public String testEmailTemplate(Message message, RedirectAttributes ra) {
		// The test email goes only to the session user's own address, using a freshly built sample
		// scan and that user's thresholds.
		String email = authService.getSessionUser().getUserEmail();

		try {
			Scan scan = sampleScan();
			emailService.sendAnnotatedSampleDocumentEmail(email, scan,
					threshDao.findByUserId(authService.getSessionUser().getId()), "Testing email template");
			String response = "Successfully sent test mail.";
			message.setDurationMillis(5000).setType(Message.Type.SUCCESS).setNormal(response);
			ra.addFlashAttribute(MESSAGE, message);
		} catch (Exception ex) {
			LOGGER.error("Error sending test email", ex);
			String response = "Failed to send test mail.";
			message.setDurationMillis(5000).setType(Message.Type.DANGER).setNormal(response);
			ra.addFlashAttribute(MESSAGE, message);
		}

		return REDIRECT_SYSTEM_ADMIN_TEMPLATES;
	}

	/**
	 * Restore email format to default
	 *
	 * @param message
	 *            Message object
	 * @param ra
	 *            redirect attributes
	 * @return string redirects to the same page
	 */
	@PostMapping("/restoreDefaultEmail")
	public String restoreDefaultEmail(Message message, RedirectAttributes ra) {
		// Deleting the confirmed template makes get and getTemplatePreview fall back to the
		// built-in email. Any exception from the lookup or the delete is logged and reported as a
		// failure.
		try {
			customTemplateDao.delete(
					customTemplateDao.findByAccountIdAndTemplateKey(authService.getSessionUser().getAccount().getId(), SCAN_EMAIL_RESULT));

			String response = "Successfully restored default email format.";
			message.setDurationMillis(5000).setType(Message.Type.SUCCESS).setNormal(response);
			ra.addFlashAttribute(MESSAGE, message);
		} catch (Exception ex) {
			LOGGER.error("Error removing custom email template", ex);
			String response = "Failed to remove custom email template. Please try again.";
			message.setDurationMillis(5000).setType(Message.Type.DANGER).setNormal(response);
			ra.addFlashAttribute(MESSAGE, message);
		}
		return REDIRECT_SYSTEM_ADMIN_TEMPLATES;
	}

	/**
	 * Update the saml config in DB and switch the account to SSO
	 *
	 * @param entityID
	 *            entity id of the IDP
	 * @param ssoURL
	 *            Single Sign On URL of the IDP
	 * @param certificate
	 *            certificate for IDP
	 * @param message
	 *            Message object
	 * @param ra
	 *            redirect attributes
	 * @return string redirects to the root page, or back to the authentication settings on an invalid certificate
	 */
	@PostMapping("/enableSAML")
	public String enableSAMLAuth(@RequestParam("entityID") String entityID, @RequestParam("ssoURL") String ssoURL,
			@RequestParam("certificate") String certificate, Message message, RedirectAttributes ra)
			throws Exception {
		// The certificate must pass before anything changes. It is base64-decoded, parsed as X.509
		// and checked against the current time.
		try {
			byte[] certBytes = Base64.getDecoder().decode(certificate);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(certBytes);
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(inputStream);
			x509Cert.checkValidity();
		}catch (CertificateExpiredException | CertificateNotYetValidException e) {
			message.setDurationMillis(5000).setType(Message.Type.DANGER)
					.setStrong("Expired Certificate.").setNormal("Please change it and try again.");
			ra.addFlashAttribute(MESSAGE, message);
			return "redirect:/systemAdmin?authentication";
		}
		catch (Exception e) {
			message.setDurationMillis(5000).setType(Message.Type.DANGER)
					.setStrong("Invalid Certificate.").setNormal("The certificate is invalid, please change it and try again");
			ra.addFlashAttribute(MESSAGE, message);
			return "redirect:/systemAdmin?authentication";
		}

		Long accountId = authService.getSessionUser().getAccount().getId();
		AuthenticationSetting authenticationSetting = authenticationSettingDao.findOneByAccountid(accountId);

		// remove account passwords except the system admin's
		this.userDao.nullPasswordsExceptSystemAdmin(accountId);

		authenticationSetting.setAuthtype(AuthenticationSetting.Scheme.SAML.name());

		// store the generated IdP metadata in the authentication setting
		byte[] metadataBytes = XMLUtils.generateXml(entityID, ssoURL, certificate);
		authenticationSetting.setSamlconfig(metadataBytes);

		authenticationSettingDao.save(authenticationSetting);

		File metadataFile = File.createTempFile("metadata", "xml");
		try {
			FileUtils.setFilePermissionsToOwnerOnly(metadataFile);
			org.apache.commons.io.FileUtils.writeByteArrayToFile(metadataFile, metadataBytes);
		} finally {
			org.apache.commons.io.FileUtils.deleteQuietly(metadataFile);
		}
		// The guard avoids building the metadata string unless debug logging is on.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(" Meta data :{}", new String(metadataBytes));
		}

		// These values are set after the save above; the same object is used below to build the
		// relying-party registration.
		authenticationSetting.setAuthtype("saml");
		authenticationSetting.setScheme(AuthenticationSetting.Scheme.SAML);

		message.setDurationMillis(5000).setType(Message.Type.SUCCESS)
				.setNormal("Authentication scheme successfully changed to SSO");
		ra.addFlashAttribute(MESSAGE, message);

		// force sign out
		this.authService.clearAllSessions();

		// Registers the relying party built from this setting in the repository, so SAML login can
		// use it.
		registrationRepository.registerRelyingParty(modernSAMLUtils.createRelyingPartyRegistration(authenticationSetting));

		return "redirect:/";

	}

	@GetMapping("/generateTempPassword")
	@ResponseBody
	public String generateTempPassword() {
		// Returns a new random password as the response body; nothing is stored by this call.
		return CryptUtil.generateRandomPassword();
	}

	/**
	 * Set Username Password authorization in the tenancy
	 *
	 * @param password
	 *            temp password for the users when SMTP is not configured
	 * @return string redirects to the root page
	 */
	@PostMapping("/enableBasic")
	public String enableUserPasswordAuth(@RequestParam(value = "password", required = false) String password, Message message, RedirectAttributes ra) {
		Long accountId = authService.getSessionUser().getAccount().getId();
		// Whether SMTP is configured is read from the lowest-id account, not from the session
		// user's account.
		boolean isSmtp = accountDao.findFirstByOrderByIdAsc().isSmtpConfigured();

		String response = "Authentication scheme successfully changed to Username Password";
		Message.Type type = Message.Type.SUCCESS;

		AuthenticationSetting authenticationSetting = authenticationSettingDao.findOneByAccountid(accountId);
		// Switching back to username/password drops the stored SAML metadata along with the scheme
		// change.
		authenticationSetting.setAuthtype(AuthenticationSetting.Scheme.USERNAME_PASSWORD.name());
		authenticationSetting.setSamlconfig(null);
		authenticationSettingDao.save(authenticationSetting);

		// With SMTP, every user except the system admin gets a separate random password. Its hash
		// is stored as the temporary password, the regular password is cleared and the plain
		// password is emailed.
		if (isSmtp) {
			List<String> userList = userDao.getAllButSystemAdmin(accountId);

			for (String userEmail : userList) {
				String randomPassword = CryptUtil.generateRandomPassword();
				String hash = CryptUtil.hashPassword(randomPassword);
				User userToUpdate = userDao.findByAccountIdUserEmail(accountId, userEmail);
				userToUpdate.setTempPassword(hash);
				userToUpdate.setUserPass(null);

				userDao.save(userToUpdate);

				try {
					this.authService.sendResetPasswordEmail(userEmail, randomPassword);
				} catch (URISyntaxException e) {
					response = "Could not generate email as the URL link to reset password could not be generated.";
					type = Message.Type.DANGER;
				}
			}

		} else {
			// Without SMTP, the password the admin supplied is hashed and set as one shared
			// temporary password for the account's users through a single store call.
			String randomPassword = password;
			String hash = CryptUtil.hashPassword(randomPassword);

			userDao.setTempPassword(accountId, hash);
		}

		message.setDurationMillis(5000).setType(type).setNormal(response);
		ra.addFlashAttribute(MESSAGE, message);

		// force sign out
		this.authService.clearAllSessions();

		return "redirect:/";
	}

	@GetMapping("/exportTempPasswords")
	public ModelAndView getUserTempPasswords(Model model) {
		Account account = authService.getSessionUser().getAccount();
		// Exports every user of the session account whose temporary password is set, rendered by
		// TempPasswordsCsvView from the model map.
		List<User> users = this.userDao.findUsersByTempPasswordNotNull(account.getId());
		model.addAttribute("users", users);
		return new ModelAndView(new TempPasswordsCsvView(), model.asMap());
	}

	/**
	 * Disable SMTP in the system
	 *
	 * @return the message to show the user
	 */
	@GetMapping("/disableSMTP")
	@ResponseBody
	public Message disableSMTP() {
		// Clears the SMTP flag on the lowest-id account and returns the confirmation Message as
		// the response body instead of redirecting.
		Account account = accountDao.findFirstByOrderByIdAsc();
		account.setSmtpConfigured(false);
		accountDao.save(account);
		return Message.builder().normal("We have updated your settings.").type(Message.Type.SUCCESS).build();
	}

	/**
	 * Clear a specific stored email secret.
	 *
	 * @param secret the name of the stored secret to remove
	 * @return the message to show the user
	 */
	@PostMapping("/clearEmailSecret")
	@ResponseBody
	public Message clearEmailSecret(@RequestParam("secret") final String secret) {
		final EmailConfigService.StoredSecret storedSecret;
		try {
			// The name must exactly match a StoredSecret constant, since valueOf is
			// case-sensitive; any other name changes nothing and gives a warning.
			storedSecret = EmailConfigService.StoredSecret.valueOf(secret);
		} catch (IllegalArgumentException e) {
			return Message.builder()
					.normal("Unknown setting, nothing was removed.")
					.type(Message.Type.WARNING)
					.build();
		}
		try {
			// clearSecret returns true when a secret was removed; false means none was stored,
			// which is reported as a warning rather than an error.
			if (emailConfigService.clearSecret(storedSecret)) {
				return Message.builder()
						.normal("The saved password has been removed.")
						.type(Message.Type.SUCCESS)
						.build();
			}
			return Message.builder()
					.normal("There is no saved password to remove.")
					.type(Message.Type.WARNING)
					.build();
		}
		catch (PasswordEncryptionException e) {
			LOGGER.error("Could not remove saved email secret {}", storedSecret, e);
			return Message.builder()
					.normal("An error occurred, the saved password was not removed.")
					.type(Message.Type.WARNING)
					.build();
		}
	}

	/**
	 * Disable inbound email in the system
	 *
	 * @return the message to show the user
	 */
	@GetMapping("/disableInbound")
	@ResponseBody
	public Message disableInbound() {
		// Clears the inbound flag on the lowest-id account, in the same way disableSMTP clears the
		// SMTP flag.
		Account account = accountDao.findFirstByOrderByIdAsc();
		account.setInboundConfigured(false);
		accountDao.save(account);
		return Message.builder().normal("We have updated your settings.").type(Message.Type.SUCCESS).build();
	}

	private void unlockAccountEntityByUserEmail(String userEmail, Message message, RedirectAttributes ra, String entity) {
		Account account = authService.getSessionUser().getAccount();
		// The User is built only to identify the lock owner by account and email; it is never
		// saved.
		User user = new User();
		user.setAccount(account);
		user.setUserEmail(userEmail);
		// Releases every lock that user holds, not only the named entity; entity is used only in
		// the success text.
		accountLockEntityService.releaseAllLocksForTheCurrentUser(user);

		message.setDurationMillis(5000).setType(Message.Type.SUCCESS).setNormal(entity + " successfully unlocked");
		ra.addFlashAttribute(MESSAGE, message);
	}

	@PostMapping("/unlockByUserEmail")
	public String unlockAccountEntity(@RequestParam(value = "userEmailWithLock", required = true) String userEmailWithLock,
									  @RequestParam(value = "entity", required = true) String entity,
									  @ModelAttribute("title") Title title,
									  Message message, RedirectAttributes ra) {

		// Locks are released first and that user's sessions are then expired, so the user has to
		// sign in again before taking a lock again.
		unlockAccountEntityByUserEmail(userEmailWithLock, message, ra, entity);
		expireUserSession(userEmailWithLock);
		return "redirect:/systemAdmin?lock-user";
	}

	private void expireUserSession(String userEmail) {
		// only the application's own registry supports expiring sessions by user
		if (this.sessionRegistry instanceof SessionRegistryImpl sessionRegistryImpl) {
			sessionRegistryImpl.expireSessionFromUser(userEmail);
		}
	}
}
