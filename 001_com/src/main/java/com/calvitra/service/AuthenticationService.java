package com.calvitra.service;

import com.calvitra.domain.AuthToken;
import com.calvitra.domain.Operation;
import com.calvitra.domain.SessionDetails;
import com.calvitra.domain.TresholdSettings;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserRole.Role;
import com.calvitra.domain.UserRoleStore;
import com.calvitra.domain.UserStore;
import com.calvitra.exceptions.AccountExpiredException;
import com.calvitra.exceptions.IntercomUserHashException;
import com.calvitra.helper.AuthenticationSettingInfo;
import com.calvitra.infrastructure.ProfileInfo;
import com.calvitra.service.intercom.IntercomService;
import com.calvitra.service.intercom.ReadabilityIntercomConfig;
import com.calvitra.utils.CryptUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.net.URISyntaxException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mail.MailException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolderStrategy;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.stereotype.Service;

/**
 * Service for implementing authentication and user management related logic.
 */
@Service
public class AuthenticationService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationService.class); 
	public static final String ARG_SESSION_IS_SOCIAL = "isSocialID";
	private static final String IS_WEB_APP = "web-app";
    private static final String IS_ADD_IN = "add-in";
	public static final String ARG_SESSION_USER_ID = "userId";
	public static final String ARG_SESSION_USER_EMAIL = "email";
	public static final String ARG_SESSION_TEAM_ACCOUNT = "teamAccount";
	public static final String ARG_SESSION_INSIGHTS_ENABLED = "vtinsightsEnabled";
	public static final String ARG_SESSION_ACCOUNT_TYPE = "accountType";
	public static final String ARG_SESSION_USER_HASH = "userHash";
	public static final String ARG_SESSION_COMPANY_NAME = "companyName";
	public static final String ARG_SESSION_COMPANY_ID = "companyId";
	public static final String EXPIRY_DATE = "expiryDate";
	public static final String EMAIL_SUPPORT = "emailSupport";
	public static final String PLAN_NAME = "planName";
	public static final Random random = new Random();
	private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	
	public static final int USER_VALID = 0;
	public static final int USER_INVALID = 1;
	public static final int USER_NOT_AUTHENTICATED = 2;
	public static final int USER_ACCOUNT_EXPIRED = 3;
	public static final int USER_NO_ROLES = 4;
	public static final int USER_TEMP_PASSWORD = 5;

	public static final String EMAIL_ADDRESS = "emailAddress";
	
	@Autowired
	private TokenService tokenService;
	
	@Autowired
	private EmailService emailService;
	
	@Autowired
	private UserStore userDao;
	
	@Autowired
	private UsageTierService usageTierService;
	
	@Autowired
	private TresholdSettings tresholdSettings;
	
	@Autowired
	private RegistrationService registrationService;
	
	@Autowired
	private IntercomService intercomService;
	
	@Autowired
	private UserRoleStore userRoleDao;
	
	@Autowired
	private AccountService accountService;

	@Autowired
	private UserActivityService activityService;

	@Autowired
	@Qualifier("sessionRegistry")
	public SessionRegistry sessionRegistry;

	public SessionRegistry getSessionRegistry() {
		return sessionRegistry;
	}

	@Autowired
	private ProfileInfo profileInfo;

	@Autowired
	private SessionDetails sessionDetails;

	@Autowired
	private AuthenticationSettingInfo authenticationSettingInfo;
	
	@Autowired
	private ReadabilityIntercomConfig intercomConfig;

	/**
	 * Validates user information.
	 * 
	 * @param userEmail
	 * @param userPassword
	 * @return
	 */
	public int validateUser(String userEmail, String userPassword) {
		return validateUser(userEmail, userPassword, false);
	}

	/**
	 * Validates user information.
	 * 
	 * @param userEmail
	 * @param userPassword
	 * @param fromAddIn
	 * @return
	 */
	public int validateUser(String userEmail, String userPassword, Boolean fromAddIn) {
		try {
			final User user = userDao.findByUserEmailIgnoreCase(userEmail);
			if (user == null) {
				// perform a false validation to prevent timing attacks
				CryptUtil.checkHashedPassword(userPassword,
						"$2a$12$xtnJ6ZkWbbsRvkxIivH8LO021UHHbb4GrpvKlMr07pA" + generateRandomHash());
				return USER_INVALID;
			}
			// Check if the password is temporary
			final boolean isTemporaryPassword = user.getTempPassword() != null && CryptUtil.checkHashedPassword(userPassword, user.getTempPassword());
			if (isTemporaryPassword) {
				return USER_TEMP_PASSWORD;
			}
			final boolean isPasswordValid = CryptUtil.checkHashedPassword(userPassword, user.getUserPass());
			if (!isPasswordValid) {
				return USER_INVALID;
			}
			final List<UserRole> userRoles = userRoleDao.findByUserId(user.getId());
			if (userRoles.isEmpty()) {
				return USER_NO_ROLES;
			}
			if (user.isEmailActivationRequired()) {
				return USER_NOT_AUTHENTICATED;
			}
			final boolean isAccountExpired = user.getAccount() != null && accountService.isAccountExpired(user.getAccount().getId());
			if (!isAccountExpired) {
				return USER_VALID;
			}
			if (fromAddIn) {
				return USER_ACCOUNT_EXPIRED;
			}
			if (accountService.isAccountGoWidePremium(user.getAccount().getId())) {
				return USER_VALID;
			}
			final boolean isAdminOrSysAdmin = isAdminOrSysAdmin(userRoles);
			if (isAdminOrSysAdmin) {
				return USER_VALID;
			}
			return USER_ACCOUNT_EXPIRED;
		} catch (Exception ex) {
			LOGGER.error("Error while validating user", ex);
		}
		return USER_INVALID;
	}
	
	private String generateRandomHash() {
		return random.ints(10, 0, CHARACTERS.length())  // 10 characters for the hash
				.mapToObj(index -> CHARACTERS.charAt(index))
				.map(Object::toString)
				.collect(Collectors.joining());
	}
	
	private boolean isAdminOrSysAdmin(List<UserRole> roles) {
		for (UserRole role : roles) {
			if (role.getRole().equals(Role.ADMIN) || role.getRole().equals(Role.SYSTEM_ADMIN)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if an email exists in database
	 * 
	 * @param email
	 * @return
	 */
	public boolean isExistingEmail(String email) {
		return userDao.countByUserEmailIgnoreCase(email) > 0;
	}

	public boolean isActivationRequired(String email) {
		return userDao.isActivationRequiredByUserEmailIgnoreCase(email);
	}
	
	public boolean isUserRoleUnderAccount() {
		String email = getSessionEmail();
		return userDao.isUserRoleUnderAccount(email);
	}

	/**
	 * @return the userEmail from current request's session
	 */
	public String getSessionEmail() {
	    Map<String, String> details = getSessionDetails();
	    return details.containsKey(ARG_SESSION_USER_EMAIL) ? details.get(ARG_SESSION_USER_EMAIL) : details.get(EMAIL_ADDRESS);
	}
	
	/**
	 * 
	 * @return
	 */
	public User getSessionUser() {
		return sessionDetails.getSessionUser();
	}

	/**
	 * @return boolean based on if the user was logged from AddIn or Web App
     */
	public boolean checkRequestSource(String source) {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		Map<String, Object> details = (Map<String, Object>) auth.getDetails();
		return details.containsKey(source) && (Boolean) details.get(source);
	}

	public boolean isAccountInSessionActivated() {
		return !isActivationRequired(getSessionEmail());
	}

	/**
	 * @param email
	 * @return
	 * @throws URISyntaxException
	 */
	public boolean sendResetPasswordEmail(String email) throws URISyntaxException {
		return sendResetPasswordEmail(email, null);
	}

	/**
	 * @param email
	 * @param tempPassword - new password
	 * @return
	 * @throws URISyntaxException
	 */
	public boolean sendResetPasswordEmail(String email, String tempPassword) throws URISyntaxException {
		if (!isExistingEmail(email)) {
			return false;
		}
		
		List<AuthToken> existingTokens = tokenService.listTokensByEmail(email, Operation.RESET_PASSWORD);
		if (existingTokens != null) {
			tokenService.deleteListTokens(existingTokens);
		}
		// generate a token and the reset password url
		AuthToken token = tokenService.generateToken(email, Operation.RESET_PASSWORD);
		String url = tokenService.generateURL(token, tempPassword != null ? null : "login/resetPasswordForm");
		
		// no need to ask for email confirmation if already confirmed once
		if (!isActivationRequired(email)) {
			try {
			    emailService.sendResetPasswordEmail(email, url, tempPassword);
			} catch (MailException e) {
				LOGGER.error("Error sending confirmation email", e);
			}
		} else {
			// otherwise shows the activation/email confirmation page
			User user = userDao.findByUserEmailIgnoreCase(email);
			registrationService.resendActivationEmail(user);
		}
		
		return true;
	}

    /**
     * @param email
     * @param newPassword
     * @return
     */
    public boolean changeUserPassword(String email, String newPassword) {
        User user = userDao.findByUserEmailIgnoreCase(email);
        final String hash = CryptUtil.hashPassword(newPassword);
        user.setUserPass(hash);
        userDao.save(user);
	    return true;
    }

	public boolean processResetPasswordFlow(String token, String newPassowrd) {
		try {
		    if (!tokenService.isTokenValid(token)) {
			    return false;
		    }
		}catch (AccountExpiredException ignore) {
            // Ignore this exception, the password can still be reset
        }
	    AuthToken authToken = tokenService.getToken(token);
	    User user = userDao.findByUserEmailIgnoreCase(authToken.getEmail());

		final String hash = CryptUtil.hashPassword(newPassowrd);
		user.setUserPass(hash);
		user.setTempPassword(null);
		// set the activation required flag to false if the user was flagged as such
		if (user.isEmailActivationRequired()) {
			user.setEmailActivationRequired(false);
			// delete the email confirmation tokens
			List<AuthToken> tokens = tokenService.listTokensByEmail(user.getUserEmail(), Operation.EMAIL_CONFIRMATION);
			tokenService.deleteListTokens(tokens);
		}
	    userDao.save(user);
		// when the password is successfully reset, invalidates the token
	    tokenService.deleteToken(authToken);
        return true;
    }

	/**
	 * Gets the message associated with an authentication error code
	 * 
	 * @param code
	 * @return
	 */
	public static String getMessageByErrorCode(int code) {
		String s;
		switch (code) {
		case USER_VALID:
			s = "Success";
			break;
		case USER_INVALID:
			s = "User or password invalid!";
			break;
		case USER_NOT_AUTHENTICATED:
			s = "User not authenticated. Check your password!";
			break;
		case USER_ACCOUNT_EXPIRED:
			s = "User account is expired!";
			break;
		case USER_NO_ROLES:
			s = "Your account is not activated";
			break;

		default:
			s = "No expected error";
			break;
		}
		return s;
	}

	/**
	 * Populates the SecurityContext of the current session with the user
	 *
	 * @param email
	 * @return
	 * @throws NotFoundException
	 */
	public Authentication createSession(String email) throws NotFoundException {
		return createSession(email, null);
	}

	/**
	 * Setup user details in the session
	 *
	  * @param user
	 * @param request
	 * @param createSession
	 * @return
	 */
	public Map<String, Object> setupUserDetails(User user, HttpServletRequest request, boolean createSession) {
		Map<String, Object> details = new HashMap<String, Object>();

		details.put(ARG_SESSION_USER_EMAIL, user.getUserEmail());
		details.put(ARG_SESSION_USER_ID, user.getId().toString());
		details.put(ARG_SESSION_IS_SOCIAL, user.getSocialId() != null);
		details.put(ARG_SESSION_TEAM_ACCOUNT, user.getAccount().isTeamAccount());
		details.put(ARG_SESSION_COMPANY_NAME, user.getAccount().getAccountName());
		details.put(ARG_SESSION_COMPANY_ID, user.getAccount().getId());
		// Convert the Date to epoch in seconds
		details.put(EXPIRY_DATE, user.getAccount().getExpiresOn() != null ? user.getAccount().getExpiresOn().getTime() / 1000 : "");
		details.put(EMAIL_SUPPORT, user.getAccount().getScanByEmail());
		details.put(PLAN_NAME, user.getAccount().getUsageTier().getName());
		details.put(ARG_SESSION_INSIGHTS_ENABLED, user.getAccount().isVtinsightsEnabled());
		details.put(ARG_SESSION_USER_HASH, "");
		if (!isOnPrem()) {
			// The user hash is only created outside the On Premise version
			details.put(ARG_SESSION_USER_HASH, addIntercomHashToDetails(user));
		}
		if (request != null) {
            boolean isRequestComingFromAddIn = isRequestComingFromAddIn(request);
            details.put(IS_ADD_IN, isRequestComingFromAddIn);
            details.put(IS_WEB_APP, !isRequestComingFromAddIn);
            user.setAddInLogin(isRequestComingFromAddIn);
			if (createSession) {
				// Just trigger this when the user actually expects to be registered in the session
				sessionRegistry.registerNewSession(request.getSession().getId(), user);
			}
		}
		return details;
	}

	private boolean isRequestComingFromAddIn(HttpServletRequest request) {
		try {
			HttpSession session = request.getSession();
			Object savedRequestAttribute = session.getAttribute("SPRING_SECURITY_SAVED_REQUEST");
			if (savedRequestAttribute != null) {
				SavedRequest savedRequest = (SavedRequest) savedRequestAttribute;
				final String requestURI = savedRequest.getRedirectUrl();
                return requestURI.contains("?add-in-session=true");
            }
		} catch (Exception e) {
			LOGGER.error("Error while trying to check if the request is coming from AddIn", e);
		}
		return request.getHeader("X-VT-APP") != null;
	}

	/**
	 * Populates the SecurityContext of the current session with the user
	 * 
	 * @param email
	 * @param request - the request to grab details from
	 * @return
	 * @throws NotFoundException
	 */
	public Authentication createSession(String email, HttpServletRequest request) throws NotFoundException {
		User user = userDao.findByUserEmailIgnoreCase(email);
		if (user == null) {
			throw new NotFoundException("User " + email + " not found");
		}

		if (request != null) {
			if (request.getRequestURL().toString().contains("/login")) {
				// set session attribute to indicate if the user logged today
				HttpSession session = request.getSession();
				boolean loggedToday = user.getLastLoginTime() != null && LocalDate.now().atStartOfDay()
						.isEqual(user.getLastLoginTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay());
				session.setAttribute("loggedToday", loggedToday);
			}
		}

		Date now = new Date();
		user.setLastLoginTime(now);
		userDao.save(user);

		List<SimpleGrantedAuthority> authority = getAuthorityList(user, request);
		UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(email, email, authority);
		auth.setDetails(setupUserDetails(user, request, true));
        SecurityContextHolderStrategy securityContextStrategy = SecurityContextHolder.getContextHolderStrategy();
		SecurityContext context = securityContextStrategy.createEmptyContext();
		context.setAuthentication(auth);
		securityContextStrategy.setContext(context);
		if (request != null) {
			// the session keeps the context for the requests that follow
			request.getSession().setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY, context);
		}

		initiazeSessionComponents(user);
		return auth;
	}

	/**
	 * Populates the SecurityContext of the current session with the user
	 *
	 * @param email
	 * @param request - the request object
	 * @param response - the response object
	 * @return
	 * @throws NotFoundException
	 */
	public Authentication createSession(String email, HttpServletRequest request, HttpServletResponse response) throws NotFoundException {
		Authentication authentication = createSession(email, request);
        SecurityContextHolderStrategy securityContextStrategy = SecurityContextHolder.getContextHolderStrategy();
		SecurityContext context = securityContextStrategy.getContext();
		SecurityContextRepository securityContextRepository = new HttpSessionSecurityContextRepository();
        securityContextRepository.saveContext(context, request, response);

        return authentication;
	}

	/**
	 * Create the user hash for Intercom secure mode
	 *
	 * @return
	 */
	private String addIntercomHashToDetails(User user) {
        String hash = "";
		try {
			String secret = intercomConfig.getSecretKey();
			String message = user.getId().toString();
			hash = CryptUtil.intercomUserHash(secret, message);
		} catch (IntercomUserHashException e) {
			LOGGER.warn("Problems creating Intercom Session details", e);
		} catch (Exception e) {
			LOGGER.error("Problems creating Intercom Session details", e);
		}
		return hash;
	}

	public List<SimpleGrantedAuthority> getAuthorities(User user) {
		return this.getAuthorityList(user, null);
	}

	/**
	 * Gets the authority list for a user
	 * 
	 * @param u
	 * @param request - the request object
	 * @return
	 */
	public List<SimpleGrantedAuthority> getAuthorityList(final User u, HttpServletRequest request) {
		final ArrayList<SimpleGrantedAuthority> authority = new ArrayList<>();
		final List<UserRole> roles = userRoleDao.findByUserId(u.getId());

		boolean userAdmin = false;
		boolean systemAdmin = false;
		boolean accountExpired = false;
		boolean adminUserAccountedFor = false;

		// verify if the account is expired
		if (u.getAccount() != null) {
			accountExpired = accountService.isAccountExpired(u.getAccount().getId());
		}

		for (UserRole r : roles) {
			// if the account is expired allow only Admin or System Admin users to be a part of the session
			if (isOnPrem() && accountExpired) {
				if (r.getRole().equals(Role.ADMIN) || r.getRole().equals(Role.SYSTEM_ADMIN)) {
					authority.add(new SimpleGrantedAuthority(r.getRole().toString()));
				}
				continue;
			}
			// on a SAML login the System Admin role is kept, and the Admin role only when the user is also a System Admin
			if (isOnPrem() && authenticationSettingInfo.isSAMLEnabled() && request != null && request.getRequestURI().equals("/login/process")) {
				if (r.getRole().equals(Role.SYSTEM_ADMIN)) {
					systemAdmin = true;
					authority.add(new SimpleGrantedAuthority(r.getRole().toString()));
				} else if (r.getRole().equals(Role.ADMIN)) {
					userAdmin = true;
				}
				// if the user has both Admin and System Admin roles, account for the Admin role once only
				if (userAdmin && systemAdmin && !adminUserAccountedFor) {
					authority.add(new SimpleGrantedAuthority("ROLE_" + Role.ADMIN.name()));
					adminUserAccountedFor = true;
				}
				continue;
			}
			authority.add(new SimpleGrantedAuthority(r.getRole().toString()));
		}
		return authority;
	}

	/**
	 * Logout user expiring the session
	 *
	 * @param email
	 */
	public void attemptLogoutUserByEmail(String email) {
		try{
			List<Object> principals = sessionRegistry.getAllPrincipals();
			List<SessionInformation> allSessionValid = new ArrayList<>();
			for (Object principal : principals) {
				if (principal instanceof User) {
					if (((User) principal).getUserEmail().equals(email)){
						allSessionValid.addAll(sessionRegistry.getAllSessions(principal, false));
					}
				}
			}
			if (!allSessionValid.isEmpty()) {
				sessionRegistry.removeSessionInformation(allSessionValid.get(0).getSessionId());
				allSessionValid.forEach(SessionInformation::expireNow);
			}
		}catch (Exception ex){
			LOGGER.error("Error while trying to logout user by email", ex);
		}
	}

	/**
	 * Check if user is logged in
	 *
	 * @param email
	 * @return
	 */
	public boolean isLogged(String email) {
		try {
			List<Object> principals = sessionRegistry.getAllPrincipals();
			List<SessionInformation> allSessionValid = new ArrayList<>();
			for (Object principal : principals) {
				if (principal instanceof User) {
					if (((User) principal).getUserEmail().equals(email)) {
						allSessionValid.addAll(sessionRegistry.getAllSessions(principal, false));
					}
				}
			}
			return !allSessionValid.isEmpty();
		}catch (Exception ex){
			LOGGER.error("Error while trying to check if the user is logged in", ex);
		}
		return false;
	}

	/**
	 * Expire all existing sessions
	 */
	public void clearAllSessions() {
		try {
			synchronized (sessionRegistry) {
				sessionRegistry.getAllPrincipals().forEach(p -> sessionRegistry.getAllSessions(p, false).forEach(s -> {
					s.expireNow();
					LOGGER.info("Session expired for User {} session: {}", p, s.getSessionId());
				}));
			}
		} catch (Exception ex) {
			LOGGER.error("Error clearing expired sessions", ex);
		}
	}

	/**
	 * Expire all session except a User
	 */
	public void clearAllSessionsExceptUser(User user) {
		try {
			synchronized (sessionRegistry) {
				sessionRegistry.getAllPrincipals().forEach(usr -> {
					if (!usr.equals(user)) {
						sessionRegistry.getAllSessions(usr, false).forEach(s -> {
							s.expireNow();
							LOGGER.info("Session expired for User {} session: {}", usr, s.getSessionId());
						});
					}
				});
			}
		} catch (Exception ex) {
			LOGGER.error("Error clearing expired sessions", ex);
		}
	}

	/**
	 * Initialize all the components that compose a session
	 * 
	 * @param user
	 */
	public void initiazeSessionComponents(User user) {
		usageTierService.initializeUsageSession(user);
		tresholdSettings.initializeUser(user);
		activityService.registerLogin(user);
		intercomService.newSessionAsync(user.getUserEmail(), user.getId().toString(), user.getAccount());
	}

	/**
	 * Checks if user has a particular role in their authorities
	 *
	 * @param role - Role object from UserRole
	 * @param userId 
	 * @return
	 */
	public boolean checkRole(Role role, Long userId) {
		List<UserRole> roles = userRoleDao.findByUserId(userId);
		for (UserRole r : roles) {
			if (r.getRole().equals(role)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends an email when a license is about to expire
	 * 
	 * @param userEmail
	 * @param expiryDate
	 */
	public void sendLicenseExpiryEmail(String userEmail, String expiryDate) {
		emailService.sendLicenseExpiry(userEmail, expiryDate);
	}

	/**
	 * Get user session details according to the type of login
	 * @return
     */
	public Map<String, String> getSessionDetails() {
	   Authentication auth = getSessionAuthentication();
		 LOGGER.info("getSessionDetails auth {}", auth);
		 return (HashMap<String, String>) auth.getDetails();
	}

	public Authentication getSessionAuthentication(){
		return SecurityContextHolder.getContext().getAuthentication();
	}

	public int getKeepAliveWarningTime(int sessionTimeout){
	    int keepAliveWarningTime = 300;
	    if (sessionTimeout < 10) { // adjust keepAliveWarningTime according to session timeout
	       keepAliveWarningTime = 30;
	    }
	    return keepAliveWarningTime;
	}

	public boolean isOnPrem(){
        return profileInfo.isOnPremiseProfile();
    }

    public boolean isUserRole(String role){
        Authentication auth = getSessionAuthentication();
	    return auth.getAuthorities().stream().anyMatch(r -> r.getAuthority().equals(role));
    }

	public int getAmountUsersRole() {
		Authentication auth = getSessionAuthentication();
		return auth.getAuthorities().size();
    }

	public boolean isSAMLEnabled(){
		return authenticationSettingInfo.isSAMLEnabled();
	}
}
