/*
 * Creates users for several entry points and sends them all through one registration path:
 * identity-provider attributes, the first on-premise admin, single and bulk invites into a named
 * account, and self sign-up that may start a first scan. The registration overloads fill in a
 * default usage tier and roles and build the User and its UsageTierUser. They then hand off to
 * doUserRegistration, which makes sure an account and team exist, saves both records, registers
 * with Intercom, and sets up thresholds, a monthly usage report and roles; an activation email may
 * follow. Bulk registration sorts each address into buckets keyed by the public string constants,
 * and registrationMessage turns that map into an HTML message. Email token confirmation and user
 * deletion are handled here too.
 */
package com.calvitra.service;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.AccountThresholdsStore;
import com.calvitra.domain.AuthToken;
import com.calvitra.domain.AuthenticationSetting;
import com.calvitra.domain.AuthenticationSettingStore;
import com.calvitra.domain.Message;
import com.calvitra.domain.MonthlyUsageReport;
import com.calvitra.domain.MonthlyUsageReportStore;
import com.calvitra.domain.RegisterForm;
import com.calvitra.domain.RegistrationFlow;
import com.calvitra.domain.Scan;
import com.calvitra.domain.TeamStore;
import com.calvitra.domain.TextFragment;
import com.calvitra.domain.Thresholds;
import com.calvitra.domain.ThresholdsStore;
import com.calvitra.domain.TresholdSettings;
import com.calvitra.domain.UsageTier;
import com.calvitra.domain.UsageTierStore;
import com.calvitra.domain.UsageTierUser;
import com.calvitra.domain.UsageTierUserStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserStore;
import com.calvitra.domain.dto.UserPermissionsDTO;
import com.calvitra.domain.dto.UserRegistrationDTO;
import com.calvitra.exceptions.AccountAlreadyExistsException;
import com.calvitra.exceptions.AccountDoesNotExistException;
import com.calvitra.exceptions.AccountExpiredException;
import com.calvitra.exceptions.AccountMaxedException;
import com.calvitra.exceptions.DeleteUserException;
import com.calvitra.exceptions.RegistrationException;
import com.calvitra.exceptions.RegistrationServiceException;
import com.calvitra.exceptions.ScanServiceException;
import com.calvitra.exceptions.UserAlreadyExistsException;
import com.calvitra.exceptions.VTInsightsNotEnabledException;
import com.calvitra.helper.AuthenticationSettingInfo;
import com.calvitra.rag.service.DocumentRagCollectionOwnershipService;
import com.calvitra.service.intercom.IntercomService;
import com.calvitra.service.vtapi.ScanExecutor;
import com.calvitra.utils.CryptUtil;
import com.calvitra.utils.DateUtils;
import com.calvitra.utils.ValidationUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.transaction.Transactional;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;

import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionSystemException;

@Service
public class RegistrationService {

	/**
	 * REGISTERED and ERROR are the JSON field names that verifyAndRegister and its helpers write
	 * into the caller's ObjectNode.
	 */
	private static final String REGISTERED = "registered";
	private static final String ERROR = "error";
	/**
	 * Ends each section of the text built by registrationMessage.
	 */
	private static final String BR_TAG = "<br/>";

	private static final Logger LOGGER = LoggerFactory.getLogger(RegistrationService.class);

	@Autowired
	private UserStore userDao;
	@Autowired
	private TokenService tokenService;
	@Autowired
	private EmailService emailService;
	@Autowired
	private DocumentRagCollectionOwnershipService documentRagCollectionOwnershipService;
	@Autowired
	private UsageTierStore usageDao;
	@Autowired
	private UsageTierUserStore usageTierUserDao;
	@Autowired
	private ThresholdsStore thresholdsDao;

	@Autowired
	private MonthlyUsageReportStore monthlyUsageReportStore;
	@Autowired
	private MonthlyUsageReportService monthlyReportService;
	@Autowired
	private IntercomService intercomService;
	@Autowired
	private AuthenticationService authService;
	@Autowired
	private ScanService scanService;
	@Autowired
	private ScanExecutor scanExecutor;
	@Autowired
	private UserRoleService userRoleService;
	@Autowired
	private AccountThresholdsStore accountThresholdDao;
	@Autowired
	private AccountThresholdsService accountThresholdService;
	@Autowired
	private AccountService accountService;
	@Autowired
	private AccountStore accountDao;
	@Autowired
	private TeamStore teamStore;
	@Autowired
	private UserActivityService userActivityService;
	@Autowired
	private AuthenticationSettingStore authenticationSettingDao;
	@Autowired
	private AuthenticationSettingInfo authenticationSettingInfo;

	/**
	 * A text-scan title longer than this is cut to this many characters plus "...", so 100
	 * characters of text give a 99-character title.
	 */
	final static int MAX_TITLE_LENGTH = 96;
	/**
	 * These four strings are the bucket keys of the map returned by registerMultipleUsers and read
	 * by registrationMessage.
	 */
	public static final String MAXED = "maxed";
	public static final String INVALID = "invalid";
	public static final String EXISTING = "existing";
	public static final String SUCCESS = "success";
	/**
	 * A usage tier whose name matches this, ignoring case, gets an expiry TRIAL_LENGTH days after
	 * its start date and a team account.
	 */
	public static final String TRIAL_USAGE_TIER_NAME = "Premium Single User Trial";
	public static final int TRIAL_LENGTH = 7;

	/**
	 * The social id comes from "sub" if that key is present, otherwise from "id". A missing
	 * "given_name" falls back to "name", then to "formattedName". The user gets the default tier,
	 * only the USER role, a newly created account, no email-activation requirement, and an
	 * activation email.
	 */
	public User register(Map<String, String> userAuthentication) throws URISyntaxException {
		String socialId = (userAuthentication.containsKey("sub")) ? userAuthentication.get("sub") : userAuthentication.get("id");
		String email = userAuthentication.get("email");
		String firstName = userAuthentication.get("given_name");
		if( firstName == null ) {
			firstName = (userAuthentication.containsKey("name")) ? userAuthentication.get("name") : userAuthentication.get("formattedName");
		}
		String lastName = userAuthentication.get("family_name");
		return registration(email, socialId, firstName, lastName, null, false, null, null, true, false, null);
	}

	/**
	 * Same as the full overload, with no team id, so the account's general team is used.
	 */
	public User registration(String email, String socialId, String firstName, String lastName, Account account, boolean flagActive, UsageTier usageTier, List<UserRole.Role> roles, boolean flagSendEmail, boolean isCGSignup, String userPassword) throws URISyntaxException{
		return registration(email, socialId, null, firstName, lastName, account, flagActive,
			usageTier, roles, flagSendEmail, isCGSignup, userPassword);
	}

	/**
	 * The email must be non-null because it is lowercased here. The user is fully persisted by
	 * doUserRegistration before any activation email is sent, so the email sees the saved user.
	 */
	public User registration(String email, String socialId, String teamId, String firstName, String lastName,
		Account account, boolean flagActive,
			UsageTier usageTier, List<UserRole.Role> roles,
			boolean flagSendEmail, boolean isCGSignup, String userPassword) throws URISyntaxException {

		if(usageTier == null) {
			// A null tier means the store's default tier; registerUser and verifyAndRegister rely
			// on this.
			usageTier = usageDao.findDefaultUsageTier();
		}
		// With no roles given, the user gets only USER.
		roles = (roles != null) ? roles : Collections.singletonList(UserRole.Role.USER);


		User user = User.builder()
			.userEmail(email.toLowerCase())
			.socialId(socialId)
			.firstName(firstName)
			.lastName(lastName)
			.account(account)
			.isEmailActivationRequired(flagActive)
			.isCGSignup(isCGSignup)
			.userPass(userPassword)
			.build();

		if(teamId != null) {
			// The team id arrives as text and is parsed with Long.valueOf, so a non-numeric value
			// throws NumberFormatException before anything is saved.
			user.setTeamId(Long.valueOf(teamId));
		}

		// The start date is now. For trial tiers, doUserRegistration computes the expiry from this
		// start date.
		UsageTierUser usageTierUser = UsageTierUser.builder()
			.user(user)
			.usageTier(usageTier)
			.startDate(new Timestamp(System.currentTimeMillis()))
			.build();

		user = doUserRegistration(user, usageTierUser, roles);

		if (flagSendEmail) {
			emailService.sendActivationEmail(user, authenticationSettingInfo.isSAMLEnabled());
		}
		return user;
	}

	/**
	 * Only the first account that findAll returns is checked. The method returns false when there
	 * is no account at all, and true when that account has at least one ADMIN.
	 */
	public boolean isFirstAdminRegistered() {
		Iterator<Account> accounts = accountDao.findAll().iterator();
		return accounts.hasNext() && hasAdmin(accounts.next());
	}

	private boolean hasAdmin(Account account){
		Long adminCount = userDao.countUserRoleByAccountId(account.getId(), UserRole.Role.ADMIN);
		// A null count from the store is treated as zero admins.
		return adminCount != null && adminCount > 0L;
	}

	/**
	 * Bootstraps the on-premise admin. It rejects an existing email, needs at least one account,
	 * and refuses if that first account already has an admin. It grants ADMIN and SYSTEM_ADMIN,
	 * uses the account's own tier, skips activation, and sends no email.
	 */
	public User registerFirstAdminUser(String userName) throws UserAlreadyExistsException, URISyntaxException {
		if (authService.isExistingEmail(userName)) {
			throw new UserAlreadyExistsException();
		}

		Account firstAccount;
		try {
			// On an empty store, iterator().next() throws NoSuchElementException, which is logged
			// and turned into RegistrationException.
			firstAccount = accountDao.findAll().iterator().next();
		}catch(NoSuchElementException nse){
			LOGGER.error("No default account found in on premise install. Cannot create admin user", nse);
			throw new RegistrationException();
		}

		if (hasAdmin(firstAccount)) {
			throw new RegistrationException();
		}
		// The builder only carries values into registration; any field not set here is passed on
		// as the builder leaves it.
		User newUser = User.builder()
				.userEmail(userName)
				.isEmailActivationRequired(false)
				.account(firstAccount)
				.build();
		List<UserRole.Role> roles = new ArrayList<>();
		roles.add(UserRole.Role.ADMIN);
		roles.add(UserRole.Role.SYSTEM_ADMIN);
		return registration(newUser.getUserEmail(), newUser.getSocialId(),
			newUser.getFirstName(), newUser.getLastName(), newUser.getAccount(),
				newUser.isEmailActivationRequired(), firstAccount.getUsageTier(),
				roles, false, newUser.isCGSignup(), newUser.getUserPass());
	}

	/**
	 * The order of steps matters. An account must exist before its general team can be looked up.
	 * The user must be saved before Intercom, thresholds and roles, which need its id. The
	 * UsageTierUser must be saved before findUsageTierByUserId reads it back.
	 */
	private User doUserRegistration(User newUser, UsageTierUser utu, List<UserRole.Role> roles) {

		newUser.setUserEmail(newUser.getUserEmail().toLowerCase());

		boolean isTeamAccount = false;
		String expiryDate = null;
		// For the trial tier, the expiry is the start date plus 7 days, formatted with the
		// DATE_TIME mask; a start on the 3rd gives an expiry on the 10th. Any other tier gets a
		// null expiry and a non-team account.
		if(utu.getUsageTier().getName().equalsIgnoreCase(RegistrationService.TRIAL_USAGE_TIER_NAME)) {
			Timestamp endDate = DateUtils.incrementDateTo(utu.getStartDate(), Calendar.DAY_OF_MONTH, RegistrationService.TRIAL_LENGTH);
			DateFormat df = new SimpleDateFormat(DateUtils.MaskType.DATE_TIME.toString());
			expiryDate = df.format(endDate);
			isTeamAccount = true;
		}
		// Only users without an account get a new one, named after their lowercased email.
		if (newUser.getAccount() == null) {
			try {
				Account userAccount = accountService.createAccount(
					newUser.getUserEmail(),
					expiryDate,
					utu.getUsageTier(),
					false,
					1,
					isTeamAccount);
				newUser.setAccount(userAccount);
			} catch (AccountAlreadyExistsException e) {

				// if this account exists even though the user is trying to sign-up, maybe the account exists because the admin is in the process of
				// creating this user
				Account existingAccount = accountDao.findOneByAccountNameIgnoreCase(newUser.getUserEmail());
				if(!existingAccount.isTeamAccount()) {
					// remove the account and re-create it
					accountDao.delete(existingAccount);

					try {
						Account userAccount = accountService.createAccount(
								newUser.getUserEmail(),
								expiryDate,
								utu.getUsageTier(),
								false,
								1,
								isTeamAccount);
						newUser.setAccount(userAccount);
					} catch (Exception e1) {
						LOGGER.error(e1.getMessage(), e1);
						throw new RegistrationException();
					}

				}
				else {
					// make the account with a 1 appended to the name so it isn't a duplicate
					try {
						Account userAccount = accountService.createAccount(
								newUser.getUserEmail() + "1",
								expiryDate,
								utu.getUsageTier(),
								false,
								1,
								isTeamAccount);
						newUser.setAccount(userAccount);
					} catch (Exception e1) {
						LOGGER.error(e1.getMessage(), e1);
						throw new RegistrationException();
					}
				}
			} catch (Exception e) {
				// Any other failure from createAccount is logged and ends registration with
				// RegistrationException before anything is saved.
				LOGGER.error("Error when trying to register the user", e);
				throw new RegistrationException();
			}
		}

		// With no team chosen, the user joins its account's general team.
		if(newUser.getTeamId() == null) {
			// find general team
			Long teamId = teamStore.findGeneralTeamForAccountId(newUser.getAccount().getId()).getId();
			newUser.setTeamId(teamId);
		}

		// The returned entity carries the generated id that the following steps use.
		User user = userDao.save(newUser);
		usageTierUserDao.save(utu);

		// register them in Intercom
		try {
			// Intercom failures are only logged, so registration continues without them.
			intercomService.createUserAsync(newUser.getUserEmail(), user.getId().toString(), user.isCGSignup(), user.getAccount());
		} catch (Exception ex) {
			LOGGER.error("Error registering user in intercom", ex);
		}
		configureDefaultThresholds(user);
		// The usage-tier link is read back from the store, and its start date seeds the first
		// monthly usage report.
		UsageTierUser usageTierUser =  usageTierUserDao.findUsageTierByUserId(user.getId());
		MonthlyUsageReport monthlyReport = monthlyReportService.createMonthlyUsageReport(usageTierUser.getStartDate(), usageTierUser);
		monthlyUsageReportStore.save(monthlyReport);
		// This replaces any existing roles with exactly the given list.
		userRoleService.deleteAndSetNewUserRoles(user.getId(), roles);

		return user;
	}

	/**
	 * Sends the same activation email that registration sends, using the current SAML setting.
	 */
	public void resendActivationEmail(User user) throws URISyntaxException {
		emailService.sendActivationEmail(user, authenticationSettingInfo.isSAMLEnabled());
	}

	/**
	 * A user with an account gets per-user thresholds through the account threshold service. A
	 * user without one gets the default Thresholds saved directly against the user.
	 */
	public void configureDefaultThresholds(User user) {
		if(user.getAccount() != null) {
			accountThresholdService.initializeUserThresholds( user.getAccount().getId(), user.getId());
		}
		else {
			// initialize thresholds here
			Thresholds thresholds = TresholdSettings.getDefaults();
			thresholds.setUser(user);
			thresholdsDao.save(thresholds);
		}
	}

	/**
	 * Before anything is removed, RAG collection ownership is handled with the acting admin's id.
	 * A user in a team account, or with no account, loses only the user row and the Intercom
	 * record; otherwise the user's whole account is deleted through AccountService. Activity
	 * records go last. A NullPointerException is logged as the user being already deleted and
	 * rethrown; any other failure becomes DeleteUserException.
	 */
	@Transactional
	public void deleteUserByIdAndEmail(Long userId, String userEmail, Long adminId) throws DeleteUserException {
		try {
			LOGGER.info("Attempting to delete user {}", userEmail);
			User userToDelete = userDao.findByUserEmailIgnoreCaseAndId(userEmail, userId);
			Account userAccount = userToDelete.getAccount();
			documentRagCollectionOwnershipService.handleUserDeletion(userToDelete, adminId);
			if(userAccount == null || userAccount.isTeamAccount()) {
				userDao.deleteById(userToDelete.getId());
				intercomService.deleteUserAsync(String.valueOf(userId));
			} else {
				accountService.deleteAccount(userAccount.getId());
			}

			userActivityService.deleteUser(userEmail);

			LOGGER.info("Deleted user {}", userEmail);
		} catch(NullPointerException e) {
			LOGGER.info("User {} already deleted", userEmail);
			throw new NullPointerException();
		} catch(Exception e) {
			LOGGER.error("Error deleting user {}", userEmail, e);
			throw new DeleteUserException();
		}
	}

	/**
	 * An invalid token returns false and changes nothing. Otherwise the user named in the token is
	 * activated, the form password is stored as a hash, and the token is deleted so it can't be
	 * used again.
	 */
	@Transactional
	public boolean processEmailConfirmationToken(RegisterForm registerForm) throws AccountExpiredException {
		if (!tokenService.isTokenValid(registerForm.getToken())) {
			return false;
		}

		AuthToken authToken = tokenService.getToken(registerForm.getToken());
		User user = userDao.findByUserEmailIgnoreCase(authToken.getEmail());
		user.setEmailActivationRequired(false);
		user.setUserPass(CryptUtil.hashPassword(registerForm.getPassword()));
		userDao.save(user);
		tokenService.deleteToken(authToken);

		return true;
	}

	/**
	 * Returns a message rather than throwing when the email already exists or is malformed; in
	 * that case the default error text is returned. An unknown account name throws
	 * AccountDoesNotExistException. The new user needs activation, gets the default tier and the
	 * USER role, and is sent an activation email.
	 */
	public String registerUser(String username, String accountName) throws AccountDoesNotExistException, URISyntaxException {
		String normal = "Error. Please check that the email is valid and that the user does not already exist";

		if (!authService.isExistingEmail(username) && ValidationUtils.isValidEmail(username)) {
			Account targetAcc = accountDao.findOneByAccountNameIgnoreCase(accountName);

			if (targetAcc == null) {
				throw new AccountDoesNotExistException();
			}

			// Account thresholds are created on demand before the capacity check.
			if (accountThresholdDao.findByAccountId(targetAcc.getId()) == null) {
				accountThresholdService.newAccountThresholds(targetAcc.getId());
			}

			if (accountService.isAccountMaxed(targetAcc.getId())) {
				throw new AccountMaxedException();
			}

			User newUser = User.builder()
				.userEmail(username)
				.isEmailActivationRequired(true)
				.account(targetAcc)
				.build();

			registration(newUser.getUserEmail(), newUser.getSocialId(),
				newUser.getFirstName(), newUser.getLastName(), newUser.getAccount(), newUser.isEmailActivationRequired(),
				null, null, true, newUser.isCGSignup(), newUser.getUserPass());

			// The user is looked up again by email to get the saved id for Intercom.
			intercomService.createUserAsync(username, userDao.findByUserEmailIgnoreCase(username).getId().toString(), targetAcc.getId().toString(), false, newUser.getAccount());
			normal = "User has been successfully created and added to the account " + accountName + ".";
		}
		return normal;
	}

	/**
	 * Throws before registering anyone if the account is unknown, or if insights permission is
	 * asked for on an account without insights enabled. The returned map holds only buckets that
	 * received at least one address.
	 */
	public Map<String, List<String>> registerMultipleUsers(UserRegistrationDTO userRegistration, String accountName, UserPermissionsDTO userPermissions)
			throws AccountDoesNotExistException, VTInsightsNotEnabledException, URISyntaxException {

		Account targetAcc = accountDao.findOneByAccountNameIgnoreCase(accountName);
		if (targetAcc == null) {
			throw new AccountDoesNotExistException();
		}
		if (!targetAcc.isVtinsightsEnabled() && userPermissions.isInsightsUserPermission()){
			throw new VTInsightsNotEnabledException();
		}

		AuthenticationSetting authenticationSetting = authenticationSettingDao.findOneByAccountid(targetAcc.getId());
		List<String> userList = new ArrayList<>();
		List<UserRole.Role> roleList = new ArrayList<>();

		// A null maxUsers means no limit. The counter starts from the account's current count of
		// USER-role users and grows only while a limit exists.
		Integer maxUsers = accountService.getMaxUsersLimit(targetAcc.getId());
		Long countUsers = userDao.countRoleByAccountId(targetAcc.getId(), UserRole.Role.USER);
		int counter = ((countUsers != null) ? countUsers.intValue() : 0);

		if (accountThresholdDao.findByAccountId(targetAcc.getId()) == null) {
			accountThresholdService.newAccountThresholds(targetAcc.getId());
		}

		HashMap<String, List<String>> response = new HashMap<>();

		if (!userRegistration.getUserNames().isEmpty()) {
			userList = Arrays.asList(userRegistration.getUserNames().split("\\r?\\n"));
			if(userPermissions.isUserPermission()) roleList.add(UserRole.Role.USER);
			if(userPermissions.isAdminPermission()) roleList.add(UserRole.Role.ADMIN);
			if(targetAcc.isVtinsightsEnabled() && userPermissions.isInsightsUserPermission()) roleList.add(UserRole.Role.VT_INSIGHTS_USER);
			if(userPermissions.isSystemAdminPermission()) roleList.add(UserRole.Role.SYSTEM_ADMIN);
			if(userPermissions.isShareCollectionsPermission()) roleList.add(UserRole.Role.SHARE_COLLECTIONS);
		}

		for (String userEmail : userList) {
			// Each address lands in the first bucket that applies, in this order: invalid,
			// existing, maxed, success. Addresses are checked untrimmed and trimmed only when the
			// user is built.
			if (!ValidationUtils.isValidEmail(userEmail)) {
				if (!response.containsKey(INVALID)) {
					response.put(INVALID, new ArrayList<>(Collections.singletonList(userEmail)));
				} else {
					response.get(INVALID).add(userEmail);
				}
			} else if (authService.isExistingEmail(userEmail)) {
				if (!response.containsKey(EXISTING)) {
					response.put(EXISTING, new ArrayList<>(Collections.singletonList(userEmail)));
				} else {
					response.get(EXISTING).add(userEmail);
				}
			} else if (maxUsers != null && (counter >= maxUsers && roleList.contains(UserRole.Role.USER))) { //user limit of the account reached
				if (!response.containsKey(MAXED)) {
					response.put(MAXED, new ArrayList<>(Collections.singletonList(userEmail)));
				} else {
					response.get(MAXED).add(userEmail);
				}
			} else {
				// Under SAML, the password is stored exactly as given, even if null, and no
				// activation is needed. Otherwise, a supplied password makes the user active at
				// once, and a missing password means email activation is required. The account
				// must have an authentication setting, since its type is read here.
				String password = userRegistration.getPassword();
				User newUser = (authenticationSetting.getAuthtype().equals("SAML")) ? User.builder()
								.userEmail(userEmail.trim())
								.userPass(password)
								.isEmailActivationRequired(false)
								.account(targetAcc)
								.build() : (password!= null) ? User.builder()
									.userEmail(userEmail.trim())
									.userPass(password)
									.isEmailActivationRequired(false)
									.account(targetAcc)
									.build() :
									User.builder().userEmail(userEmail.trim())
										.isEmailActivationRequired(true)
										.account(targetAcc)
										.build();

				// Uses the DTO's team id, the account's own tier, the shared role list, and the
				// DTO's choice about sending an email.
				registration(newUser.getUserEmail(), newUser.getSocialId(), userRegistration.getTeam(),
					newUser.getFirstName(), newUser.getLastName(), newUser.getAccount(), newUser.isEmailActivationRequired(),
						targetAcc.getUsageTier(), roleList, userRegistration.isFlagSendEmail(),
					newUser.isCGSignup(), newUser.getUserPass());

				intercomService.createUserAsync(userEmail, userDao.findByUserEmailIgnoreCase(userEmail).getId().toString(), targetAcc.getId().toString(),false, newUser.getAccount());

				if (!response.containsKey(SUCCESS)) {
					response.put(SUCCESS, new ArrayList<>(List.of(userEmail)));
				} else {
					response.get(SUCCESS).add(userEmail);
				}

				if (maxUsers != null) counter++;

			}
		}

		if (response.get(SUCCESS) != null)
			LOGGER.info("Successfully registered: {}", response.get(SUCCESS));
		if (response.get(MAXED) != null)
			LOGGER.info("Account is maxed, {} couldn't be registered", response.get(MAXED));
		if (response.get(EXISTING) != null)
			LOGGER.info("Following users already exist: {}", response.get(EXISTING));
		if (response.get(INVALID) != null)
			LOGGER.info("Following emails are not valid: {}", response.get(INVALID));


		// The whole bucket map is passed on for the activity record.
		userActivityService.multipleRegistration(response);
		return response;
	}

	/**
	 * Sections appear in a fixed order: maxed, invalid, existing, success. Each lists its
	 * addresses joined by ", " and ends in a line break. For {success:[a,b], existing:[c]} the
	 * text is "The following user(s) already exist on the system: c. Try to log in.<br/>We added
	 * the following user(s): a, b<br/>" with type WARNING.
	 */
	public Message registrationMessage(Map<String, List<String>> map) {
		Message message = new Message();
		StringBuilder result = new StringBuilder();
		boolean maxed = false, invalid = false, existing = false, success = false;

		if (map.containsKey(MAXED)) {
			for (int i = 0; i < map.get(MAXED).size(); i++) {
				if (i == 0) result.append("Account is maxed out, could not add: ").append(map.get(MAXED).get(i));
				else result.append(", ").append(map.get(MAXED).get(i));
			}
			maxed = true;
			result.append(BR_TAG);
		}

		if (map.containsKey(INVALID)) {
			for (int i = 0; i < map.get(INVALID).size(); i++) {
				if (i == 0) result.append("The following email(s) are not valid: ").append(map.get(INVALID).get(i));
				else result.append(", ").append(map.get(INVALID).get(i));
			}
			invalid = true;
			result.append(BR_TAG);
		}

		if (map.containsKey(EXISTING)) {
			for (int i = 0; i < map.get(EXISTING).size(); i++) {
				if (i == 0) result.append("The following user(s) already exist on the system: ").append(map.get(EXISTING).get(i));
				else result.append(", ").append(map.get(EXISTING).get(i));
			}
			existing = true;
			result.append(". Try to log in.<br/>");
		}

		if (map.containsKey(SUCCESS)) {
			for (int i = 0; i < map.get(SUCCESS).size(); i++) {
				if (i == 0) result.append("We added the following user(s): ").append(map.get(SUCCESS).get(i));
				else result.append(", ").append(map.get(SUCCESS).get(i));
			}
			success = true;
			result.append(BR_TAG);
		}

		// Success together with any problem gives WARNING, problems alone give DANGER, and
		// everything else gives SUCCESS. An empty map therefore yields SUCCESS with empty text.
		boolean warning = maxed || invalid || existing;

		if(success && warning) {
			message.setType(Message.Type.WARNING);
		} else if (warning) {
			message.setType(Message.Type.DANGER);
		} else  {
			message.setType(Message.Type.SUCCESS);
		}

		message.setFullMessage(result.toString());
		// The message is shown for 5000 ms, that is 5 seconds.
		message.setDurationMillis(5000);

		return message;

	}

	/**
	 * The existing-email check comes before the format check. REGISTERED is set to true before the
	 * attempt and reset to false if it fails. A TransactionSystemException is only written into
	 * the object; any other failure is written there and also rethrown as ScanServiceException.
	 */
	public void verifyAndRegister(ObjectNode object, String email, String content, RegistrationFlow regType, HttpServletRequest request) throws ScanServiceException {
		if (authService.isExistingEmail(email)) {

			object.put(REGISTERED, false);
			object.put(ERROR, "Email already registered");

		} else if (!ValidationUtils.isValidEmail(email)) {

			object.put(REGISTERED, false);
			object.put(ERROR, "Invalid email address");

		} else {
			object.put(REGISTERED, true);
			try {
				registerUser(object, email, content, regType, request);
			} catch (TransactionSystemException e) {
				//Check if ConstraintViolationException (including any non-caught validations)
				transactionSystemException(object, e);
			} catch (Exception e){
				object.put(REGISTERED, false);
				object.put(ERROR, e.getMessage());
				throw new ScanServiceException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Looks two causes deep. If that cause is a bean-validation ConstraintViolationException, the
	 * error is its violation messages joined by ", ". Otherwise the error is the exception's own
	 * message.
	 */
	private void transactionSystemException(ObjectNode object, Exception e) {
		object.put(REGISTERED, false);
		//Get information of the constraint violation and rollback cause
		if(e.getCause() != null && e.getCause().getCause() != null && e.getCause().getCause() instanceof  ConstraintViolationException) {
			ConstraintViolationException ce = (ConstraintViolationException) e.getCause().getCause();
			String errors = ce.getConstraintViolations().stream().map(ConstraintViolation::getMessage)
					.collect(Collectors.joining(", "));
			object.put(ERROR, errors);
		}
		else{
			object.put(ERROR, e.getMessage());
		}
	}

	/**
	 * The TEXT, URL and TRIAL flows mark the user as a CG signup with USER and ADMIN; other flows
	 * pass null roles, so only USER is given. After registering, a session is opened for the
	 * email, and URL or TEXT content starts a scan whose id is returned as "scanId".
	 */
	private void registerUser(ObjectNode object, String email, String content, RegistrationFlow regType, HttpServletRequest request) throws RegistrationServiceException {
		User u = User.builder().userEmail(email).isEmailActivationRequired(true).build();

		List<UserRole.Role> roles = null;
		if(regType != null && (regType.equals(RegistrationFlow.TEXT) || regType.equals(RegistrationFlow.URL)
			|| regType.equals(RegistrationFlow.TRIAL))){
			u.setCGSignup(true);
			roles = new ArrayList<>();
			roles.add(UserRole.Role.USER);
			roles.add(UserRole.Role.ADMIN);
		}

		try {
			registration(u.getUserEmail(), u.getSocialId(), u.getFirstName(), u.getLastName(),
				u.getAccount(), u.isEmailActivationRequired(), null, roles, true, u.isCGSignup(), u.getUserPass());

			userDao.findByUserEmailIgnoreCase(email);
			authService.createSession(email, request);

			if (content != null && regType == RegistrationFlow.URL) {
				// The URL is passed both as the scan's target and as its name.
				Scan newScan = scanService.createScanByURL(content, content, userDao.findByUserEmailIgnoreCase(email).getId());
				scanExecutor.fireApiSender(newScan);
				object.put("scanId", newScan.getId());
			} else if (content != null && regType == RegistrationFlow.TEXT) {
				TextFragment tf = new TextFragment();
				String title = content;
				// For example, 120 characters of text give a 96-character title plus "...", while
				// the full text is kept as the content.
				if(title.length() > MAX_TITLE_LENGTH) {
					title = title.substring(0, MAX_TITLE_LENGTH) + "...";
				}
				tf.setTextName(title);
				tf.setTextContent(content);
				Scan newScan = scanService.newTextScan(tf, title, userDao.findByUserEmailIgnoreCase(email).getId());
				scanExecutor.fireApiSender(newScan);
				object.put("scanId", newScan.getId());
			} else if (content != null && content.isEmpty()) {
			}

		} catch (NotFoundException e) {
			object.put(REGISTERED, false);
			object.put(ERROR, e.getMessage());
		} catch (TransactionSystemException e) {
			// Rethrown unwrapped so verifyAndRegister can pull constraint-violation messages from
			// it; any other exception is wrapped below.
			throw e;
		} catch (Exception ex) {
			throw new RegistrationServiceException("Error trying to register user ", ex);
		}
	}
}
