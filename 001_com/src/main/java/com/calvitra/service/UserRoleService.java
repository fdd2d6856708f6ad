/*
 * Manages the roles attached to users: it reads them, sets or removes single roles, and replaces a
 * user's whole role set, either from five permission flags or in bulk from an uploaded CSV. A
 * single-user edit compares the old and new role sets. It refuses any change that would drop the
 * last admin or system admin, or go over the account's licence limit, and it reports the outcome
 * through a Message instead of throwing. The bulk path parses the CSV into a map from email to
 * five booleans and rewrites roles for known users. It checks the limits after writing and throws,
 * so the declared rollback undoes the writes.
 */
package com.calvitra.service;

import au.com.bytecode.opencsv.CSVReader;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.Message;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserRole.Role;
import com.calvitra.domain.UserRoleStore;
import com.calvitra.domain.UserStore;
import com.calvitra.exceptions.AccountMaxedException;
import com.calvitra.exceptions.BulkUserRoleCsvDataInvalidException;
import com.calvitra.exceptions.NoAdminInAccountException;
import com.calvitra.exceptions.NoSystemAdminInAccountException;
import com.calvitra.reports.FileTypeUtils;
import com.calvitra.utils.CSVUtils;

import jakarta.transaction.Transactional;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class UserRoleService {
	
	/**
	 * Messages shown when a single-user role edit is refused.
	 */
	protected static final String LICENSE_COUNT_EXCEEDED = "Cannot specify this user as an licensed user, as you have already reached the max limit for this account.";
	protected static final String NO_SYS_ADMIN = "Cannot have less than one system admin. Please create another system admin before you remove yourself as one.";
	protected static final String NO_USER_ADMIN = "Cannot have less than one admin. Please create another admin before you remove yourself as one.";
	
	@Autowired
	private UserRoleStore userRoleDao;
	@Autowired
	private UserStore userDao;
	@Autowired
	private AuthenticationService authService;
	@Autowired
	private SessionRegistry sessionRegistry;
	@Autowired
	RegistrationService registrationService;
	@Autowired
	private AccountStore accountDao;
	@Autowired
	public UserManagementService userManagementService;
	@Autowired
	public AccountService accountService;
	
	/**
	 * The store query already filters by role, and the loop checks each returned row's role again;
	 * no rows gives false.
	 */
	public boolean isUserThisRole(Long userId, Role role) {
		boolean isUserRole = false;
		List<UserRole> roles = this.userRoleDao.findByUserIdAndRole(userId, role);
        for (UserRole r : roles) {
            if (r.getRole().equals(role)) {
                isUserRole = true;
                break;
            }
        }
        return isUserRole;
	}
	
	/**
	 * Wipes every role of the user before adding the listed ones. Because setRole skips existing
	 * rows, a role repeated in the list is stored once, and an empty list leaves the user with no
	 * roles.
	 */
	public void deleteAndSetNewUserRoles(Long userId, List<Role> roles){
		this.userRoleDao.deleteByUserId(userId);
		roles.forEach( role -> setRole(userId, role) );
	}
	
	/**
	 * Inserts only when no row exists for this user and role, so repeated calls are harmless. The
	 * user lookup runs only in that case, and orElseThrow fails for an unknown id.
	 */
	public void setRole(Long userId, Role role) {
        List<UserRole> roles = this.userRoleDao.findByUserIdAndRole(userId, role);
        if (roles.isEmpty()) {
    		User user = this.userDao.findById(userId).orElseThrow();
        	UserRole newRole = UserRole.builder().user(user).role(role).build();
            this.userRoleDao.save(newRole);
        }
    }
    
    /**
     * Deletes only the first matching row; any further rows for the same role stay.
     */
    public void removeRole(Long userId, Role role) {
    	List<UserRole> roles = this.userRoleDao.findByUserIdAndRole(userId, role);
        if (!roles.isEmpty()) {
            this.userRoleDao.delete(roles.get(0));
        }
    }
    
    /**
     * Finds the user by email ignoring case and returns role names as the enum constant names.
     */
    public List<String> getRoles(String username) {
    	List<String> roles = new ArrayList<>();
    	User user = this.userDao.findByUserEmailIgnoreCase(username);
    	List<UserRole> userRoles = userRoleDao.findByUserId(user.getId());
    	for(UserRole ur : userRoles) {
    		roles.add(ur.getRole().name());
    	}
    	return roles;
    }
    
	/**
	 * Returns the current authentication's authorities only when some User principal in the
	 * session registry has the session user's email; otherwise it returns an empty list.
	 */
	private Collection<? extends GrantedAuthority> getContextRoles() {
		Collection<? extends GrantedAuthority> roles = Collections.emptyList();
		User u = authService.getSessionUser();
		
		if (u != null) {
			for(Object o : sessionRegistry.getAllPrincipals()) {
				if(o instanceof User && ((User) o).getUserEmail().equals(u.getUserEmail())) {
					roles = authService.getSessionAuthentication().getAuthorities();
				}
			}
		}
		return roles;
	}
	
	/**
	 * Matches by equality of each authority's string form with the role's authority string.
	 */
	public boolean hasRoleInContext(Role role) {
	    return this.getContextRoles().stream().map(Object::toString)
	    		.anyMatch(a -> a.equals(role.toString()));
	}
	
	/**
	 * Does nothing, and leaves the message untouched, when old and new role sets are equal.
	 * Otherwise it tests, in order, last admin, last system admin, then licence limit; the first
	 * one that fails sets a DANGER message and no roles change.
	 */
	@Transactional
	public void setUsersRoles(boolean userPermission, boolean adminPermission, boolean vtinsightsPermission, boolean sysadminPermission, boolean shareCollectionPermission, User userToEdit, Message message) {
		User userSession = this.authService.getSessionUser();
		Long accountId = userToEdit.getAccount().getId();
		Long adminCount = userDao.countUserRoleByAccountId(accountId, UserRole.Role.ADMIN);
		List<Role> oldUserRoles = userRoleDao.findOldRolesForUser(userToEdit.getId());
		List<Role> newUserRoles = setNewUserRolesList(userPermission, adminPermission, vtinsightsPermission, sysadminPermission, shareCollectionPermission);
		
		// Size plus containsAll in both directions compares the roles as sets, so old [ADMIN,
		// USER] and new [USER, ADMIN] count as unchanged.
		if (oldUserRoles.size() != newUserRoles.size() || !oldUserRoles.containsAll(newUserRoles) || !newUserRoles.containsAll(oldUserRoles)) {
			Long systemAdminCount = userDao.countUserRoleByAccountId(accountId, UserRole.Role.SYSTEM_ADMIN);
			// The licence check uses the session user's account, while the admin counts use the
			// edited user's account.
			Account userAccount = this.accountDao.findById(userSession.getAccount().getId()).orElseThrow();
			// Refuses when fewer than two admins exist, the edit clears admin, and this user holds
			// it; for example, adminCount 1 with this user as that admin.
			if (adminCount < 2 && !adminPermission && oldUserRoles.contains(UserRole.Role.ADMIN)) {
				message.setType(Message.Type.DANGER)
				   .setNormal(NO_USER_ADMIN)
			       .setDurationMillis(5000);
			} else if (systemAdminCount < 2 && !sysadminPermission && oldUserRoles.contains(UserRole.Role.SYSTEM_ADMIN)) {
				message.setType(Message.Type.DANGER)
				   .setNormal(NO_SYS_ADMIN)
			       .setDurationMillis(5000);
			} else if (userPermission && accountService.isAccountMaxed(userAccount.getId()) &&  !oldUserRoles.contains(UserRole.Role.USER)) {
				message.setType(Message.Type.DANGER)
				   .setNormal(LICENSE_COUNT_EXCEEDED)
			       .setDurationMillis(5000);
			} else {
				// The only branch that writes roles.
				deleteAndSetNewUserRoles(userToEdit.getId(), newUserRoles);
				message.setType(Message.Type.SUCCESS)
					   .setNormal("User " + userToEdit.getUserEmail() + " roles have been updated successfully.")
				       .setDurationMillis(5000);
			}
		}
	}

	/**
	 * Each list must hold at least five flags, in the order USER, ADMIN, SYSTEM_ADMIN,
	 * VT_INSIGHTS_USER, SHARE_COLLECTIONS. Emails not registered in the editor's account are
	 * skipped and returned.
	 */
	public List<String> setUsersRoles(Map<String, List<Boolean>> userRoles) throws AccountMaxedException, NoAdminInAccountException, NoSystemAdminInAccountException { //when added the boolean list is read from the csv
		User userEditing = this.authService.getSessionUser();
		Account userAccount = this.accountDao.findById(userEditing.getAccount().getId()).orElseThrow();

		ArrayList<String> userEmailsFromCSV = new ArrayList<String>(userRoles.keySet());
		List<String> definedUsers = userDao.getUserRegisteredEmailsPresentInList(userEmailsFromCSV, userAccount.getId());
		List<String> nonUsers = getNonDefinedUsers(userEmailsFromCSV, definedUsers);
				
		List<UserRole> userRolesToSave = new ArrayList<>();
		List<User> usersRolesToBeWiped = new ArrayList<>();
		for (Entry<String, List<Boolean>> entry : userRoles.entrySet()) {
			String userEmail = entry.getKey();
			if (!nonUsers.contains(userEmail)) {
				User user = userDao.findByUserEmailIgnoreCase(userEmail);
				// Every known user in the map has all roles wiped, so a row with five false flags
				// leaves that user with no roles.
				usersRolesToBeWiped.add(user);
				List<Boolean> roles = entry.getValue();
				if (roles.get(0)) {
					userRolesToSave.add(UserRole.builder().user(user).role(UserRole.Role.USER).build());
				}
				if (roles.get(1)) {
					userRolesToSave.add(UserRole.builder().user(user).role(UserRole.Role.ADMIN).build());
				}
				if (roles.get(2)) {
					userRolesToSave.add(UserRole.builder().user(user).role(UserRole.Role.SYSTEM_ADMIN).build());
				}
				if (roles.get(3)) {
					userRolesToSave.add(UserRole.builder().user(user).role(UserRole.Role.VT_INSIGHTS_USER).build());
				}
				if (roles.get(4)) {
					userRolesToSave.add(UserRole.builder().user(user).role(UserRole.Role.SHARE_COLLECTIONS).build());
				}
			}
		}
		// Writes first and validates afterwards against the stored state, so each exception relies
		// on the caller's transaction rolling back the delete and save.
		if (!usersRolesToBeWiped.isEmpty()) {
			userRoleDao.deleteByListUsers(usersRolesToBeWiped.stream().map(User::getId).collect(Collectors.toList()));
			userRoleDao.saveAll(userRolesToSave);
			// A null maxUsers means no licence limit is checked.
			if (userAccount.getMaxUsers() != null && userRoleDao.activeUsersInAccount(userAccount.getId()) > userAccount.getMaxUsers()) {
				throw new AccountMaxedException();
			}
			if(!userRoleDao.hasAccountAdminUser(userAccount.getId())) {
				throw new NoAdminInAccountException();
			}
			if(!userRoleDao.hasAccountSysAdminUser(userAccount.getId())) {
				throw new NoSystemAdminInAccountException();
			}
		}
		return nonUsers;
	}

	protected List<String> getNonDefinedUsers(List<String> userEmailsFromCSV, List<String> definedUsers) {
		return userEmailsFromCSV.stream().filter(element -> !definedUsers.contains(element.toLowerCase())).collect(Collectors.toList());
	}

	/**
	 * The order of the list does not matter, because callers compare role lists by containment.
	 */
	private List<Role> setNewUserRolesList(boolean userPermission, boolean adminPermission, boolean vtinsightsPermission, boolean sysadminPermission, boolean shareCollectionPermission) {
		List<Role> newUserRoles = new ArrayList<>();
		if(userPermission) {
			newUserRoles.add(Role.USER);
		}
		if(adminPermission) {
			newUserRoles.add(Role.ADMIN);
		}
		if(vtinsightsPermission) {
			newUserRoles.add(Role.VT_INSIGHTS_USER);
		}
		if(sysadminPermission) {
			newUserRoles.add(Role.SYSTEM_ADMIN);
		}
		if (shareCollectionPermission) {
			newUserRoles.add(Role.SHARE_COLLECTIONS);
		}
		return newUserRoles;
	}

	/**
	 * The three validation exceptions are listed for rollback because checked exceptions do not
	 * roll back a jakarta transaction by default.
	 */
	@Transactional(rollbackOn = {AccountMaxedException.class, NoAdminInAccountException.class, NoSystemAdminInAccountException.class})
	public List<String> extractUserRoleEditsFromCSV(MultipartFile file) throws IOException, AccountMaxedException, NoAdminInAccountException, NoSystemAdminInAccountException, BulkUserRoleCsvDataInvalidException {
		Map<String, List<Boolean>> userRoles= new HashMap<>();
		String[] nextLine;
		// An empty upload skips parsing and then fails the size check below.
		if (!file.isEmpty()) {

			File tempFile = FileTypeUtils.convertToFile(file, ".csv");
			
			try (InputStreamReader reader = CSVUtils.determineStreamReader(tempFile); CSVReader csvReader = new CSVReader(reader)) {
				int countToSeeIfFirstRow = 0;
				while ((nextLine = csvReader.readNext()) != null) {
					// Rows with a blank first cell or containing "User Mail" are skipped. The very
					// first physical row is also skipped, because the counter advances on every
					// row, including skipped ones.
					if(!nextLine[0].trim().isEmpty() && !nextLine[0].contains("User Mail")){
						if(countToSeeIfFirstRow != 0){
							boolean userRole = this.isBoolean(nextLine[1]);
							boolean adminRole = this.isBoolean(nextLine[2]);
							boolean sysAdminRole = this.isBoolean(nextLine[3]);
							boolean insightsRole = this.isBoolean(nextLine[4]);
							boolean shareCollectionRole = this.isBoolean(nextLine[5]);

							// A repeated email overwrites the earlier row's flags, and the email
							// key is stored untrimmed.
							userRoles.put(nextLine[0], new LinkedList<>(Arrays.asList(userRole, adminRole, sysAdminRole, insightsRole, shareCollectionRole)));
						}
					}
					countToSeeIfFirstRow++;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new BulkUserRoleCsvDataInvalidException();
			} finally {
				tempFile.delete();
			}
		}		

		// Having no usable rows at all is treated as invalid data.
		if (userRoles.size() == 0) {
			throw new BulkUserRoleCsvDataInvalidException();
		}
		return setUsersRoles(userRoles);
	}
	
	/**
	 * Accepts only "true" or "false", ignoring case and surrounding spaces; any other text,
	 * including empty, throws.
	 */
	private boolean isBoolean(String string) throws BulkUserRoleCsvDataInvalidException{
		if(("true").equalsIgnoreCase(string.trim())) {
			return true;
		}
		if(("false").equalsIgnoreCase(string.trim())) {
			return false;
		}
		throw new BulkUserRoleCsvDataInvalidException();
	}
    
}
