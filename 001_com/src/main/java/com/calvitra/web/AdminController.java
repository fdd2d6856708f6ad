/*
 * Serves the account administration pages under /admin. It builds the paged user list and ordered
 * team list for the admin index, and handles posts that edit, add or delete users, either one at a
 * time or in bulk from text or CSV uploads. Team changes come either from an edit-teams JSON
 * payload or from a two-step CSV import: an upload is parsed into a preview, and a second post
 * confirms it. Several endpoints hand row lists to CSV views for download. Mutating handlers
 * report their outcome as a flash attribute and redirect to the admin index, so the message
 * survives the redirect, and every user lookup is checked against the session user's account.
 */
package com.calvitra.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.domain.Account;
import com.calvitra.domain.AccountInfo;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.AdminSortCriteria;
import com.calvitra.domain.Message;
import com.calvitra.domain.Team;
import com.calvitra.domain.TeamImportPreview;
import com.calvitra.domain.TeamImportResults;
import com.calvitra.domain.TeamStore;
import com.calvitra.domain.TeamsUser;
import com.calvitra.domain.Title;
import com.calvitra.domain.User;
import com.calvitra.domain.UserActivity;
import com.calvitra.domain.UserActivityStore;
import com.calvitra.domain.UserAdminView;
import com.calvitra.domain.UserAdminViewStore;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserStore;
import com.calvitra.domain.dto.UserPermissionsDTO;
import com.calvitra.domain.dto.UserRegistrationDTO;
import com.calvitra.exceptions.AccountDoesNotExistException;
import com.calvitra.exceptions.AccountMaxedException;
import com.calvitra.exceptions.BulkUserRoleCsvDataInvalidException;
import com.calvitra.exceptions.DeleteUserException;
import com.calvitra.exceptions.NoAdminInAccountException;
import com.calvitra.exceptions.NoSystemAdminInAccountException;
import com.calvitra.exceptions.VTInsightsNotEnabledException;
import com.calvitra.helper.AuthenticationSettingInfo;
import com.calvitra.service.AccountService;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.ExportRevisionHistoryService;
import com.calvitra.service.RegistrationService;
import com.calvitra.service.TeamService;
import com.calvitra.service.UserManagementService;
import com.calvitra.service.UserRoleService;
import com.calvitra.utils.CryptUtil;
import com.calvitra.utils.DTOFactory;
import com.calvitra.utils.DateUtils;
import com.calvitra.utils.FileUtils;
import com.calvitra.utils.HTMLSanitizationUtil;
import com.calvitra.utils.StringUtil;
import com.calvitra.view.AuditCsvView;
import com.calvitra.view.CsvView;
import com.calvitra.view.ExportRevisionCSV;
import com.calvitra.vtinsights.view.InsightsCSVExportView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Admin Controller used on the admin account
 */
@Controller
@RequestMapping("/admin")
class AdminController extends AbstractDefaultUserSessionLayout {

	/**
	 * Log output for parse failures, swallowed duplicate-team errors and anything caught by
	 * handleException.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(AdminController.class);
	/**
	 * Model key for whether the account is a team account, shared by the index, import preview and
	 * import results pages.
	 */
	private static final String TEAM_ACCOUNT = "teamAccount";
	/**
	 * Redirect target used by nearly every post handler, so the admin index re-renders with any
	 * flash attributes set before returning.
	 */
	private static final String REDIRECT_ADMIN_INDEX = "redirect:/admin/index";
	private static final String MESSAGE_LOWERCASE= "message";
    private static final String FILENAME = "filename";
    /**
     * Model keys the CSV export views read for their rows and download file name.
     */
    private static final String CSV_ROWS = "csvRows";
	private static final String HEADER_TAGLINE = "headerTagline";

	/**
	 * Rows per admin index page; pageNumber 2 with this size starts the query at row 200.
	 */
	private static final int PAGE_SIZE = 100;

	@Autowired
	AuthenticationService authenticationService;

	@Autowired
	RegistrationService registrationService;

	@Autowired
	private UserStore userDao;

	@Autowired
	private UserAdminViewStore userAdminViewDao;

	@Autowired
	private AccountStore accountDao;

	@Autowired
	private UserRoleService userRoleServ;

	@Autowired
	private UserActivityStore userActivityDao;

	@Autowired
	public UserManagementService userManagementService;

	@Autowired
	public AccountService accountService;

	@Autowired
	public TeamService teamService;

	@Autowired
	public TeamStore teamDao;
	
	@Autowired
	private AuthenticationSettingInfo authenticationSettingInfo;

	@Autowired
	private ExportRevisionHistoryService revHistoryService;

	@Autowired
	private AccountInfo accountInfo;

    /**
     * Read from configuration with a default of 2000. It caps both request binding and the import
     * preview size, so the two stay in step.
     */
    @Value("${controller.autoGrowCollectionLimit:2000}")
	private int autoGrowCollectionLimit;

	/**
	 * Runs before binding for every handler in this controller.
	 */
	@InitBinder
	public void initBinder(WebDataBinder dataBinder) {
		// Limits how far indexed collection properties may grow while binding request parameters,
		// such as the importResult lists posted back to confirmTeamImport; an index beyond the
		// limit fails binding instead of growing the list.
		dataBinder.setAutoGrowCollectionLimit(autoGrowCollectionLimit);
	}

	/**
	 * Account admin page
	 *
	 * @param model
	 * @param message
	 * @return the admin index view
	 */
	@RequestMapping("/index")
	public String get(Model model, Message message, AdminSortCriteria sortCriteria,
			@Param("query") String query,
			@Param("pageNumber") Integer pageNumber,
			@Param("sortBy") String sortBy,
			@Param("direction") String direction,
			@ModelAttribute("title") Title title) {

	    // A missing page number means the first page, index 0.
	    if (pageNumber == null) {
			pageNumber = 0;
		}

		// The account comes from the current profile; if none is found, orElseThrow raises an
		// exception that handleException catches.
		Account account = accountInfo.getAccountBasedOnProfile().orElseThrow();
		// An expired license only adds a danger message; the page still renders with all its data.
		if (accountService.isAccountExpired(account.getId())) {
			message.setType(Message.Type.DANGER)
					.setNormal("The license for this account has expired. Please get in touch with sales@company.example to renew and keep using ExampleApp")
					.setDurationMillis(5000);
		}
		// Sorting comes from the AdminSortCriteria bound from the request; sortBy and direction
		// are only echoed back to the view.
		Pageable pageable = PageRequest.of(pageNumber, PAGE_SIZE, sortCriteria.getSortCriteria());
		Page<UserAdminView> pageUsers = null;
		// Any non-null query, even a blank one, goes through the email search with surrounding
		// spaces trimmed; only an absent query lists every user in the account.
		if (query!=null) {
		    pageUsers = userAdminViewDao.findByAccountIdUserEmail(account.getId(), query.trim(), pageable);

		} else {
		    pageUsers = userAdminViewDao.findByAccountId(account.getId(), pageable);
		}
		// Counts only users holding the USER role, not all rows on the page.
		model.addAttribute("userCount", userDao.countUserRoleByAccountId(account.getId(), UserRole.Role.USER));
		model.addAttribute("pageNumber", pageNumber);
		model.addAttribute("sortCriteria", sortCriteria);
		model.addAttribute("page", pageUsers);
		model.addAttribute("query", query);
		model.addAttribute("sortBy", sortBy);
		model.addAttribute("direction", direction);
		model.addAttribute("account", account);
		model.addAttribute("icon", "svgs/user_admin.svg");
		model.addAttribute("auth", authenticationService);
		model.addAttribute(TEAM_ACCOUNT, account.isTeamAccount());
		model.addAttribute("allTeams", teamDao.getAllTeamsForAccount(account.getId()));
		model.addAttribute("isSysAdmin", userRoleServ.hasRoleInContext(UserRole.Role.SYSTEM_ADMIN));
		model.addAttribute("authScheme", authenticationSettingInfo.getAuthType());
		// Only active teams are listed. Each team's user count is filled in by loading that team's
		// users, so there is one query per team.
		List<Team> teams = teamDao.findByAccountIdandTeamIsActive(account.getId());
		ArrayList<Team> orderedTeams = new ArrayList<>();
		for (Team team : teams) {
			team.setUsers((userDao.findByTeamId(team.getId())).size());
			// The team named exactly "Default team" is moved to the front and its count is also
			// exposed separately; for example, [A, Default team, B] becomes [Default team, A, B].
			if (team.getTeamName().equals("Default team")) {
				model.addAttribute("defaultTeamUsers", team.getUsers());
				orderedTeams.add(0, team);
			} else {
				orderedTeams.add(team);
			}
		}
		model.addAttribute("teams", orderedTeams);

		// Title is a model attribute, so these values reach the view header without being added
		// again.
		title.setNormalText("Account Administration");
		title.setBoldText("");
		title.setIcon("../svgs/user_admin.svg");
		model.addAttribute(HEADER_TAGLINE, "Account Administration");
		return "admin/index";
	}

	/**
	 * Handles the CSV upload from the modal passing in as a MultiPartFile.
	 * Returns a JSON message describing the result, including a failure message
	 * if an issue happens with the file or the resulting roles.
	 * @param file
	 * @return Message object
	 */
	@PostMapping(value="/bulkPermissions")
	@ResponseBody
	public Message setUserPermissionsBulk(@RequestParam("file") MultipartFile file) {

		// The editing user decides which account the CSV roles apply to.
		User userEditing = authenticationService.getSessionUser();
		// The account is reloaded from the store so the maximum user count can be quoted if the
		// role limit is exceeded.
		Account userAccount = accountDao.findById(userEditing.getAccount().getId()).orElseThrow();
		List<String> nonDefinedUsers;
		try {
			// Returns the emails in the CSV that are not users of the account; each exception type
			// below becomes its own failure message, and no role change is reported as saved.
			nonDefinedUsers = userRoleServ.extractUserRoleEditsFromCSV(file);
		} catch (IOException e) {
			// Only the exception message is logged. The caller gets a generic parse failure.
			LOGGER.error(e.getMessage());
			return Message.builder()
					.normal("Failure - There was an issue parsing that CSV file.")
					.type(Message.Type.DANGER)
					.build();
		} catch (AccountMaxedException e) {
			return Message.builder()
					.normal("Failure - Your changes would have set too many users with the User role. Your account can only have "
								+userAccount.getMaxUsers()+ " users activated at any one time")
					.type(Message.Type.DANGER)
					.build();
		} catch (NoAdminInAccountException e) {			
			return Message.builder()
					.normal("Failure - There has to be at least one user with the Admin role in your account.")
					.type(Message.Type.DANGER)
					.build();
		} catch (NoSystemAdminInAccountException e ) {
			return Message.builder()
					.normal("Failure - There has to be at least one user with the System Admin role in your account.")
					.type(Message.Type.DANGER)
					.build();
		} catch (BulkUserRoleCsvDataInvalidException e) {
			return Message.builder()
					.normal("Failure - There was an issue with the format of the CSV file you used. Make sure to follow the format in Bulk Edit Roles modal before importing.")
					.type(Message.Type.DANGER)
					.build();
		}
		// Check if there were any users that were not defined users and sent them back to display if any
		if(nonDefinedUsers.isEmpty()) {
			return Message.builder()
					.normal("Success - All roles set for Users")
					.type(Message.Type.SUCCESS)
					.build();
		} else {				
			// Partial success: the unmatched emails travel back in optionalList so the caller can
			// list them.
			return Message.builder()
					.normal("Success - The following users roles were not set as the users are undefined in your account. All other roles were saved.")
					.optionalList(nonDefinedUsers)
					.type(Message.Type.SUCCESS)
					.build();
		}
	}

	/**
	 * Updates a user's password, team and roles
	 *
	 * @param userId
	 * @param message
	 * @return redirect to the admin index
	 */
	@PostMapping(value = "/permissions")
	public String setUserPermissions(@RequestParam Long userId, @RequestParam(required=false) boolean userPermission, @RequestParam(required=false) boolean adminPermission,
			@RequestParam(required=false) boolean vtinsightsPermission, @RequestParam(required=false) boolean sysadminPermission,
			@RequestParam(required=false) boolean moveScans,
			@RequestParam(required=false) boolean shareCollectionsPermission,
			String newPassword, Message message, @ModelAttribute("title") Title title, RedirectAttributes attributes,
			Long newTeamId) {

		// The account of the session user bounds which users may be edited.
		Account sessionAccount = authenticationService.getSessionUser().getAccount();
		// A userId belonging to another account is treated exactly like a missing one.
		Optional<User> user = userDao.findById(userId).filter(u -> belongsToAccount(u, sessionAccount));
		if (user.isEmpty()) {
			message.setType(Message.Type.DANGER).setNormal("User does not exist").setDurationMillis(5000);
			attributes.addFlashAttribute(MESSAGE_LOWERCASE, message);
		} else {
			// Extract user from optional
			User userToEdit = user.orElseThrow();

			// Requires at least one digit, one lowercase and one uppercase letter, and a length of
			// 8 to 100 characters. "Passw0rd" passes; "password1" fails for lack of an uppercase
			// letter.
			String regex = "(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])^.{8,100}$";
			// A password that is blank or fails the pattern is skipped without a message, and the
			// team and role edits below still apply.
			if (newPassword != null && !newPassword.isEmpty() && StringUtil.passMatchRegex(newPassword, regex)) {
				authenticationService.changeUserPassword(userToEdit.getUserEmail(), newPassword);
				// Once an admin sets a password, the user no longer needs email activation.
				userToEdit.setEmailActivationRequired(false);
				userDao.save(userToEdit);
				message.setType(Message.Type.SUCCESS).setNormal("User " + userToEdit.getUserEmail() + " password has been updated successfully.").setDurationMillis(5000);
				attributes.addFlashAttribute(MESSAGE_LOWERCASE, message);
			}
			// The team is only changed when the posted id differs from the current one; moveScans
			// is passed through to decide whether the user's scans move too.
			if(!newTeamId.equals(userToEdit.getTeamId())) {
				teamService.moveUserToNewTeam(authenticationService.getSessionUser(), userToEdit, newTeamId, moveScans);
			}
			// The same Message is passed in and flashed again afterwards, so whatever
			// setUsersRoles leaves in it is what the index shows, even over a password success
			// text.
			userRoleServ.setUsersRoles(userPermission, adminPermission, vtinsightsPermission, sysadminPermission, shareCollectionsPermission, userToEdit, message);
			attributes.addFlashAttribute(MESSAGE_LOWERCASE, message);
		}
		return REDIRECT_ADMIN_INDEX;
	}

	/**
	 * Upload license page redirect
	 *
	 * @param message
	 * @return redirect to the admin index
	 */
	@GetMapping("/license")
	public String uploadLicense(Message message, @ModelAttribute("title") Title title, RedirectAttributes attributes) {
		// No license work happens here; the endpoint only flashes a fixed success text and
		// redirects.
		message.setType(Message.Type.SUCCESS).setNormal("New license uploaded successfully.").setDurationMillis(5000);
		attributes.addFlashAttribute(MESSAGE_LOWERCASE, message);
		return REDIRECT_ADMIN_INDEX;
	}

	@GetMapping("/errorLicense")
	public String errorLicense(Message message, @ModelAttribute("title") Title title, RedirectAttributes attributes) {
		// Mirror of uploadLicense that flashes a fixed error text instead.
		message.setType(Message.Type.DANGER).setNormal("Error uploading license.").setDurationMillis(5000);
		attributes.addFlashAttribute("message", message);
		return REDIRECT_ADMIN_INDEX;
	}

	/**
	 * Deletes a user from the account
	 *
	 * @param userId
	 * @param message
	 * @return redirect to the admin index
	 */
	@PostMapping(value="/delete")
	public String deleteUser(@RequestParam Long userId, Message message, @ModelAttribute("title") Title title, RedirectAttributes attributes)  {

		// The checks run in order: refuse self-deletion, then refuse ids outside the session
		// account, then delete.
		User userSession = authenticationService.getSessionUser();

		if (userId.equals(userSession.getId())) {
			message.setType(Message.Type.DANGER).setNormal("Cannot delete yourself from this account. To remove yourself from this account, please ask another account administrator or get in touch at support@company.example").setDurationMillis(5000);
			attributes.addFlashAttribute(MESSAGE_LOWERCASE, message);
		} else if (userDao.findById(userId).filter(u -> belongsToAccount(u, userSession.getAccount())).isEmpty()) {
			message.setType(Message.Type.DANGER).setNormal("User does not exist").setDurationMillis(5000);
			attributes.addFlashAttribute(MESSAGE_LOWERCASE, message);
		} else {
			// The service returns the text that is shown as the success message.
			String msg = userManagementService.deleteUser(userId, userSession.getId());
			message.setType(Message.Type.SUCCESS).setNormal(msg).setDurationMillis(5000);
			attributes.addFlashAttribute(MESSAGE_LOWERCASE, message);
		}
		return REDIRECT_ADMIN_INDEX;
	}

	/**
	 * Add users to the session user's account
	 * @param userEmailCommaSeparated the user emails, one per line
	 * @return redirect to the admin index
	 * @throws AccountDoesNotExistException Exceptions thrown if the account does not exist
	 * @throws URISyntaxException
	 * @throws VTInsightsNotEnabledException
	 */
	@PostMapping(value="/adduser")
	public String addUser(@RequestParam String userEmailCommaSeparated, String defPassword, String team, boolean userCheck, boolean adminCheck,
						  boolean insightsCheck, boolean sysadminCheck, boolean flagSendEmail, boolean shareCollectionsCheck, Message message,
						  @ModelAttribute("title") Title title, RedirectAttributes ra
						  ) throws AccountDoesNotExistException, VTInsightsNotEnabledException, URISyntaxException {
		//hash password if it is not null or empty. Hashing takes time but this allows us to do it once for multiple users
		String encryptedPassword = defPassword != null && !defPassword.isEmpty() ? CryptUtil.hashPassword(defPassword) : null;
		// Collects one sanitized email per line before they are handed to registration as a single
		// string.
		StringBuilder sanitizedUserEmailsBuilder = new StringBuilder();

		// Append every sanitized Email in the textarea window to the builder
		if (userEmailCommaSeparated != null && !userEmailCommaSeparated.isEmpty()) {
			String[] emailArray = userEmailCommaSeparated.split("\\r?\\n");
			for (String email : emailArray) {

					sanitizedUserEmailsBuilder.append(HTMLSanitizationUtil.sanitize(email.trim())).append("\r\n");
			}
		}
		// Removes only the final line break added by the loop, then reverses the sanitizer's
		// escaping for the email text.
		String sanitizedUserEmails = HTMLSanitizationUtil.reverseSanitizeEmail(sanitizedUserEmailsBuilder.toString().replaceAll("\\r?\\n$", ""));
		if (sanitizedUserEmails.isEmpty()) {
			// A warning is shown when nothing usable was entered, and registration is not
			// attempted.
			message.setType(Message.Type.WARNING).setFullMessage("No users have been entered.").setDurationMillis(5000);
		} else {
			User u = authenticationService.getSessionUser();
			// The password hashed once above is shared by every user registered in this call.
			UserRegistrationDTO userRegistration = DTOFactory.createUserRegistration(sanitizedUserEmails, team, encryptedPassword, flagSendEmail);
			UserPermissionsDTO userPermissions = DTOFactory.createUserPermissions(userCheck, adminCheck, sysadminCheck, insightsCheck, shareCollectionsCheck);
			// The incoming message is replaced by one built from the registration outcome.
			message = registrationService.registrationMessage(registrationService.registerMultipleUsers(userRegistration, u.getAccount().getAccountName(), userPermissions));
		}
		// Flashed under messageModal rather than message, so the index receives it under a
		// separate key.
		ra.addFlashAttribute("messageModal", message);
		return REDIRECT_ADMIN_INDEX;
	}

	/**
	 * Base exception handler for anything thrown by this controller
	 *
	 * @param ex
	 * @return the root view
	 */
	@ExceptionHandler(java.lang.Exception.class)
	public String handleException(Exception ex) {
		// Logs the message at debug and the full stack trace at error, then returns the view name
		// "/".
		LOGGER.debug(ex.getMessage());
		LOGGER.error(ex.getMessage(), ex);
		return "/";
	}

	/**
	 * Return user activity
	 * @return the user activity fragment
	 */
	@PostMapping(value="/userActivity")
	public String getUserAudit(Model model, @RequestParam Long userId) {
		// Activity is only looked up for a user in the session account; a foreign or unknown id
		// yields an empty list, and the fragment still renders.
		Account sessionAccount = authenticationService.getSessionUser().getAccount();
		List<UserActivity> userActivity = userDao.findById(userId)
				.filter(u -> belongsToAccount(u, sessionAccount))
				.map(u -> userActivityDao.findByUserIdOrderByCompletedDateDesc(userId))
				.orElseGet(ArrayList::new);
		model.addAttribute("userActivity", userActivity);
		return "layout/fragments/userActivity";
	}

	@GetMapping(value = "/download.csv")
	public ModelAndView download(Model model) {
		User userSession = authenticationService.getSessionUser();
		// Every user in the account is exported without paging; anonUserNames lets the view decide
		// how names are written.
		model.addAttribute("users", userAdminViewDao.findByAccountId(userSession.getAccount().getId()));
		model.addAttribute("anonUserNames", userSession.getAccount().isAnonUserNames());
		return new ModelAndView(new CsvView(), model.asMap());
	}

	@GetMapping(value = "/downloadBulkEdit.csv")
	public ModelAndView downloadBulkEdit(Model model) {
		User userSession = authenticationService.getSessionUser();
		model.addAttribute("users", userAdminViewDao.findByAccountId(userSession.getAccount().getId()));
		model.addAttribute("anonUserNames", userSession.getAccount().isAnonUserNames());
		// Same data and view as download, with the bulkUpload flag set for the bulk role edit
		// template.
		model.addAttribute("bulkUpload", true);
		return new ModelAndView(new CsvView(), model.asMap());
	}

	@GetMapping(value = "/downloadaudit.csv")
	public ModelAndView downloadAudit(Model model) {
		User userSession = authenticationService.getSessionUser();
		// Audit rows for the whole account, newest completion first.
		model.addAttribute("auditrecords",
				userActivityDao.findByAccountIdOrderByCompletedDateDesc(userSession.getAccount().getId()));
		return new ModelAndView(new AuditCsvView(), model.asMap());
	}

	/**
	 * It returns a CSV file with the revision deltas for the User account.
	 * A delta is the difference between two revisions.
	 *
	 * @param model
	 * The objects to the view
	 * @return A csv view with the revision deltas
	 */
	@GetMapping(path = "/exportReadabilityRevisions")
	public ModelAndView exportReadabilityRevisions(Model model) {

		Long accountSessionId = authenticationService.getSessionUser().getAccount().getId();
		// The rows are built by the revision history service for the session account alone.
		List<String[]> csvRows = revHistoryService.getCSVRowsForInsightsRevisions(accountSessionId, true);
		model.addAttribute(CSV_ROWS, csvRows);
		// The date is appended so repeated exports get distinct file names.
		model.addAttribute(FILENAME, DateUtils.appendDateToFilename("Writer-Revision-Deltas"));
		return new ModelAndView(new ExportRevisionCSV(), model.asMap());
	}

	@PostMapping("/updateTeams")
	public String updateTeamsFromEditTeamsModal(@RequestParam("entries") String returnedTeams, Message message, RedirectAttributes ra) {
		Account account = authenticationService.getSessionUser().getAccount();
		// The payload must hold both teams and deletedTeams arrays; a missing key throws, and
		// handleException catches it.
		JSONObject jsonTeamObject = new JSONObject(returnedTeams);
		// Both lists are reduced to one entry per team name before the service sees them.
		JSONArray teams = removeDuplicateTeams(jsonTeamObject.getJSONArray("teams"));
		JSONArray deletedTeams = removeDuplicateTeams(jsonTeamObject.getJSONArray("deletedTeams"));

		try {
			// The service receives the account with both lists and applies the edits and
			// deletions.
			teamService.updateTeamsForAccount(account, teams, deletedTeams);
		} catch (DataIntegrityViolationException ex) {
			//This should only be thrown if a possible duplicate team name is found.
			LOGGER.info("Duplicated team name try");
			message.setType(Message.Type.DANGER).setNormal("Teams could not be updated. Team names must be unique.").setDurationMillis(5000);
			ra.addFlashAttribute(MESSAGE_LOWERCASE, message);
			return REDIRECT_ADMIN_INDEX;
		}

		message.setType(Message.Type.SUCCESS).setNormal("Teams have been updated successfully.").setDurationMillis(5000);
		ra.addFlashAttribute(MESSAGE_LOWERCASE, message);
		return REDIRECT_ADMIN_INDEX;
	}

	/**
	 * Method to remove any duplicate teams based on a team Name key
	 * @param jsonArray any teams that have been sent through from the Teams HTML
	 * @return any teams that are not duplicated based on the name key.
	 */
	private JSONArray removeDuplicateTeams(JSONArray jsonArray) {
		// Keyed by team name, so a later entry with the same name competes with the stored one.
		HashMap<String, JSONObject> uniqueTeams = new HashMap<>();

		// Iterate through the JSON array and add the team names to the HashMap
		for (int i = 0; i < jsonArray.length(); i++) {
			// getString and getLong throw if an entry lacks name or id.
			JSONObject team = jsonArray.getJSONObject(i);
			// Always use existing team as we always use this over a possible update if duplicated
			if(uniqueTeams.containsKey(team.getString("name"))) {
				//Only update the existing team if the id = -1 as this is a newly created team
				if(uniqueTeams.get(team.getString("name")).getLong("id") == -1){
					uniqueTeams.put(team.getString("name"), team);
				}
			}
			else {
				// The first occurrence of a name is always kept.
				uniqueTeams.put(team.getString("name"), team);
			}
		}

		// Convert the HashMap values back to a JSON array
		return new JSONArray(uniqueTeams.values());
	}

	@PostMapping("/importTeams")
	public String importTeams(Model model, Message message, RedirectAttributes ra, @ModelAttribute("title") Title title, @RequestParam("file") MultipartFile file) {
		title.setNormalText("Imported Teams Preview");
		title.setIcon("team.png");
		title.setBoldText("");

		// Create a temporary file on the server
		File tempFile;
		try {
			// The upload is copied to a temp file, with permissions restricted to the owner before
			// any content is written.
			tempFile = File.createTempFile("tmp", ".csv");
			FileUtils.setFilePermissionsToOwnerOnly(tempFile);
		} catch (IOException e1) {
			LOGGER.error(e1.getMessage(), e1);
			message.setType(Message.Type.DANGER).setNormal("There was an issue importing the teams file.").setDurationMillis(5000);
			ra.addFlashAttribute(MESSAGE_LOWERCASE, message);
			return REDIRECT_ADMIN_INDEX;
		}

		String result;
		// The stream is closed by try-with-resources after the service has read the file by path.
		try (FileOutputStream fos = new FileOutputStream(tempFile)) {
			// Write the uploaded file content to the temporary file
			fos.write(file.getBytes());

			Account account = authenticationService.getSessionUser().getAccount();
			// Parses the CSV into the teams to create and the users to assign, split into accepted
			// and rejected entries.
			TeamImportResults results = teamService.bulkCreateTeamAndAssignUsers(tempFile, account);

			// Sort the assigned users by their user name
			results.getAssignedUsers().sort(Comparator.comparing(TeamImportPreview::getUserName));
			model.addAttribute("importResult", results);
			model.addAttribute("auth", authenticationService);
			model.addAttribute(TEAM_ACCOUNT, account.isTeamAccount());

			// The preview is posted back to confirmTeamImport and bound into lists capped by the
			// same limit, so any list longer than it is flagged here before the user tries to
			// confirm.
			if (results.getAssignedUsers().size() > autoGrowCollectionLimit ||
					results.getUnassignedUsers().size() > autoGrowCollectionLimit ||
					results.getCreatedTeams().size() > autoGrowCollectionLimit ||
					results.getUncreatedTeams().size() > autoGrowCollectionLimit) {
				message.setType(Message.Type.WARNING).setStrong("WARNING! ").setNormal("The import file contains more than " + autoGrowCollectionLimit + " entries which is more than the maximum supported imported size. Please split your import file into smaller sizes and try again");
				model.addAttribute(MESSAGE_LOWERCASE, message);
			}

			// An import with nothing in any of the four lists skips the preview and redirects with
			// an info message.
			if (results.getCreatedTeams().isEmpty() && results.getUnassignedUsers().isEmpty() && results.getAssignedUsers().isEmpty() && results.getUncreatedTeams().isEmpty()) {
				result = REDIRECT_ADMIN_INDEX;
				message.setType(Message.Type.INFO).setNormal("There were no new teams found to import, and no new users to assign to teams.").setDurationMillis(5000);
				ra.addFlashAttribute(MESSAGE_LOWERCASE, message);
			} else {
				model.addAttribute(HEADER_TAGLINE, "Imported Teams Preview");
				result = "admin/importPreview";
			}
			
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			message.setType(Message.Type.DANGER).setNormal("There was an issue importing the teams file.").setDurationMillis(5000);
			ra.addFlashAttribute(MESSAGE_LOWERCASE, message);
			return REDIRECT_ADMIN_INDEX;
		} finally {
			tempFile.delete();
		}
		if (!model.containsAttribute(HEADER_TAGLINE)) {
			model.addAttribute(HEADER_TAGLINE, "Imported Teams Results");
		}
		return result;
	}

	@PostMapping("/confirmTeamImport")
	public String importTeamsConfirmation(Model model, Message message, RedirectAttributes ra, @ModelAttribute("title") Title title, @ModelAttribute("importResult") TeamImportResults results,
			@RequestParam(required = false, name = "moveUserHistory", defaultValue="false") boolean moveUserHistory,
			@RequestParam(required = false, name = "reactivateTeams", defaultValue="false") boolean reactivateTeams) {
		// results is rebuilt from the preview form fields, within the binder's collection limit.
		Account account = authenticationService.getSessionUser().getAccount();
		title.setNormalText("Imported Teams Results");
		title.setIcon("team.png");
		title.setBoldText("");

		// The service applies the confirmed import; moveUserHistory and reactivateTeams default to
		// false when the checkboxes are absent.
		TeamImportResults returnResults = teamService.confirmCreateTeamsBulkImport(account, results, moveUserHistory, reactivateTeams);
		model.addAttribute("importResult", returnResults);
		model.addAttribute("auth", authenticationService);
		model.addAttribute(TEAM_ACCOUNT, account.isTeamAccount());
		model.addAttribute("reactivateTeams", reactivateTeams);

		// The results page is shown unless the service returned four empty lists, in which case
		// the handler redirects with an info message.
		String result = "admin/teamsResults";
		if(returnResults.getCreatedTeams().isEmpty() && returnResults.getUnassignedUsers().isEmpty() &&
		   returnResults.getAssignedUsers().isEmpty() && returnResults.getUncreatedTeams().isEmpty()) {
			result = REDIRECT_ADMIN_INDEX;
			message.setType(Message.Type.INFO).setNormal("There were no new teams found to import, and no new users to assign to teams.").setDurationMillis(5000);
			ra.addFlashAttribute(MESSAGE_LOWERCASE, message);
 		}

		return result;
	}

    @PostMapping("/exportTeamsResults")
    public ModelAndView exportTeamsResults(@RequestParam("entries")  String teams, Model model) throws IOException {

		// The payload is a JSON object with optional assigned and unassigned arrays; a missing key
		// leaves that list empty.
		ObjectMapper om = new ObjectMapper();
		List<TeamsUser> assignedList = new ArrayList<>();
		List<TeamsUser> unassignedList = new ArrayList<>();
		// Malformed JSON throws IOException, and handleException catches it.
		JsonNode actualObj = om.readTree(teams);
		String assignedJson = actualObj.has("assigned") ? actualObj.get("assigned").toString() : null;
		String unassignedJson = actualObj.has("unassigned") ? actualObj.get("unassigned").toString() : null;

		// Convert JSON to TeamsUser objects.
		if(assignedJson != null)
			assignedList = om.readValue(assignedJson, om.getTypeFactory().constructParametricType(List.class, TeamsUser.class));
		if(unassignedJson != null)
			unassignedList = om.readValue(unassignedJson, om.getTypeFactory().constructParametricType(List.class, TeamsUser.class));

		// Prepare for the CSV lines
		String filename = "Teams Import Results";
		// The CSV has two sections, each with a title row, then a header row, then one row per
		// entry.
		List<String[]> rows = new ArrayList<>();

		// Add assigned users to CSV
		rows.add(new String[]{"Teams and Assigned Users"});
		rows.add(new String[]{"Team", "Description", "User"});
		for (TeamsUser teamsUser : assignedList) {
			String[] row = {teamsUser.getTeam(), teamsUser.getDescription(), teamsUser.getUser()};
			rows.add(row);
		}

		// Add unassigned users to CSV
		rows.add(new String[]{"Unassigned Team and User Details"});
		rows.add(new String[]{"Team", "Description", "User", "Reason not assigned"});
		for (TeamsUser teamsUser : unassignedList) {
			String[] row = {teamsUser.getTeam(), "", teamsUser.getUser(), teamsUser.getReason()};
			rows.add(row);
		}

		model.addAttribute(CSV_ROWS, rows);
		model.addAttribute(FILENAME, filename);
		// The file name has no date appended, unlike the other team export.
		return new ModelAndView(new InsightsCSVExportView(), model.asMap());
    }

	@PostMapping("/exportTeams")
    public ModelAndView exportTeams(boolean users, Model model) {
		User user = authenticationService.getSessionUser();
		// Only active teams are exported.
		List<Team> teamList = teamDao.findByAccountIdandTeamIsActive(user.getAccount().getId());
		List<String[]> rows = new ArrayList<>();
		// With users selected, the name gains a "with Users" part before the date is appended.
		String filename = "Teams "+(users ? " with Users " : "")+ " Export";
		filename = DateUtils.appendDateToFilename(filename);

		// With users, each team member gets a row of team, descriptor and email. A team without
		// members still gets one row with only its name and descriptor, so it is not lost from the
		// export.
		if (users) {
			for (Team team : teamList) {
				List<User> userList = userDao.findByTeamId(team.getId());
				if (userList != null && !userList.isEmpty()) {
					for(User teamUser : userList) {
						// A missing descriptor is written as an empty cell.
						String[] row = {team.getTeamName(), team.getTeamDescriptor() != null ? team.getTeamDescriptor() : "", teamUser.getUserEmail()};
						rows.add(row);
					}
				} else {
					String[] row = {team.getTeamName(), team.getTeamDescriptor() != null ? team.getTeamDescriptor() : ""};
					rows.add(row);
				}
			}
		} else {
			// Without users, the export has one row per team.
			for (Team team : teamList) {
				String[] row = {team.getTeamName(), team.getTeamDescriptor() != null ? team.getTeamDescriptor() : ""};
				rows.add(row);
			}
		}
		model.addAttribute(CSV_ROWS, rows);
		model.addAttribute(FILENAME, filename);
		return new ModelAndView(new InsightsCSVExportView(), model.asMap());
    }

	@PostMapping(value="/deleteMultipleUsers")
	public String deleteMultipleUsers(Message message, RedirectAttributes ra, @RequestParam String userNames)  {
		User userSession = authenticationService.getSessionUser();

		// One email per line, with LF or CRLF accepted.
		String[] userList = userNames.split("\\r?\\n");
		// Three comma-separated result lists; each is flashed only when it is not empty.
		StringBuilder success = new StringBuilder();
		StringBuilder error = new StringBuilder();
		StringBuilder notFound = new StringBuilder();

		for (String userEmail : userList) {
			userEmail = userEmail.trim();
			User user = userDao.findByUserEmailIgnoreCase(userEmail);
			// A comma is prefixed only when the list already has an entry, giving "a, b, c".
			String notFoundWithUserEmail = !notFound.toString().equals("") ? ", " + userEmail : userEmail;
			// A user in another account is reported as not found rather than as an error.
			if(user != null && belongsToAccount(user, userSession.getAccount())) {
				String errorWithUserEmail = !error.toString().equals("") ? ", " + userEmail : userEmail;
				// The session user cannot delete themselves, and the email goes to the error list
				// with a note.
				if (user.getId().equals(userSession.getId())) {
					error.append(errorWithUserEmail).append("(you cannot delete yourself)");
					continue;
				}
				try {
					// After deletion, any session of that user is ended by email.
					registrationService.deleteUserByIdAndEmail(user.getId(), userEmail, userSession.getId());
					authenticationService.attemptLogoutUserByEmail(userEmail);
					success.append(!success.toString().equals("") ? ", " + userEmail : userEmail);
				} catch (DeleteUserException e) {
					//If a mistake happens then add the userEmail to the error list.
					error.append(errorWithUserEmail);
				} catch (NullPointerException e) {
					//User could not be found while deleting.
					notFound.append(notFoundWithUserEmail);
				}
			} else {
				//User is null and can't be found by email.
				notFound.append(notFoundWithUserEmail);
			}
		}

		// The results panel is shown when any of the three lists has content.
		boolean showResults = !success.toString().equals("") || !notFound.toString().equals("") || !error.toString().equals("");
		ra.addFlashAttribute("showDeleteResults", showResults);

		if (!success.toString().equals(""))
			ra.addFlashAttribute("deletedUsers", success);
		if (!notFound.toString().equals(""))
			ra.addFlashAttribute("notFoundUsers", notFound);
		if (!error.toString().equals(""))
			ra.addFlashAttribute("errorUsers", error);

		// The incoming message is flashed unchanged alongside the result lists.
		ra.addFlashAttribute(MESSAGE_LOWERCASE, message);
		return REDIRECT_ADMIN_INDEX;
	}

	/**
	 * The check is null-safe: a null user, a user with no account or a null account all count as
	 * not belonging; otherwise the two account ids are compared.
	 */
	private boolean belongsToAccount(User user, Account account) {
		return user != null && user.getAccount() != null && account != null
				&& Objects.equals(user.getAccount().getId(), account.getId());
	}
}
