/*
 * Builds a Spring Security user from an email for the single on-prem account, and auto-registers
 * unknown users when the account allows it. loadUserByName reads the account, its user limit, the
 * current USER-role count and the stored user. It then registers or rejects the user and turns the
 * user's role names into authorities through getRolesAsAuthorities. An expired license marks the
 * returned user as account-expired and blocks sign-in for everyone except admins. Failures surface
 * as the project's own exceptions, and anything unexpected is folded into RegistrationException.
 */
package com.calvitra.service.sso;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountInfo;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserStore;
import com.calvitra.domain.dto.UserPermissionsDTO;
import com.calvitra.domain.dto.UserRegistrationDTO;
import com.calvitra.exceptions.AccountMaxedException;
import com.calvitra.exceptions.LicenseExpiredException;
import com.calvitra.exceptions.NoRolesUserException;
import com.calvitra.exceptions.RegistrationException;
import com.calvitra.service.AccountService;
import com.calvitra.service.RegistrationService;
import com.calvitra.service.UserRoleService;
import com.calvitra.utils.DTOFactory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class VTUserDetailsServiceImpl {

	private final UserStore userDao;
	private final UserRoleService userRoleServ;
	private final AccountInfo accountInfo;
	private final RegistrationService registrationService;
	private final AccountService accountService;


	/**
	 * Each role name must match a UserRole.Role constant exactly, or valueOf throws
	 * IllegalArgumentException, which loadUserByName turns into RegistrationException. The
	 * authority string is the enum's toString, with no prefix added.
	 */
	public List<GrantedAuthority> getRolesAsAuthorities(String username) {
		List<String> roles = userRoleServ.getRoles(username);
		List<GrantedAuthority> authorities = new ArrayList<>();

		for (String role : roles ) {
			String authorityString = UserRole.Role.valueOf(role).toString();
			authorities.add(new SimpleGrantedAuthority(authorityString));
		}
		return authorities;
	}


	public Object loadUserByName(String username) {
		try {
			Account account = accountInfo.getOnPremAccount().orElseThrow();
			Integer maxUsers = accountService.getMaxUsersLimit(account.getId());
			Long countUsers = userDao.countRoleByAccountId(account.getId(), UserRole.Role.USER);
			User user = userDao.findByUserEmailIgnoreCase(username);
			// Expired only when an expiry is set and lies before now; a null expiry never expires.
			boolean licenseExpired = account.getExpiresOn() != null && account.getExpiresOn().before(new Timestamp(System.currentTimeMillis()));

			if (user == null && account.getAccountSettings().isAutoProvisioning()) {
				// When the account is full, for example 10 USER-role users against a limit of 10,
				// the new user is still registered but with all five permission flags false, and
				// sign-in is refused with AccountMaxedException.
				if (countUsers >= maxUsers) {
					UserRegistrationDTO userRegistration = DTOFactory.createUserRegistration(
							username, null, null, true
					);
					UserPermissionsDTO userPermissions = DTOFactory.createUserPermissions(
							false, false, false, false, false
					);
					registrationService.registerMultipleUsers(
							userRegistration, account.getAccountName(), userPermissions
					);
					throw new AccountMaxedException();
				} else {
					// Below the limit the user is registered with only the first permission flag
					// set, and sign-in continues with the roles that registration stored.
					UserRegistrationDTO userRegistration = DTOFactory.createUserRegistration(
							username, null, null, true
					);
					UserPermissionsDTO userPermissions = DTOFactory.createUserPermissions(
							true, false, false, false, false
					);
					registrationService.registerMultipleUsers(
							userRegistration, account.getAccountName(), userPermissions
					);
				}
			} else if (user == null) {
				throw new UsernameNotFoundException(username);
			} else {
				// Existing users need at least one role. After the license expires only ADMIN and
				// SYSTEM_ADMIN users get through; everyone else gets LicenseExpiredException.
				if (userRoleServ.getRoles(username).isEmpty()) {
					throw new NoRolesUserException();
				} else if (licenseExpired && !userRoleServ.isUserThisRole(user.getId(), UserRole.Role.ADMIN) && !userRoleServ.isUserThisRole(user.getId(), UserRole.Role.SYSTEM_ADMIN)) {
					throw new LicenseExpiredException(username);
				}
			}
			List<GrantedAuthority> authorities = getRolesAsAuthorities(username);
			// The password is empty and accountNonExpired is the inverse of licenseExpired, so an
			// admin allowed in after expiry still carries the expired flag.
			return new org.springframework.security.core.userdetails.User(
				username, "", true, !licenseExpired, true, true, authorities
			);
		} catch (AccountMaxedException e) {
			// Expected refusals are thrown again as new instances of the same type, which keeps
			// them apart from the catch-all below.
			throw new AccountMaxedException();
		} catch (NoRolesUserException e) {
			throw new NoRolesUserException();
		} catch (UsernameNotFoundException e) {
			throw new UsernameNotFoundException(username);
		} catch (LicenseExpiredException e) {
			throw new LicenseExpiredException(username);
		} catch (Exception e) {
			// Any other failure ends here, such as a missing on-prem account from orElseThrow, an
			// unknown role name or an error during registration.
			throw new RegistrationException();
		}
	}



	public VTUserDetailsServiceImpl(final UserStore userDao,
		final UserRoleService userRoleServ,
		final AccountInfo accountInfo,
		final RegistrationService registrationService,
		final AccountService accountService) {
		this.userDao = userDao;
		this.userRoleServ = userRoleServ;
		this.accountInfo = accountInfo;
		this.registrationService = registrationService;
		this.accountService = accountService;
	}

}
