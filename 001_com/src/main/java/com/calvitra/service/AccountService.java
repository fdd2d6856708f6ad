/*
 * Manages accounts and their licences. It creates an account together with its licence,
 * authentication setting, thresholds, general team, empty whitelist, default watchwords and
 * default prompts. It also updates name, expiry, user limit, usage tier and VT Insights, and
 * deletes accounts along with their users' scans. Licence state is an expiry timestamp, an
 * optional user limit and a check value from LicenseTamperCheckService, and every expiry or limit
 * read goes through that check, so a failed check counts as expired with a zero limit. Most writes
 * load the account, change it, save it inside a transaction and then mirror the result to
 * IntercomService.
 */
package com.calvitra.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.domain.Account;
import com.calvitra.domain.AccountPrompts;
import com.calvitra.domain.AccountPromptsStore;
import com.calvitra.domain.AccountSettings;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.AccountWatchWords;
import com.calvitra.domain.AccountWatchWordsStore;
import com.calvitra.domain.AuthenticationSetting;
import com.calvitra.domain.AuthenticationSettingStore;
import com.calvitra.domain.Message;
import com.calvitra.domain.Prompt;
import com.calvitra.domain.ScanByEmailDomain;
import com.calvitra.domain.ScanByEmailDomainStore;
import com.calvitra.domain.ScanStore;
import com.calvitra.domain.SessionDetails;
import com.calvitra.domain.UsageTier;
import com.calvitra.domain.UsageTierStore;
import com.calvitra.domain.UsageTierUser;
import com.calvitra.domain.UsageTierUserStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserRoleStore;
import com.calvitra.domain.UserStore;
import com.calvitra.domain.dto.AccountConfigDTO;
import com.calvitra.domain.dto.EmailConfigDTO;
import com.calvitra.domain.dto.UserPermissionsDTO;
import com.calvitra.domain.dto.UserRegistrationDTO;
import com.calvitra.domain.scanresult.WatchWordEntry;
import com.calvitra.exceptions.AccountAlreadyExistsException;
import com.calvitra.exceptions.AccountDoesNotExistException;
import com.calvitra.exceptions.NotInFutureException;
import com.calvitra.exceptions.NotTeamAccountException;
import com.calvitra.exceptions.SetUsageTierAtAccountException;
import com.calvitra.exceptions.TooManyUsersException;
import com.calvitra.exceptions.VTInsightsNotEnabledException;
import com.calvitra.infrastructure.ProfileInfo;
import com.calvitra.service.intercom.IntercomService;
import com.calvitra.utils.DateUtils;

import jakarta.transaction.Transactional;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccountService {
	private static final Logger LOGGER = LoggerFactory.getLogger(AccountService.class);
	
	public static final String LARGE_WW_WARNING = " NOTE: Watchword list exceeds 3000 terms and may cause scan delays.";

	@Autowired
	private AccountStore accountDao;

	@Autowired
	private ScanByEmailDomainStore scanByEmailDao;

	@Autowired
	private UserStore userDao;
	
	@Autowired
	private ScanStore scanDao;

	@Autowired
	private AccountThresholdsService accountThresholdsService;

	@Autowired
	private IntercomService intercomService;

	@Autowired
	private RegistrationService registrationService;

	@Autowired
	private LicenseTamperCheckService licenseTamperCheck;

	@Autowired
	private UsageTierStore usageTierStore;

	@Autowired
	private UserStore userStore;

	@Autowired
	private UsageTierUserStore usageTierUserStore;

	@Autowired
	private UserManagementService userManagementService;
	
	@Autowired
	private AccountPromptsStore accountPromptsStore;
	
	@Autowired
	private AccountWatchWordsStore accountWatchWordsDao;

	@Autowired
	private UserRoleStore userRoleDao;

	@Autowired
	private UserRoleService userRoleService;

	@Autowired
	private TeamService teamService;

	@Autowired
	private ProfileInfo profileInfo;
	
	@Autowired
	private AuthenticationSettingStore authenticationSettingDao;
	
	@Autowired
	private IgnoreListService ignoreListService;

	@Autowired
	SessionDetails authService;
	
	public boolean isEmailAnalysisEnabled(long accountId, String domain) {
		return accountDao.isEmailAnalysisEnabled(accountId, domain);
	}

	public boolean isDomainEmailAnalysisEnabled(String domain) {
		return scanByEmailDao.isDomainEmailAnalysisEnabled(domain);
	}

	public Account findAccountByDomain(String domain) {
		return scanByEmailDao.findAccountByDomain(domain);
	}

	public boolean isAccountGoWidePremium(long accountId) {
		// orElseThrow means an unknown id raises NoSuchElementException instead of returning a
		// default.
		Account acct = accountDao.findById(accountId).orElseThrow();
		return isAccountGoWidePremium(acct);
	}

	private boolean isAccountGoWidePremium(Account acct) {
		// Premium status comes only from the account-level tier, never from any user's own tier.
		UsageTier ut = acct.getUsageTier();
		return ut.isPremium();
	}

	public boolean isAccountExpired(long accountId) {
		Account acct = accountDao.findById(accountId).orElseThrow();
		return isAccountExpired(acct);
	}

	/**
	 * Checks run in order: a null account is expired, then an invalid licence check is expired
	 * whatever the date, then a null expiry never expires. Otherwise the account is expired only
	 * once the current time is strictly past the expiry instant.
	 */
	private boolean isAccountExpired(Account acct) {
		if (acct == null) {
			return true;
		}
		// The account's license check must be valid
		if (licenseTamperCheck.isLicenseValid(acct)) { 
			if (acct.getExpiresOn() == null) {
				return false; // unlimited license
			}
			return System.currentTimeMillis() > acct.getExpiresOn().getTime();
		}
		else { // License check failed, indicating an invalid or tampered account license
			return true; // This will prevent access for invalid accounts
		}
	}

	public boolean isAccountExpiredByEmail(String userEmail) {
		User u = userDao.findByUserEmailIgnoreCase(userEmail);
		// A user with no account is never reported as expired here, so only account-bound users
		// are subject to licence expiry.
		if (u.getAccount() != null) {
			return isAccountExpired(u.getAccount());
		}
		return false;
	}

	/**
	 * Returns the stored limit, which is null for a licence without a user cap; isAccountMaxed
	 * treats null as no cap and the 0 returned for a failed check as full.
	 */
	public Integer getMaxUsersLimit(long accountId) {
		Account acct = accountDao.findById(accountId).orElseThrow();
		// The account's license check must be valid
		if (licenseTamperCheck.isLicenseValid(acct)) { 
			return acct.getMaxUsers();
		}
		else { // License check failed, indicating an invalid or tampered account license
			return 0; // This will prevent adding new users
		}
	}

	@Transactional
	public Account createAccount(String accountName, String expireDate, UsageTier usageTier, boolean emailEnabled, int maxUsers, boolean teamAccount) throws AccountAlreadyExistsException, NotInFutureException, ParseException, NotTeamAccountException {
		// Delegates with VT Insights disabled.
		return createAccount(accountName, expireDate, usageTier, emailEnabled, maxUsers, teamAccount, false);
	}

	@Transactional
	public Account createAccount(String accountName, String expireDate, UsageTier usageTier, boolean emailEnabled, int maxUsers, boolean teamAccount, boolean vtinsightsEnabled) throws AccountAlreadyExistsException, NotInFutureException, ParseException, NotTeamAccountException {
		// Both settings objects are built first, but the authentication setting can only be saved
		// once the account has its generated id.
		AuthenticationSetting authenticationSetting = new AuthenticationSetting();
		AccountSettings accountSettings = new AccountSettings();
		// make sure account does not already exist
		if (accountDao.findOneByAccountNameIgnoreCase(accountName) != null) {
			throw new AccountAlreadyExistsException();
		}	
		// A limit above one is only allowed for team accounts; e.g. maxUsers 3 with teamAccount
		// false throws, while 0 or 1 pass.
		if(maxUsers > 1 && !teamAccount) {
			throw new NotTeamAccountException();
		}
		// AI, RAG and streaming start switched off on an on-premise deployment and switched on
		// everywhere else.
		accountSettings.setAiEnabled(!profileInfo.isOnPremiseProfile());
		accountSettings.setRagEnabled(!profileInfo.isOnPremiseProfile());
		accountSettings.setStreamingEnabled(!profileInfo.isOnPremiseProfile());

		Account newAccount = Account.builder()
				.accountName(accountName)
				.scanByEmail(emailEnabled)
				.teamAccount(teamAccount)
				.allowUnregisteredEmail(true)
				.accountSettings(accountSettings)
				.vtinsightsEnabled(vtinsightsEnabled)
				.build();	
		newAccount.setTeamAccount(teamAccount);
		newAccount.setAllowUnregisteredEmail(true);
		// An expiry equal to the literal text "String" is handled like a blank one, giving a
		// licence with no expiry.
		if ((expireDate != null) && (!expireDate.isEmpty()) && (!expireDate.equals("String"))) {
			Timestamp timeStamp;
			if (expireDate.trim().length() == 10) { // length of a date-only value
				timeStamp = DateUtils.parseStringToTimestamp(expireDate, DateUtils.MaskType.DATE);
			}
			else {
				timeStamp = DateUtils.parseStringToTimestamp(expireDate, DateUtils.MaskType.DATE_TIME);
			}
			// A parsed expiry in the past throws NotInFutureException before anything is saved;
			// e.g. yesterday's date is refused.
			if (timeStamp.getTime() < System.currentTimeMillis()) {
				throw new NotInFutureException();
			}

			if (maxUsers == 0) // An userLimit value of 0 indicates an unknown number of users, meaning the user quantity was left blank, so save it as null in the database
				newAccount.setLicense(timeStamp, null, licenseTamperCheck.createLicenseCheck(timeStamp, null));
			else
				newAccount.setLicense(timeStamp, maxUsers, licenseTamperCheck.createLicenseCheck(timeStamp, maxUsers));
		}
		else {  // It's an unlimited license (no expiration date)
			// Same pairing as the dated branch: the limit is null when maxUsers is 0, and
			// createLicenseCheck always receives exactly the expiry and limit being stored.
			if (maxUsers == 0) // If no userLimit is specified
				newAccount.setLicense(null, null, licenseTamperCheck.createLicenseCheck(null, null));
			else
				newAccount.setLicense(null, maxUsers, licenseTamperCheck.createLicenseCheck(null, maxUsers));
		}

		newAccount.setUsageTier(usageTier);
		// On-premise deployments are marked SMTP-configured from the start.
		if (profileInfo.isOnPremiseProfile()) {
			newAccount.setSmtpConfigured(true);
		}
		// Saved before the dependent records because the authentication setting, thresholds and
		// Intercom company all need the generated account id.
		accountDao.save(newAccount);
		// New accounts always start with username/password authentication.
		authenticationSetting.setAuthtype(AuthenticationSetting.Scheme.USERNAME_PASSWORD.name());
		authenticationSetting.setAccountid(newAccount.getId());
		authenticationSettingDao.save(authenticationSetting);
		accountThresholdsService.newAccountThresholds(newAccount.getId());

		// The Intercom company is keyed by the account id as a string and carries the name,
		// formatted expiry and tier name.
		intercomService.createAccountAsCompanyAsync(
			newAccount.getId().toString(),
			newAccount.getAccountName(),
			newAccount.getExpiresOnFormatted(),
			newAccount.getUsageTier().getName()
		);

		teamService.createGeneralTeam(newAccount);

		List<String> emptyList = new ArrayList<String>();
		// An empty list gives the new account an empty whitelist through IgnoreListService.
		this.ignoreListService.updateAccountWhitelist(emptyList, newAccount, null);
		// Both default loaders catch and log their own errors. A missing or malformed resource
		// therefore leaves the account without defaults but does not abort creation.
		this.createDefaultWatchWords(newAccount);
		this.createDefaultAccountPrompts(newAccount);

		return newAccount;
	}	

	/**
	 * Builds one AccountPrompts record from a bundled JSON resource. Each category node's
	 * category, description and order are copied onto every prompt nested under it, so a category
	 * with three prompts yields three Prompt objects carrying the same category fields.
	 */
	private void createDefaultAccountPrompts(Account newAccount) {
		try { 
			ObjectMapper objectMapper = new ObjectMapper();
			InputStream inputStream = getClass().getClassLoader().getResourceAsStream("data/Default_VT_Writer_Prompts_v6.json");
			JsonNode root = objectMapper.readTree(inputStream);

			List<Prompt> prompts = new ArrayList<>();

			// Without an accountPromptList key the prompt list stays empty, and an empty
			// AccountPrompts record is still saved.
			if (root.has("accountPromptList")) {
				for (JsonNode node : root.path("accountPromptList")) {
					String category = node.path("category").asText();
					String categoryDescription = node.path("categoryDescription").asText();
					long categoryOrder = node.path("categoryOrder").asLong();

					for (JsonNode promptNode : node.path("prompts")) {
						// treeToValue maps the prompt's own fields; the category fields set
						// afterwards replace any values of the same name in the prompt node.
						Prompt prompt = objectMapper.treeToValue(promptNode, Prompt.class);
						prompt.setCategory(category);
						prompt.setCategoryDescription(categoryDescription);
						prompt.setCategoryOrder(categoryOrder);
						prompts.add(prompt);
					}
				}
			}
			AccountPrompts accountPrompts = AccountPrompts.builder()
					.account(newAccount)
					.description("Default Account Prompts")
					.lastModified( new Timestamp(System.currentTimeMillis()))
					.prompts(prompts)
					.build();
			
			accountPromptsStore.save(accountPrompts);
		} catch (Exception e) {
			LOGGER.error("Error creating default Account Prompts. {}", e.getMessage());
		}
	}

	/**
	 * Loads watchwords from a bundled CSV whose first line is a header. Each later line becomes
	 * one WatchWordEntry, and all entries are saved together in a single AccountWatchWords record.
	 */
	private void createDefaultWatchWords(Account newAccount) {
		try { 
			ClassLoader classLoader = getClass().getClassLoader();
			InputStream inputStream = classLoader.getResourceAsStream("data/default-ww.csv");

			try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {

				boolean firstLine = true;
				List<WatchWordEntry> entries = new ArrayList<>();
				// count numbers data rows from 1, so the first row after the header gets order 1.
				int count = 0;
				String line;

				while ((line = reader.readLine()) != null) {
					if (firstLine) {
						firstLine = false;
						continue;
					}
					count++;

					// This is a plain comma split, and String.split drops trailing empty fields;
					// the padding step restores those missing trailing columns.
					String[] lineValues = line.split(",");
					entries.add(transformCSVLineIntoWatchWordEntry(lineValues, count));

				}
				AccountWatchWords accountWatchWords = AccountWatchWords.builder()
						.account(newAccount)
						.description("Default Watchword")
						.lastModified( new Timestamp(System.currentTimeMillis()))
						.entries(entries)
						.build();

				accountWatchWordsDao.save(accountWatchWords);
			}
		} catch (Exception e) {
			LOGGER.error("Error creating default Watchwords. {}", e.getMessage());
		}
	}

	/**
	 * Pads or truncates the split values to exactly six columns so later indexes never go out of
	 * bounds. E.g. a row with four values gets empty strings for language and replacements, and
	 * values beyond the sixth are ignored.
	 */
	private WatchWordEntry transformCSVLineIntoWatchWordEntry(String[] lineValues, int order) {
		final int EXPECTED_LENGTH = 6;
		String[] padded = new String[EXPECTED_LENGTH];

		for (int i = 0; i < EXPECTED_LENGTH; i++) {
			padded[i] = (i < lineValues.length) ? lineValues[i] : "";
		}

		return getWatchWordEntry(order, padded);
	}

	/**
	 * Column order is category, pattern, description, case flag, language, replacements.
	 */
	private static WatchWordEntry getWatchWordEntry(long order, String[] padded) {
		WatchWordEntry entry = new WatchWordEntry();

		String category = padded[0];
		String word = padded[1];
		String description = padded[2];
		// Only the text true, in any case, turns case sensitivity on; a blank or any other value
		// means case-insensitive.
		boolean isCaseSensitive = padded[3].equalsIgnoreCase("true");
		String language = padded[4];
		// Replacements are pipe-separated; an empty column gives a one-element list holding an
		// empty string, since splitting an empty string returns that single element.
		List<String> changeTo = Arrays.asList(padded[5].split("\\|"));

		entry.setGroup(category);
		entry.setPattern(word);
		entry.setDescription(description);
		entry.setCaseSensitive(isCaseSensitive);
		entry.setLanguage(language);
		entry.setChangeTo(changeTo);
		entry.setOrder(order);
		return entry;
	}

	@Transactional
	public Message createAccount(AccountConfigDTO accountConfig, UserRegistrationDTO userRegistration,
			UserPermissionsDTO permissions, EmailConfigDTO emailConfig) throws NotInFutureException, ParseException, AccountAlreadyExistsException, NotTeamAccountException, AccountDoesNotExistException, VTInsightsNotEnabledException, URISyntaxException {
		// The account is created first, and then users are registered under its name. If domains
		// were given, they are applied last and their result is appended to the message's normal
		// text, all within one transaction.
		Account newAccount = createAccount(accountConfig.getAccountName(), accountConfig.getExpireDate(),
				accountConfig.getUsageTier(), emailConfig.isEmailEnabled(), accountConfig.getMaxUsers(),
				accountConfig.isTeamAccount(), accountConfig.isVtiEnabled());
		// register new users to account
		Message userMessage = registrationService.registrationMessage(registrationService.registerMultipleUsers(userRegistration, accountConfig.getAccountName(), permissions));		
		// With a null or empty domain list the domain step is skipped, leaving the account with no
		// email-scan domains.
		if (emailConfig.getEmailList() != null && !emailConfig.getEmailList().isEmpty()) { 
			// add authorized domain list			
			userMessage.setNormal(userMessage.getNormal() + editDomainList(newAccount.getId(), emailConfig.getEmailList(), false));
		}

		return userMessage;
	}

	@Transactional
	public String setUsageTierForAccount(long accountId, String usageTier) throws SetUsageTierAtAccountException, AccountDoesNotExistException {
		// Sets the account tier, then moves each user to it and reports counts. E.g. five users
		// where three are moved, one is already there and one has no UsageTierUser give total 5,
		// changed 3, already 1, failed 1.
		UsageTier usageTierWanted = usageTierStore.findOneByNameIgnoreCase(usageTier);
		List<String> changed = new ArrayList<>();
		List<String> alreadyThere = new ArrayList<>();
		List<String> failed = new ArrayList<>();

		// An unknown tier name is rejected before any change is made.
		if (usageTierWanted == null) {
			throw new SetUsageTierAtAccountException();
		}
		try {
			updateUsageTier(accountId, usageTierWanted);
			List<User> allUsers = userStore.findByAccountId(accountId);
			allUsers.forEach(u -> {
				UsageTierUser utu = usageTierUserStore.findUsageTierByUserId(u.getId());
				if (utu == null) {
					LOGGER.info("user {} has no usage tier", u.getUserEmail());					
					failed.add(u.getUserEmail());
				}
				else {
					UsageTier currentUsageTier = utu.getUsageTier();
					// A UsageTierUser whose tier is null is only logged and lands in none of the
					// three lists, so the counts can add up to less than the total.
					if (currentUsageTier != null) {
						if (!currentUsageTier.getId().equals(usageTierWanted.getId())) {
							try {
								// A false result and a SetUsageTierAtAccountException from
								// changeUserTier both count as failed without stopping the loop
								// over the remaining users.
								if(userManagementService.changeUserTier(u, usageTierWanted, null)) {
									changed.add(u.getUserEmail());						
								}	
								else {
									failed.add(u.getUserEmail());
								}
							} catch (SetUsageTierAtAccountException e1) {								
								failed.add(u.getUserEmail());	
							}
						}
						else {
							alreadyThere.add(u.getUserEmail());
						}
					}
					else {
						LOGGER.info("usage tier for user {} is null", u.getUserEmail());					
					}
				}
			});
			return "total users: " + allUsers.size() + "; changed tier: " + changed.size() + "; already at correct tier : " + alreadyThere.size() + "; failed: " + failed.size();
		}
		catch(AccountDoesNotExistException e) {
			throw e;
		}
	}

	/**
	 * Sets the tier and, when it is the FREE tier, resets both retention settings through
	 * resetAutoDeleteScans before saving.
	 */
	public Account updateUsageTier(long accountId, UsageTier tier) throws AccountDoesNotExistException {
		Account account = accountDao.findById(accountId).orElseThrow();
		if (account == null)
			throw new AccountDoesNotExistException();
		account.setUsageTier(tier);

		// The FREE tier lookup ignores case, but its name is then compared with the new tier's
		// name using an exact equals.
		if (tier.getName().equals(usageTierStore.findOneByNameIgnoreCase("FREE").getName())) {
			resetAutoDeleteScans(account);
		}

		accountDao.save(account);

		return account;
	}

	@Transactional
	public void deleteAccount(long accountId) {
		List<String> userIds = new ArrayList<String>();
		
		for(User user : userDao.findByAccountId(accountId)) {
			// delete all scans belonging to all users in the account
			scanDao.deleteAllByUserId(user.getId());
			// User ids are collected as strings for the Intercom call below. The account name is
			// read in that same call before the delete, since after the delete the lookup would
			// throw.
			userIds.add(String.valueOf(user.getId()));			
		}

		// delete account from intercom
		intercomService.deleteUsersAndAccount(userIds, accountDao.findById(accountId).orElseThrow().getAccountName());
		// delete the account
		accountDao.deleteAccountsWithAccountIds(List.of(accountId));
	}

	/**
	 * Update account license
	 *
	 * @param accountId
	 * @param expireDate
	 * @param maxUsers
	 * @param scanByEmail
	 * @return 
	 * @throws AccountAlreadyExistsException
	 * @throws NotInFutureException
	 * @throws AccountDoesNotExistException
	 * @throws ParseException
	 * @throws TooManyUsersException
	 * @throws NotTeamAccountException 
	 */
	@Transactional
	public Account updateAccount(long accountId, String accountName, String expireDate, int maxUsers, boolean scanByEmail)
			throws AccountAlreadyExistsException, NotInFutureException, AccountDoesNotExistException,
			ParseException, TooManyUsersException, NotTeamAccountException {
		
		Timestamp ts = null;

		// A limit above one requires the stored account to already be a team account; e.g.
		// maxUsers 2 on a single-user account throws NotTeamAccountException.
		if(maxUsers > 1 && !accountDao.findById(accountId).orElseThrow().isTeamAccount()) {
			throw new NotTeamAccountException();
		}

		// A blank expiry means no expiry; expireDate must not be null here. A 10-character value
		// is parsed as a date, and anything longer as a date and time.
		if (!expireDate.isEmpty()) {
			if (expireDate.trim().length() == 10) // length of a date-only value
				ts = DateUtils.parseStringToTimestamp(expireDate, DateUtils.MaskType.DATE);
			else
				ts = DateUtils.parseStringToTimestamp(expireDate, DateUtils.MaskType.DATE_TIME);

			if (ts.getTime() < System.currentTimeMillis()) {
				throw new NotInFutureException();
			}
		}
		else { // This is unlimited account license (no expiration date)
			ts = null;
		}

		return updateAccount(accountId, accountName, ts, maxUsers, scanByEmail);
	}

	@Transactional
	public Account updateAccount(long accountId, String accountName, Timestamp timeStamp, int maxUsers, boolean scanByEmail) throws NotInFutureException,
	AccountDoesNotExistException, TooManyUsersException, AccountAlreadyExistsException {
		// Keeps the account's current VT Insights flag by reading it before delegating.
		return updateAccount(accountId, accountName, timeStamp, maxUsers, scanByEmail, accountDao.findById(accountId).orElseThrow().isVtinsightsEnabled());
	}

	@Transactional
	public Account updateAccount(long accountId, String accountName, Timestamp timeStamp, int maxUsers, boolean scanByEmail, boolean vtinsightsEnabled) throws NotInFutureException,
			AccountDoesNotExistException, TooManyUsersException, AccountAlreadyExistsException {

		Account account = accountDao.findById(accountId).orElseThrow();
		if (account == null) {
			throw new AccountDoesNotExistException();
		}

		// Use the passed timeStamp parameter directly and bypass the parsing logic.
		if (timeStamp != null) {
			if (timeStamp.getTime() < System.currentTimeMillis()) {
				throw new NotInFutureException();
			}
		}
		Long numberOfUsers = userDao.countUserRoleByAccountId(accountId, UserRole.Role.USER); // This return only users with "USER" roles.
		// A limit of 0 means no cap and skips the count check. Otherwise more USER-role users than
		// the new limit is refused: e.g. 4 users with maxUsers 3 throws, while maxUsers 4 is
		// accepted.
		if (numberOfUsers > maxUsers && maxUsers != 0) {
			throw new TooManyUsersException();
		}
		else {
			// Handle maxUsers case.
			if (maxUsers == 0) {
				// Limit 0 is stored as null, and the check value is recomputed from the new expiry
				// and limit.
				account.setLicense(timeStamp, null, licenseTamperCheck.createLicenseCheck(timeStamp, null));
			}
			else {
				account.setLicense(timeStamp, maxUsers, licenseTamperCheck.createLicenseCheck(timeStamp, maxUsers));
			}
		}

		// Uniqueness is looked up only when the name differs from the stored one, so resubmitting
		// the identical name skips the lookup; the lookup itself ignores case.
		if (!accountName.equals(account.getAccountName())) {
			if (accountDao.findOneByAccountNameIgnoreCase(accountName) != null) {
				throw new AccountAlreadyExistsException();
			}
		}

		account.setAccountName(accountName);
		account.setScanByEmail(scanByEmail);
		account.setVtinsightsEnabled(vtinsightsEnabled);

		// Turning VT Insights off also strips the VT Insights user role from every user in the
		// account.
		if (vtinsightsEnabled == false) {
			disableRoleForUsersInAccount(accountId);
		}

		account = accountDao.save(account);
		// Intercom receives the saved account and the new expiry, which is null for a licence
		// without expiry.
		intercomService.updateAccount(Long.toString(accountId), account.getAccountName(), timeStamp, account);
		return account;
	}

	/**
	 * @param accountId
	 * @return true if account has no available spaces for additional useRs
	 */
	public boolean isAccountMaxed(long accountId) {
		// Returns true when the USER-role count reaches or exceeds the limit; e.g. limit 5 with 5
		// users is maxed. A null limit is never maxed, and the 0 returned for a failed licence
		// check makes any count maxed.
		Integer maxUser = getMaxUsersLimit(accountId);
		if (maxUser != null) {
			Long countLong = userDao.countRoleByAccountId(accountId, UserRole.Role.USER);
			Integer countUsers = (countLong != null ? countLong.intValue() : null);
			if (countUsers != null) {
				if (countUsers.compareTo(maxUser) >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Edits an account to associate the given values.
	 * 
	 * @param accountId
	 * @param newAccountName
	 * @param newExpDate
	 * @param newUsageTier
	 * @param newMaxUsers
	 * @return A result message
	 * @throws AccountAlreadyExistsException
	 * @throws NotInFutureException
	 * @throws ParseException
	 * @throws AccountDoesNotExistException
	 * @throws TooManyUsersException 
	 * @throws SetUsageTierAtAccountException 
	 * @throws NotTeamAccountException 
	 */
	@Transactional(rollbackOn = Exception.class)
	public String editAccountLicense(Long accountId, String newAccountName, String newExpDate, String newUsageTier, int newMaxUsers)
			throws AccountAlreadyExistsException, NotInFutureException, ParseException, AccountDoesNotExistException,
			TooManyUsersException, SetUsageTierAtAccountException, NotTeamAccountException {

		// The account must exists
		if (accountDao.findById(accountId).isEmpty())
			throw new AccountDoesNotExistException();

		// The current scan-by-email flag is carried over because updateAccount also writes that
		// field. rollbackOn = Exception.class makes checked exceptions from updateAccount, such as
		// TooManyUsersException, also roll back the tier changes already made by
		// setUsageTierForAccount, since Jakarta transactions otherwise roll back only on unchecked
		// exceptions.
		boolean scanByEmail = accountDao.findById(accountId).orElseThrow().getScanByEmail();	
		// NOTE: This step must be performed first otherwise it would update
		//the account's name and expiration date even if the new account's usage
		//tier limits are smaller than the accounts current limits.
		String response = setUsageTierForAccount(accountId, newUsageTier);
		// Update expiration date, account name, and the maximum number of users allowed for an account. 
		updateAccount(accountId, newAccountName, newExpDate, newMaxUsers, scanByEmail);
		
		// The tier summary from setUsageTierForAccount is appended directly after the fixed
		// sentence.
		return "The account's license has been updated with all the specified settings." + response;
	} // editAccountLicense

	@Transactional
	public void enableEmail(Long accountId, boolean enableEmail) {
		Account target = accountDao.findById(accountId).orElseThrow();
		target.setScanByEmail(enableEmail);
		accountDao.save(target);		
	}

	@Transactional
	public List<String> getEmailDomains(Long accountId) {
		 return scanByEmailDao.findEmailDomainsByAccountId(accountId);					
	}

	@Transactional
	public String editDomainList(Long accountId, List<String> newEmailDomains, boolean acceptUnregistered) {
		List<String> oldEmailDomainList = scanByEmailDao.findEmailDomainsByAccountId(accountId);
		// The set drops exact duplicates before trimming, so values that differ only in
		// surrounding spaces are each processed.
		Set<String> newEmailDomainList = new HashSet<String>(newEmailDomains);
		Account acc = accountDao.findById(accountId).orElseThrow();
		//check if email server is enabled
		if(acc.getScanByEmail() != null && acc.getScanByEmail() == false) {
			return "The email server is disabled. Please enable it in order to change the email settings.";
		}
		else {
			acc.setAllowUnregisteredEmail(acceptUnregistered);
			accountDao.save(acc);			
		}
		StringBuilder response = new StringBuilder();//cant be immutable string

		for(String newDomain : newEmailDomainList) {
			newDomain = newDomain.trim();
			// Invalid names are reported in the response and skipped.
			if(!validDomain(newDomain)) {
				response.append(newDomain + " was not added as its invalid.");
				continue;
			}			
			ScanByEmailDomain checkDomain = scanByEmailDao.findByDomainNameIgnoreCase(newDomain);
			

			// It does not exist at all then
			if(!oldEmailDomainList.contains(newDomain) && checkDomain == null) {
				ScanByEmailDomain nwD = ScanByEmailDomain.builder()
						.account(acc)
						.domainName(newDomain)
						.build();
				scanByEmailDao.save(nwD);
			}else if (checkDomain != null && !checkDomain.getAccount().getId().equals(acc.getId())) {
				response.append(newDomain + " already exists for another account.");
				continue;
			}else { //That leaves newDomain being in its old state. Meaning in oldList and new list. Remove from oldList to delete later.
				oldEmailDomainList.remove(newDomain);
			}
		}

		// Anything still in the old list was not resubmitted and is deleted.
		for (String oldDomain : oldEmailDomainList) {
			ScanByEmailDomain targetForDeletion = scanByEmailDao.findByDomainNameIgnoreCase(oldDomain);
			scanByEmailDao.delete(targetForDeletion);
		}

		String responseString = response.toString();
		// Messages for skipped domains are concatenated without separators; an empty result yields
		// the success sentence.
		return responseString.isEmpty() ? "All email domains were succesfully added." : responseString;
	}


	@Transactional
	public void setRetentionPeriod(Long accountId, int retentionDays, int emailRetentionDays) {
		Account target = accountDao.findById(accountId).orElseThrow();	
		// Only the two retention values are changed and no save is called, so the change reaches the
		// database through the transaction flushing the loaded entity.
		AccountSettings settings = target.getAccountSettings();
		if (settings == null) {
			target.setAccountSettings(new AccountSettings(retentionDays, emailRetentionDays));
		}
		else {
			settings.scanRetentionDays = retentionDays;
			settings.scanByEmailRetentionDays = emailRetentionDays;
		}
	}

	@Transactional
	public void enableTeamAccount(Long accountId, boolean teamAccount) throws NotTeamAccountException {
		Account target = accountDao.findById(accountId).orElseThrow();
		// Switching team mode off is refused when more than one USER-role user exists. When it
		// succeeds, the limit drops to 1 and the expiry is kept.
		if(userDao.countUserRoleByAccountId(target.getId(), UserRole.Role.USER) > 1 && !teamAccount) {
			throw new NotTeamAccountException();
		}
		target.setTeamAccount(teamAccount);
		if(!teamAccount) {
			target.setLicense(target.getExpiresOn(), 1, target.getLicenseCheck());
		}
		accountDao.save(target);

	}


	public boolean validDomain(String domain) {
		//accepts bare domain names only, not URIs
		String pattern = "^(?!:\\/\\/)([a-zA-Z0-9-]+\\.){0,5}[a-zA-Z0-9-][a-zA-Z0-9-]+\\.[a-zA-Z]{2,64}?$";
		return domain.matches(pattern);
	}


	public void resetAutoDeleteScans(Account account) {
		// Both scan and email-scan retention days are set to -1 on the settings object; the caller
		// is responsible for saving the account.
		account.getAccountSettings().scanByEmailRetentionDays = -1;
		account.getAccountSettings().scanRetentionDays = -1;		
	}

	@Transactional
	public void setVTInsights(Long accountId, boolean enableVTI) {
		// Each user's current roles are reread and written back, with admins gaining the VT
		// Insights user role when enabling. When disabling, that role is removed from all users
		// after the account is saved.
		Account target = accountDao.findById(accountId).orElseThrow();
		target.setVtinsightsEnabled(enableVTI);
		for (User user : userDao.findByAccountId(target.getId())) {
			List<UserRole> userRoleList = userRoleDao.findByUserId(user.getId());
			List<UserRole.Role> roleList = new ArrayList<>();

			for (UserRole userRole : userRoleList) {
				roleList.add(userRole.getRole());
			}
			
			// Admins gain the role only if they lack it, so the list never gets a duplicate;
			// non-admins are rewritten unchanged.
			if (roleList.contains(UserRole.Role.ADMIN) && roleList.contains(UserRole.Role.VT_INSIGHTS_USER) == false && enableVTI == true)
				roleList.add(UserRole.Role.VT_INSIGHTS_USER);
			
			userRoleService.deleteAndSetNewUserRoles(user.getId(), roleList);
		}
		accountDao.save(target);
		if (enableVTI == false) {
			disableRoleForUsersInAccount(accountId);
		}
	}
	
	// If VTI is disabled in Account, the "VT Insights User" role cannot be given to any user in that account
	private void disableRoleForUsersInAccount(Long accountId) {
		// Deletes the role by name per user, so users without it are unaffected.
		List<User> accountUsers = userDao.findByAccountId(accountId);
		for (User user : accountUsers) {
			userRoleDao.deleteRoleByUserIdAndRoleName(UserRole.Role.VT_INSIGHTS_USER, user.getId());
		}
	}

	public boolean checkForDuplicateDomainAccountCreation (List<String> emailList) {
		// Returns true if any submitted domain is already stored for any account. Stored values
		// have carriage returns removed, and matching is exact and case-sensitive.
		List<Account> accounts = accountDao.findAll();
		for (Account a : accounts) {
			List<String> emails = cleanEmailList(scanByEmailDao.findEmailDomainsByAccountId(a.getId()));
			for (String email : emails) {
				if (emailList.contains(email)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean checkForDuplicateDomainEdit (List<String> emailList, Long accountId) {
		// Same check as for account creation, but domains this account already has are excluded.
		// E.g. existing [a.com] and submitted [a.com, b.com] checks only b.com; if nothing is new,
		// it returns false without scanning other accounts.
		List<String> existingDomains = cleanEmailList(scanByEmailDao.findEmailDomainsByAccountId(accountId));
		List<String> newDomains = new ArrayList<>();
		for (String d : emailList) {
			if (!existingDomains.contains(d)) {
				newDomains.add(d);
			}
		}
		if (newDomains.isEmpty())
			return false;
		List<Account> accounts = accountDao.findAll();
		for(Account a : accounts) {
			List<String> emails = cleanEmailList(scanByEmailDao.findEmailDomainsByAccountId(a.getId()));
			for (String email : emails) {
				if (newDomains.contains(email)) {
					return true;
				}
			}
		}
		return false;
	}

	//Some email formats have a \r at the end, if that's the case remove it.
		public static List<String> cleanEmailList(List<String> list) {
			// Returns a new list with every carriage return removed, wherever it appears in the
			// value.
			return list.stream()
					.map(e -> e.replace("\r", ""))
					.collect(Collectors.toList());
		}
}
