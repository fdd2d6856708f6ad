/*
 * Spring MVC controller under /add-in that serves a Word add-in. It renders the XML manifest from
 * a Thymeleaf template, with URLs built from the request host. It returns a JSON session
 * description that merges per-account settings with configuration defaults, and it logs the user
 * out. It also hands scan analysis, summaries, paged paragraph issues and threshold checks to the
 * services and stores. Most JSON endpoints follow one pattern: log entry with user and IP,
 * delegate, log a warning and rethrow on failure, and log elapsed time in a finally block. The
 * session user is looked up again through AuthenticationService on each call.
 */
package com.calvitra.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.config.CustomNonceManager;
import com.calvitra.domain.Account;
import com.calvitra.domain.AccountInfo;
import com.calvitra.domain.AuthToken;
import com.calvitra.domain.JacksonUtil;
import com.calvitra.domain.Paragraph;
import com.calvitra.domain.ParagraphStore;
import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.exceptions.ScanNotFoundException;
import com.calvitra.helper.AuthenticationSettingInfo;
import com.calvitra.infrastructure.ProfileInfo;
import com.calvitra.service.AccountService;
import com.calvitra.service.AddInService;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.DocRepoService;
import com.calvitra.service.LLMPromptService;
import com.calvitra.service.ScanService;
import com.calvitra.service.ThresholdService;
import com.calvitra.service.UserRoleService;
import com.calvitra.service.WordAddInService;
import com.calvitra.utils.AddInUtils;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.MediaType;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;

//enables exposition of manifest/xml
@Controller
@RequestMapping(value = "/add-in")
public class WordAddInController {

	/**
	 * Returns the version string from WordAddInService; an IOException is logged and rethrown as
	 * UncheckedIOException, so the method stays free of checked exceptions and Spring treats it as
	 * a runtime failure.
	 */
	@ResponseBody
	@GetMapping(value = "/api/info")
	public String getApiVersion() {
		try {
			return wordAddInService.getApiVersion();
		} catch (IOException e) {
			LOGGER.error("Error getting API version", e);
			throw new UncheckedIOException(e);
		}
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(WordAddInController.class);

	/**
	 * Session attribute key under which an AuthToken is stored; session() reads it to expose the
	 * token string to the add-in.
	 */
	public static final String TOKEN = "token";
    private static final String CONTEXT = "context";
	
	/**
	 * Prefix used in every entry, warning and timing log line so the messages can be traced to
	 * this controller.
	 */
	private static final String CONTROLLER_NAME = "WordAddInController";
	
	@Autowired
	private WordAddInService wordAddInService;

	@Autowired
	DocRepoService docRepoService;
	
	/**
	 * Default timeout reported by session(); a positive account-level timeout replaces it for that
	 * user.
	 */
	@Value("${server.servlet.session.timeout}")
	private int timeout;

	/**
	 * Configuration fallbacks used by session() when the matching account setting is null.
	 */
	@Value("${calvitra.llm.enabled}")
	private boolean aiEnabled;

	@Value("${calvitra.rag.enabled}")
	private boolean ragEnabled;

	@Value("${calvitra.rag.localFileShareEnabled}")
	private boolean localFileShareEnabledFromConfig;

	/**
	 * Engine that renders the "add-in/manifest" template in manifest().
	 */
	@Autowired
	public TemplateEngine xmlTemplateEngine;

	@Autowired
	AuthenticationService authenticationService;

	@Autowired
	UserRoleService userRoleService;

	@Autowired
	private ProfileInfo profileInfo;
	
	@Autowired
	private AccountInfo accountInfo;
 
 	@Autowired
 	private AuthenticationSettingInfo authenticationSettingInfo;

 	@Autowired
 	ScanService scanService;

 	@Autowired
 	AddInService addInService;

	@Autowired
	AccountService accountService;

	@Autowired
	ScanStore scanStore;

	@Autowired
	ParagraphStore paragraphStore;
	
	/**
	 * Holds nonces keyed by session id; session() reads them in the Safari branch and logout()
	 * unregisters them.
	 */
	@Autowired
	CustomNonceManager customNonceManager;

	@Autowired
	ThresholdService thresholdService;

 	@Autowired
 	LLMPromptService llmPromptService;

 	@Value("${calvitra.support_url}")
    private String supportUrl;

	/**
	 * Sent to the add-in unchanged as "maximumFileSize" in the session map.
	 */
	@Value("${spring.configuration.max_upload_filesize}")
	private int maximumFileSize;
	
	@Value("${passive-voice.passive_english_enabled}")
	private boolean englishPassiveEnabled;

	@Value("${passive-voice.passive_french_enabled}")
	private boolean frenchPassiveEnabled;

	/**
	 * Copied into the "visi" structure so the client knows how many prompts to show per category.
	 */
	@Value("${visi.promptsPerCategory}")
	private int promptsPerCategory;
 	
	@GetMapping(value = "/manifest", produces = "text/xml")
	public final @ResponseBody String manifest(HttpServletRequest request,
			@RequestParam(value = "title", required = false) String titleOverride) {

		Context ctx = new Context();
		
		// Every URL below substitutes the request's Host header into a fixed https template, so
		// the manifest points back at whichever host served it.
		String host = request.getHeader("host");
		ctx.setVariable("iconUrl", "https://HOST/add-in-resources/icons/icon-32.png".replace("HOST", host));
		ctx.setVariable("iconHighResolutionUrl", "https://HOST/add-in-resources/icons/icon-64.png".replace("HOST", host));
		ctx.setVariable("sourceLocation", "https://HOST/add-in-resources/index.html".replace("HOST", host));

		ctx.setVariable("icon16", "https://HOST/add-in-resources/icons/icon-16.png".replace("HOST", host));
		ctx.setVariable("icon32", "https://HOST/add-in-resources/icons/icon-32.png".replace("HOST", host));
		ctx.setVariable("icon80", "https://HOST/add-in-resources/icons/icon-80.png".replace("HOST", host));
		
		// The task pane URL is the same page as sourceLocation.
		String url = "https://HOST/add-in-resources/index.html".replace("HOST", host);

		ctx.setVariable("taskpaneUrl", url);
        ctx.setVariable("supportUrl", supportUrl);

		// Default version, replaced by the one in emphemeral.json when available
		ctx.setVariable("version", "1.0.0");

		// Title suffix is chosen in order: an explicit override, then the profile; for example
		// title=Beta gives "VT Writer - Beta", and without it an on-premise profile gives "VT
		// Writer - On Prem".
		String title = "VT Writer";
		if (titleOverride != null) {
			title += " - " + titleOverride;
		} else if (profileInfo.isOnPremiseProfile()) {
			title += " - On Prem";
		} else {
			title += " - Cloud";
		}
		
		ctx.setVariable("title", title);

		// Reads emphemeral.json from the classpath and uses its appVersion. Any failure, such as a
		// missing resource or bad JSON, is swallowed and leaves "1.0.0". A file that parses but
		// has no appVersion key sets the version to null.
		try {
			Map<String, Object> emphemeralData = JacksonUtil.OBJECT_MAPPER.readValue(
				getClass().getResourceAsStream("/static/add-in-resources/emphemeral.json"),
				HashMap.class);
			ctx.setVariable("version", emphemeralData.get("appVersion"));
		} catch (Exception e) {
			// ignore
		}

		// Renders the manifest template with the variables gathered above and returns the XML as
		// the response body.
		return xmlTemplateEngine.process("add-in/manifest", ctx);
	}

	/**
	 * Builds the JSON map the add-in reads at startup: sign-in state, CSRF details, feature flags
	 * and timeout. The account-dependent keys are only added when a user with an account is in
	 * session.
	 */
	@GetMapping(value = "/session", produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody Map<String, Object> session(HttpServletRequest request) throws Exception {
		long startTime = System.currentTimeMillis();
		LOGGER.info("User: {} - IP Address: {} - Accessing: {}.{} - Endpoint: {}", getUsername(), request.getRemoteAddr(), CONTROLLER_NAME, "session", request.getRequestURI());
		try {
		// SAML is reported only for an on-premise profile with SAML enabled; every other case
		// reports OAUTH.
		String authType = profileInfo.isOnPremiseProfile() && authenticationSettingInfo.isSAMLEnabled()?"SAML":"OAUTH";
		
		User user = authenticationService.getSessionUser();
		
		Map<String, Object> session = new HashMap<>();

		// Spring Security exposes the CSRF token as the "_csrf" request attribute; when it is
		// absent, the csrf keys are simply left out of the map.
		CsrfToken token = (CsrfToken) request.getAttribute("_csrf");

		session.put("isSignedIn", user != null);
		session.put("email", user != null? user.getUserEmail() : null);
		// Cloud always reports true; on-premise reads the on-prem account, and orElseThrow raises
		// NoSuchElementException when there is none.
		session.put("isSMTPConfigured", !profileInfo.isOnPremiseProfile() || accountInfo.getOnPremAccount().orElseThrow().isSmtpConfigured());
		session.put("isOnPrem", profileInfo.isOnPremiseProfile());
		session.put("authType", authType);
		session.put("maximumFileSize", maximumFileSize);
		session.put("englishPassiveEnabled", englishPassiveEnabled);
		session.put("frenchPassiveEnabled", frenchPassiveEnabled);
		if (token != null) {
			session.put("csrfValue", token.getToken());
			session.put("csrfHeaderName", token.getHeaderName());
		}
		
		session.put("hasUserRole", userRoleService.hasRoleInContext(UserRole.Role.USER));

		// True only when the user has no permanent password but does have a temporary one.
		session.put("usingTempPassword",
				user != null && user.getUserPass() == null && user.getTempPassword() != null);

		// accountExpiredDate appears only for an expired account, formatted as day, short month
		// name and four-digit year.
		if (user != null && user.getAccount() != null) {
				if (accountService.isAccountExpired(user.getAccount().getId())) {
					session.put("accountExpiredDate", new SimpleDateFormat("dd MMM yyyy").format(user.getAccount().getExpiresOn()));
				}
		}

		// getSession() creates a session if none exists; the token is null when no AuthToken was
		// stored under TOKEN.
		AuthToken authToken = (AuthToken)request.getSession().getAttribute(TOKEN);
		session.put("token", authToken == null? null : authToken.getToken());

		// Safari branch: it runs only with an X-VT-APP header, a Safari user agent and Safari
		// iframe support enabled. The header is parsed only to check that it is JSON, and a parse
		// failure is logged without leaving the branch. The session id and its registered nonce,
		// which is null if none exists, are then returned to the client.
		String xVTAppJSON = request.getHeader("X-VT-APP");
		if(xVTAppJSON != null  && AddInUtils.isSafariAgent(request) && customNonceManager.safariIframeSupported) {
			try {
				ObjectMapper objectMapper = new ObjectMapper();
				objectMapper.readValue(xVTAppJSON, HashMap.class);
				 
			} catch (Exception e) {
				LOGGER.error("X-VT-APP header was invalid - '{}'", xVTAppJSON);
			}

			session.put("jSessionId", request.getSession().getId());
			session.put("nonce", customNonceManager.getNonceBySessionId().get(request.getSession().getId()));
		}
		// Starts from the configured timeout; a positive account timeout replaces it. For example,
		// account timeout 0 keeps the configured value, while 600 yields 600.
		int actualTimeout = this.timeout;
		if (user != null && user.getAccount() != null) {
			Account account = user.getAccount();
			// Each nullable account flag falls back to its configuration field; streaming falls
			// back to true.
			Boolean aiEnabledFromSettings = account.getAccountSettings().getAiEnabled();
			session.put("aiEnabled", Objects.requireNonNullElseGet(aiEnabledFromSettings, () -> this.aiEnabled));

			Boolean ragEnabledFromSettings = account.getAccountSettings().getRagEnabled();
			session.put("ragEnabled", Objects.requireNonNullElseGet(ragEnabledFromSettings, () -> this.ragEnabled));
			Boolean streamingEnabledFromSettings = account.getAccountSettings().getStreamingEnabled();
			session.put("streamingEnabled", Objects.requireNonNullElseGet(streamingEnabledFromSettings, () -> true));

			// SharePoint counts as enabled only when the account has SharePoint settings and their
			// flag is set.
			boolean sharepointEnabledFromSettings = account.getSharepointSettings() != null && account.getSharepointSettings().getSharepointEnabled();
			session.put("sharepointEnabled", Objects.requireNonNullElseGet(sharepointEnabledFromSettings, () -> sharepointEnabledFromSettings));

		 	// Shared collections depend on the SHARE_COLLECTIONS role rather than an account
		 	// setting.
		 	boolean sharedCollectionsPermission = userRoleService.isUserThisRole(user.getId(), UserRole.Role.SHARE_COLLECTIONS);
		 	session.put("sharedCollectionsEnabled", sharedCollectionsPermission);


			// Local file sharing needs both the role and the setting, with the setting falling
			// back to configuration; for example, role granted, setting null and config false give
			// false.
			Boolean localFileSharing = Objects.requireNonNullElse(account.getAccountSettings().getLocalFileShareEnabled(), localFileShareEnabledFromConfig);
			session.put("shareLocalFilesEnabled", sharedCollectionsPermission && localFileSharing);

			int userSpecifiedTimeout = account.getAccountSettings().getTimeout();
			if (userSpecifiedTimeout > 0) actualTimeout = userSpecifiedTimeout;
			

			// Prompt editor data is fetched with the resolved timeout; "visi" is added only when
			// that data is non-null and non-empty.
			JSONObject promptsData = llmPromptService.getPromptEditorData(user.getAccount(), actualTimeout);
			if (promptsData != null && !promptsData.isEmpty()) {
				Map<String, Object> visiStructure = convertPromptsListToVisiStructure(promptsData);
				session.put("visi", visiStructure);
			}
			
		}
		// The timeout is always returned, and it is the configured value when no user or account
		// is present.
		session.put("timeout", actualTimeout); 
		return session;
		} catch (Exception ex) { 
			LOGGER.warn("Error in " + CONTROLLER_NAME + "." + "session" + ": {}" + " - {}", ex.getMessage(), Arrays.toString(ex.getStackTrace()));
			throw ex;
		} finally {
			long timeTaken = System.currentTimeMillis() - startTime;
			LOGGER.info("User: {} - IP Address: {} - {}.{} execution took {} ms", getUsername(), request.getRemoteAddr(), CONTROLLER_NAME, "session", timeTaken);
		}
	}

	/**
	 * Expects a "promptsList" array of category objects and keeps their order. The result looks
	 * like {categories:[{name, prompts:[...]}], promptsPerCategory:n}. getJSONArray throws
	 * JSONException when the key is missing.
	 */
	public Map<String, Object> convertPromptsListToVisiStructure(JSONObject promptsData) {
		JSONArray promptsList = promptsData.getJSONArray("promptsList");

		List<Map<String, Object>> categories = IntStream.range(0, promptsList.length())
			.mapToObj(promptsList::getJSONObject)
			.map(this::convertCategory)
			.toList();
		Map<String, Object> visi = new HashMap<>();
		visi.put("categories", categories);
		visi.put("promptsPerCategory", promptsPerCategory);

		return visi;
	}

	/**
	 * "category" and "prompts" are required keys; each prompt is mapped through convertPrompt in
	 * array order.
	 */
	private Map<String, Object> convertCategory(JSONObject categoryObject) {

		String categoryName = categoryObject.getString("category");
		JSONArray prompts = categoryObject.getJSONArray("prompts");
		List<Map<String, Object>> promptsArray =

			IntStream.range(0, prompts.length())
				.mapToObj(prompts::getJSONObject)
				.map(this::convertPrompt)
				.toList();

		Map<String, Object> categoryMap = new HashMap<>();
		categoryMap.put("name", categoryName);
		categoryMap.put("prompts", promptsArray);

		return categoryMap;
	}

	/**
	 * Maps "prompt" to title and "promptText" to prompt. "Selection Based" adds input=selection
	 * and "Document Based" adds input=document, neither with a context key. Any other or missing
	 * promptType carries the "context" array as a list, which is empty when absent.
	 */
	private Map<String, Object> convertPrompt(JSONObject promptObject) {
		Map<String, Object> promptMap = new HashMap<>();
		promptMap.put("title", promptObject.getString("prompt"));
		String promptText = promptObject.getString("promptText");
		promptMap.put("prompt", promptText);
		if ("Selection Based".equals(promptObject.optString("promptType"))) {
			promptMap.put("input", "selection");
		} else if ("Document Based".equals(promptObject.optString("promptType"))) {
			promptMap.put("input", "document");
		} else {
			List<?> context = promptObject.optJSONArray("context") != null
					? promptObject.getJSONArray("context").toList()
					: Collections.emptyList();
			
			promptMap.put("context", context);
		}
		return promptMap;
	}

	//Add in Logout
	@PostMapping(value = "/logout")
	public @ResponseBody void logout(HttpServletRequest request, HttpServletResponse response) {
		// The existing session is captured without creating one, so only a session that existed
		// before this call is unregistered and invalidated below.
		HttpSession session = request.getSession(false);
		request.getSession().removeAttribute("SAFARI_IFRAME_FIX");
		User user = authenticationService.getSessionUser();
		if(user != null) {
			// The auth service logout is keyed by the user's email and runs before the session is
			// torn down.
			authenticationService.attemptLogoutUserByEmail(user.getUserEmail());
		}
		if (session != null) {
			// The nonce mapping is removed before invalidate(), because the servlet API throws
			// IllegalStateException when getId() is called on an invalidated session.
			this.customNonceManager.unregisterSession(session.getId());
			session.invalidate();
		}
		// The client may also send its nonce directly; it is unregistered separately from the
		// session mapping.
		if (request.getHeader("X-VT-NONCE") != null) {
			this.customNonceManager.unregisterNonce(request.getHeader("X-VT-NONCE"));
		}
		// Clears authentication on the current thread's security context, so nothing later in this
		// request sees the user as authenticated.
		SecurityContext context = SecurityContextHolder.getContext();
		context.setAuthentication(null);
		SecurityContextHolder.clearContext();

		// A cookie with the same name and path and max age 0 tells the browser to delete the CSRF
		// and session cookies.
		Cookie cookie = new Cookie("XSRF-TOKEN", "");
		cookie.setSecure(true);
		cookie.setMaxAge(0);
		cookie.setPath("/");
		response.addCookie(cookie);

		 cookie = new Cookie("JSESSIONID", "");
		cookie.setSecure(true);
		cookie.setMaxAge(0);
		cookie.setHttpOnly(true);
		cookie.setPath("/");
		response.addCookie(cookie);

	}

	/**
	 * Puts the SharePoint authorization URL into the model and renders the add-in's SharePoint
	 * auth view.
	 */
	@GetMapping("/sharepointAuth")
	public final String sharepointAuth(HttpServletRequest request, Model model) {
		model.addAttribute("sharePointAuthUrl", docRepoService.getAuthorizationUrl());
		return "add-in/sharepointAuth";
	}

	/**
	 * f is the file name, h the hash and s an optional scan id; all are logged and passed to
	 * AddInService unchanged.
	 */
	@PostMapping(value = "/analyzed", produces = MediaType.APPLICATION_JSON_VALUE)
	public final @ResponseBody Map<String, Object> analyzed(@RequestParam("f") String filename,
															@RequestParam("h") String hash,
															@RequestParam(value = "s", required = false) Long s) {
		long startTime = System.currentTimeMillis();
		LOGGER.info("User: {} - IP Address: {} - Accessing: {}.{} - Endpoint: {} - Parameters: filename={}, hash={}, scanId={}", getUsername(), getRequestIP(), CONTROLLER_NAME, "analyzed", "/add-in/analyzed", filename, hash, s);
		try {
			return addInService.analyzed(filename, hash, s);
		} catch (Exception ex) { 
			LOGGER.warn("Error in " + CONTROLLER_NAME + "." + "analyzed" + ": {}" + " - {}", ex.getMessage(), Arrays.toString(ex.getStackTrace()));
			throw ex;
		} finally {
			long timeTaken = System.currentTimeMillis() - startTime;
			LOGGER.info("User: {} - IP Address: {} - {}.{} execution took {} ms", getUsername(),  getRequestIP(), CONTROLLER_NAME, "analyzed", timeTaken);
		}
	}

	/**
	 * Returns AddInService's summary map for scan s, wrapped in the shared logging pattern.
	 */
	@PostMapping(value = "/summary", produces = MediaType.APPLICATION_JSON_VALUE)
	public final @ResponseBody Map<String, Object> summary(@RequestParam("s") Long scanId) {
		long startTime = System.currentTimeMillis();
		LOGGER.info("User: {} - IP Address: {} - Accessing: {}.{} - Endpoint: {} - Parameters: scanId={}", getUsername(), getRequestIP(), CONTROLLER_NAME, "summary", "/add-in/summary", scanId);
		try {
			return addInService.summary(scanId);
		} catch (Exception ex) { 
			LOGGER.warn("Error in " + CONTROLLER_NAME + "." + "summary" + ": {}" + " - {}", ex.getMessage(), Arrays.toString(ex.getStackTrace()));
			throw ex;
		} finally {
			long timeTaken = System.currentTimeMillis() - startTime;
			LOGGER.info("User: {} - IP Address: {} - {}.{} execution took {} ms", getUsername(), getRequestIP(), CONTROLLER_NAME, "summary", timeTaken);
		}
	}

	/**
	 * Returns the scan's paragraphs for the session user, sorted ascending by paragraphCounter.
	 * Paging uses page p of size l, so p=2 and l=50 returns rows 100 to 149. l=-1 returns
	 * everything as one page.
	 */
	@PostMapping(value = "/issues", produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody Page<Paragraph> issues(@RequestParam(value = "pl", defaultValue = "0") Integer paragraphLength,
											   	@RequestParam(value = "p", defaultValue = "0") Integer page,
											   	@RequestParam(value = "l", defaultValue = "5000") Integer pageSize,
												@RequestParam("s") Long scanId) throws ScanNotFoundException {
		long startTime = System.currentTimeMillis();
		LOGGER.info("User: {} - IP Address: {} - Accessing: {}.{} - Endpoint: {} - Parameters: scanId={}, paragraphLength={}, page={}, pageSize={}", getUsername(), getRequestIP(), CONTROLLER_NAME, "issues", "/add-in/issues", scanId, paragraphLength, page, pageSize);
		try {
			User user = authenticationService.getSessionUser();
			Sort.Direction direction = Sort.Direction.ASC;
			String sortPropeties = "paragraphCounter";
			Scan s = scanStore.findScanById(scanId);
			// An unknown scan id ends the request with ScanNotFoundException before any paragraph
			// query runs.
			if (s == null) throw new ScanNotFoundException();

			Page<Paragraph> paragraphs;
			if (pageSize == -1) {
			
				List<Paragraph> list = paragraphStore.findAllParagraphsByScanIdLimit(scanId, user.getId(), paragraphLength, Sort.by(direction, sortPropeties));
			// Wraps the full list as page 0 with size Integer.MAX_VALUE and total list.size(), so
			// the client sees a single page holding every paragraph.
			paragraphs = new PageImpl<Paragraph>(list, PageRequest.of(0,Integer.MAX_VALUE), list.size()); 
			} else {
				paragraphs = paragraphStore.findAllParagraphStatsByScanIdLimit(
					scanId,
					user.getId(),
					paragraphLength,
					PageRequest.of(page, pageSize, direction, sortPropeties));
			}
			// Long words are recalculated for each paragraph on every request
			for (Paragraph paragraph: paragraphs) {
				// Uses each paragraph's text, its sentence-stats language and the scan's whitelist
				// results, and sets the value on the returned entities before they are serialized.
				paragraph.getParagraphStats().setLongWords(paragraph.getParagraphStats().getText(),
						paragraph.getParagraphStats().getSentenceStats().getLanguage(), s.getWhitelistResults());
			}

			return paragraphs;
		} catch (Exception ex) {
			LOGGER.warn("Error in " + CONTROLLER_NAME + "." + "issues" + ": {}" + " - {}", ex.getMessage(), Arrays.toString(ex.getStackTrace()));
			throw ex;
		} finally {
			long timeTaken = System.currentTimeMillis() - startTime;
			LOGGER.info("User: {} - IP Address: {} - {}.{} execution took {} ms", getUsername(), getRequestIP(), CONTROLLER_NAME, "issues", timeTaken);
		}
	}

	/**
	 * Loads the scan and asks AddInService whether the current thresholds differ for it; the
	 * answer is returned under the single key "settingsUpdated".
	 */
	@PostMapping(value = "/settingsUpdated", produces = MediaType.APPLICATION_JSON_VALUE)
	public final @ResponseBody Map<String, Object> settingsUpdated(@RequestParam("s") Long scanId) {
		long startTime = System.currentTimeMillis();
		LOGGER.info("User: {} - IP Address: {} - Accessing: {}.{} - Endpoint: {} - Parameters: scanId={}", getUsername(), getRequestIP(), CONTROLLER_NAME, "settingsUpdated", "/add-in/settingsUpdated", scanId);
		try {
			Scan scan = scanStore.findScanById(scanId);
		return Collections.singletonMap("settingsUpdated",
				addInService.settingsUpdated(scan, thresholdService.getThresholds()));
		} catch (Exception ex) { 
			LOGGER.warn("Error in " + CONTROLLER_NAME + "." + "settingsUpdated" + ": {}" + " - {}", ex.getMessage(), Arrays.toString(ex.getStackTrace()));
			throw ex;
		} finally {
			long timeTaken = System.currentTimeMillis() - startTime;
			LOGGER.info("User: {} - IP Address: {} - {}.{} execution took {} ms", getUsername(), getRequestIP(), CONTROLLER_NAME, "settingsUpdated", timeTaken);
		}
	}

	/**
	 * Returns the add-in login view name.
	 */
	@GetMapping("/login")
	public String addInLoginPage() {
		return "add-in/login";
	}

	@GetMapping("/index")
	public String addInHomePage() {
		return "add-in/index";
	}

	/**
	 * Feeds the log lines; it falls back to "Unknown User" when no one is in session, and it is
	 * called again in finally, so each call repeats the session lookup.
	 */
	private String getUsername() {
		User user = authenticationService.getSessionUser();
		return (user != null) ? user.getUserEmail() : "Unknown User";
	}
	
	/**
	 * Reads the remote address through RequestContextHolder because most handlers do not receive
	 * the request; outside a request-bound thread it returns "Unknown IP".
	 */
	private String getRequestIP() {
		ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		if (requestAttributes != null) {
			return requestAttributes.getRequest().getRemoteAddr();
		}
		return "Unknown IP";
	}
}
