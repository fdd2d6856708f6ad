package com.calvitra.service;

import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.MonthlyUsageReport;
import com.calvitra.domain.MonthlyUsageReportStore;
import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanStore;
import com.calvitra.domain.ScanType;
import com.calvitra.domain.TeamStore;
import com.calvitra.domain.Thresholds;
import com.calvitra.domain.ThresholdsStore;
import com.calvitra.domain.UsageTier;
import com.calvitra.domain.UsageTierStore;
import com.calvitra.domain.UsageTierUser;
import com.calvitra.domain.UsageTierUserStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserRoleStore;
import com.calvitra.domain.UserStore;
import com.calvitra.exceptions.AccountDoesNotExistException;
import com.calvitra.exceptions.AccountMaxedException;
import com.calvitra.exceptions.PermissionException;
import com.calvitra.exceptions.SetUsageTierAtAccountException;
import com.calvitra.exceptions.UserDoesNotExistException;
import com.calvitra.service.intercom.IntercomService;

import jakarta.transaction.Transactional;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Service
public class UserManagementService {

    public static final Logger LOGGER = LoggerFactory.getLogger(UserManagementService.class);

    @Autowired
    private IntercomService intercomService;
    @Autowired
    private RegistrationService registrationService;
    @Autowired
    private MonthlyUsageReportService monthlyReportService;
    @Autowired
    private UserStore userStore;
    @Autowired
    private MonthlyUsageReportStore monthlyUsageReportStore;
    @Autowired
    private UsageTierUserStore usageTierUserStore;
    @Autowired
    UsageTierStore usageTierStore;
    @Autowired
    private UserStore userDao;
    @Autowired
    private UserRoleStore userRoleStore;
    @Autowired
    private AccountStore accountDao;
    @Autowired
    private AuthenticationService authService;
    @Autowired
    private AccountService accountService;
    @Autowired
    private UserRoleService userRoleService;
    @Autowired
    private AccountThresholdsService thresholdService;
    @Autowired
    private ThresholdsStore thresholdDao;
    @Autowired
    private ScanStore scanDao;
    @Autowired
    private TeamStore teamDao;
    @Autowired
    private TeamService teamService;
    /**
     * Sets the payment customer id on User
     * @param user
     * @param customerId
     */
    @Transactional
    public void setCustomerIdUser(User user, String customerId){
        user.setPaymentCustomerId(customerId);
        userDao.save(user);
    }

    /**
     * Executes the upgrade/downgrade between system usage tiers for a team.
     * <br>
     * Team users never have their individual usage tiers modified.
     *
     * @param newUsageTier new tier that the account should belong to.
     * @param userAccount the account whose tier is changed.
     * @throws SetUsageTierAtAccountException setting the tier at account level failed.
     */
    @Transactional
    public void changeTeamAccountTier(UsageTier newUsageTier, Account userAccount) throws SetUsageTierAtAccountException {

        try {
            accountService.updateUsageTier(userAccount.getId(), newUsageTier);
        } catch (Exception e) {
            throw new SetUsageTierAtAccountException();
        }
    }

    /**
     * Executes the upgrade/downgrade between system usage tiers.
     *
     * @param user
     * @param newUsageTier
     * @param subscriptionId
     * @return boolean indicating success
     * @throws SetUsageTierAtAccountException setting the tier at account level failed.
     */
    @Transactional
    public boolean changeUserTier(User user, UsageTier newUsageTier, String subscriptionId) throws SetUsageTierAtAccountException {
        return changeUserTier(user,newUsageTier, subscriptionId, "");
    }

    /**
     * Executes the upgrade/downgrade between system usage tiers.
     *
     * @param user
     * @param newUsageTier
     * @param subscriptionId
     * @param couponCode
     * @return boolean indicating success
     */
    @Transactional
    public boolean changeUserTier(User user, UsageTier newUsageTier, String subscriptionId, String couponCode) throws SetUsageTierAtAccountException {

        Account userAccount = user.getAccount();

        // Update the usage tier at the account level if a user is not part of a team.
        if (!userAccount.isTeamAccount()) {
            try {
                accountService.updateUsageTier(userAccount.getId(), newUsageTier );
            } catch (Exception e) {
                throw new SetUsageTierAtAccountException();
            }
        }

        if (!userAccount.getUsageTier().getId().equals(newUsageTier.getId())) {
            throw new SetUsageTierAtAccountException();
        }

        Long oldUsageTier = usageTierUserStore.findUsageTierByUserId(user.getId()).getUsageTier().getId();


        UsageTierUser usageTierUserSwitch = UsageTierUser.builder()
                .startDate(new Timestamp(System.currentTimeMillis()))
                .user(user)
                .usageTier(newUsageTier)
                .subscriptionId(subscriptionId)
                .build();

        usageTierUserStore.save(usageTierUserSwitch);

        LOGGER.debug("User {} switched tiers.", user.getUserEmail());

        // MonthlyUsageReport

        LOGGER.debug("Generating monthlyUsageReport for previous user period");

        MonthlyUsageReport month = monthlyUsageReportStore.findTop1ByUserIdOrderByStartDateDesc(user.getId());

        if (month == null) {
            LOGGER.debug("There's no data in MonthlyUsage table for the user {}. Creating first row. Fetching UsageTier signed to the user", user.getUserEmail());

            UsageTierUser usageTierUser = usageTierUserStore.findUsageTierByUserId(user.getId());

            if (usageTierUser != null) {
                LOGGER.debug("User {} is currently signed to the UsageTier {} since {}. Creating new MonthUsageReport row", user.getUserEmail(), usageTierUser.getUsageTier().getName(), usageTierUser.getStartDate());

                MonthlyUsageReport newMonthlyReportRow = monthlyReportService.createMonthlyUsageReport(usageTierUser.getStartDate(), usageTierUser);

                monthlyUsageReportStore.save(newMonthlyReportRow);
            }
        } else {
            LOGGER.debug("MonthlyUsageReport has been found for User {}. Closing off usage period and updating for new period", user.getUserEmail());

            Timestamp startTimeStamp = month.getStartDate();

            DateTime startDateTime = new DateTime(startTimeStamp.getTime());
            DateTime endTime = new DateTime();

            LOGGER.debug("Time to calculate report to User {}. Doing it now.", user.getUserEmail());


            Long monthUserId = month.getUser().getId();

            month.setEndDate(new Timestamp(endTime.getMillis()));

            month.setTotalDocs(usageTierUserStore.calculateMonthUsageByUserIdAndScanType(new Timestamp(startDateTime.getMillis()), new Timestamp(endTime.getMillis()), monthUserId, ScanType.DOC.getId()));
            month.setTotalUrl(usageTierUserStore.calculateMonthUsageByUserIdAndScanType(new Timestamp(startDateTime.getMillis()), new Timestamp(endTime.getMillis()), monthUserId, ScanType.URL.getId()));
            month.setTotalText(usageTierUserStore.calculateMonthUsageByUserIdAndScanType(new Timestamp(startDateTime.getMillis()), new Timestamp(endTime.getMillis()), monthUserId, ScanType.TEXT.getId()));

            monthlyUsageReportStore.save(month);

            MonthlyUsageReport newMonthlyUsageReport = monthlyReportService.createMonthlyUsageReport(new Timestamp(endTime.getMillis()), usageTierUserSwitch);

            monthlyUsageReportStore.save(newMonthlyUsageReport);
        }

        LOGGER.debug("Usage report updated to reflect users switching tiers! Finished at {} ", new DateTime());

        intercomService.updateUsageTier(Long.toString(user.getId()), newUsageTier.getName(), oldUsageTier < newUsageTier.getId(), couponCode, userAccount);

        return true;
    }
    
    /**
	 * Attempts to delete a user using their ID. The user to be deleted and the user who is trying to
	 * delete them need to be in the same account
	 * and the user trying to delete the user needs to be an admin.
	 * 
	 * @param userId       - the user ID of the user to be deleted.
	 * @param adminId      - the ID of the user trying to complete this action.
	 */
    public String deleteUser(long userId, long adminId) {
        try {
            LOGGER.info("Attempting to delete user id {}", userId);
            User userAdmin = userStore.findById(adminId).orElseThrow();
            List<UserRole> userAdminRole = userRoleStore.findByUserId(adminId);

            Optional<User> user = userStore.findById(userId);

            if (user.isEmpty()) {
                LOGGER.debug("ERROR. No user with user_id - {}", userId);
                return "ERROR. No user with id -> " + userId;
            }

            if(validateUserAdminDeleteOperation(userAdmin, userAdminRole, user.get())) {
                String userEmail = user.get().getUserEmail();

                registrationService.deleteUserByIdAndEmail(userId, userEmail, adminId);

                authService.attemptLogoutUserByEmail(userEmail);

                return "User " + userEmail + " has been deleted successfully.";
            }
            return "ERROR. You do not have the ADMIN role anymore.";
        } catch (Exception e) {
            LOGGER.error("Error deleting user id {}", userId, e);
            return "ERROR. There was a problem deleting user id " + userId + ".";
        }
    }


    /**
     * Sets a user to a different account. Changing each record to have the new account id attached.
     *
     * @param userId the id of the user to change account.
     * @param email the email of the user to change account.
     * @param accountId the account that the user is joining.
     * @return true or false on successful completion of reassigning the user.
     */
    @Transactional
    public boolean setAccountToUser(Long userId, String email, Long accountId, User sessionUser)
    {
        User user = userDao.findByUserEmailIgnoreCaseAndId(email, userId);
        Account account = accountDao.findById(accountId).orElseThrow();

        Account oldAccount = user.getAccount();

        // Set the account
        user.setAccount(account);
        userDao.save(user);
        
        // Move the users teams
        Long newTeamId = teamDao.findGeneralTeamForAccountId(accountId).getId();
        teamService.moveUserToNewTeam(sessionUser, user, newTeamId, true);
        
        List<Scan> scanList = scanDao.findByUserId(user.getId());
        
        for(Scan scan : scanList) {
        	scan.setWhitelist(null);
        	scanDao.save(scan);
        }

        // If the oldAccount is not a team account, delete it.
        if (!oldAccount.isTeamAccount()) {
            accountDao.delete(oldAccount);
        }

        if (account.getUsageTier() != null && !usageTierUserStore.findUsageTierByUserId(userId).getUsageTier().getId().equals(account.getUsageTier().getId())) {
            try {
                changeUserTier(user, account.getUsageTier(), null);
            } catch (SetUsageTierAtAccountException e) {
                LOGGER.error("Exception caught trying to set usage tier for user when assigning account", e);
                TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                return false;
            }
        }

        Thresholds userThresholds = thresholdDao.findByUserId(userId);

        Thresholds accountThresholds = thresholdService.getAccountThresholds(email, accountId);

        accountThresholds.setId(userThresholds.getId());
        thresholdDao.save(accountThresholds);

        intercomService.updateUserAccount(userId.toString(), email, account);

        return true;
    }
    
    /**
     * Updates a user's password, roles and account. Moves the user to the named account
     * if it differs from their current one.
     *
     * @param userId       - the user ID of the user to be updated.
     * @param sessionUser  - the user trying to complete this action.
     */
    @Transactional(rollbackOn = Exception.class)
    public String updateUser(Long userId, String userEmail, String password, String accountName, boolean userPermission, boolean adminPermission, boolean vtiPermission, boolean sysAdmin, boolean shareCollectionsPermission, User sessionUser) throws UserDoesNotExistException, PermissionException, AccountDoesNotExistException {
        Account targetAcc = accountDao.findOneByAccountNameIgnoreCase(accountName);

        if (userDao.findById(userId).isEmpty()) {
            throw new UserDoesNotExistException();
        }

        if (targetAcc != null) {
            Long targetId = targetAcc.getId();

            User user = userDao.findById(userId).orElseThrow();

            if (password != null) {
                user.setUserPass(password);
                user.setEmailActivationRequired(false);
                userDao.save(user);
            }

            Long adminCount = userDao.countUserRoleByAccountId(user.getAccount().getId(), UserRole.Role.ADMIN);
            Long sysadminCount = userDao.countUserRoleByAccountId(user.getAccount().getId(), UserRole.Role.SYSTEM_ADMIN);

            if (adminCount < 2 && !adminPermission && userRoleService.isUserThisRole(userId, UserRole.Role.ADMIN)) {
                throw new PermissionException();
            }
            if (sysadminCount < 2 && !sysAdmin && userRoleService.isUserThisRole(userId, UserRole.Role.SYSTEM_ADMIN)) {
                throw new PermissionException();
            }
            List<UserRole.Role> newUserRoles = new ArrayList<>();

            if (userPermission) {
                if (accountService.isAccountMaxed(targetAcc.getId()) && (userRoleStore.findByUserIdAndRole(user.getId(), UserRole.Role.USER) == null || userRoleStore.findByUserIdAndRole(user.getId(), UserRole.Role.USER).isEmpty())) {
                    throw new AccountMaxedException() ;
                } else {
                    newUserRoles.add(UserRole.Role.USER);
                }
            }

            if (adminPermission) {
                newUserRoles.add(UserRole.Role.ADMIN);
            }

            if(vtiPermission) {
                newUserRoles.add(UserRole.Role.VT_INSIGHTS_USER);
            }

            if (sysAdmin) {
                newUserRoles.add(UserRole.Role.SYSTEM_ADMIN);
            }

            if (shareCollectionsPermission) {
                newUserRoles.add(UserRole.Role.SHARE_COLLECTIONS);
            }

            userRoleService.deleteAndSetNewUserRoles(userId, newUserRoles);

            Account oldAccount = user.getAccount();

            String normal = null;

            if (accountName.equalsIgnoreCase(oldAccount.getAccountName())) {
                normal = "The users permissions have been successfully updated.";
            } else {
                if (accountService.isAccountMaxed(targetId) && newUserRoles.contains(UserRole.Role.USER)) {
                    throw new AccountMaxedException();
                }

                boolean success = setAccountToUser(userId, userEmail, targetId, sessionUser);

                normal = success ? "User has been successfully added to the account " + accountName + " and all the specified permissions applied." : "Error. There was a problem, the user was not added to the account " + accountName + ".";

            }
            return normal;
        }
        throw new AccountDoesNotExistException();
    }

	@Transactional
	public String updateUserUsageTier(Long userId, String usageTier) throws SetUsageTierAtAccountException, UserDoesNotExistException {
		Optional<User> user = this.userStore.findById(userId);

		if (user.isEmpty()) {
			throw new UserDoesNotExistException();
		}

		UsageTier usageTierC = usageTierStore.findOneByNameIgnoreCase(usageTier);

		if (usageTierC == null) {
			throw new SetUsageTierAtAccountException("Usage tier " + usageTier + " does not exist.");
		}

		changeUserTier(user.orElseThrow(), usageTierC, null);

		return "Successfully updated the user's usage tier.";
	}

    /**
     * This check is to prevent the deletion of users by ensuring the user
     * trying to complete this operation is an admin in the same account as the user
     * to be deleted.
     *
     * @param userAdmin - the user trying to complete the delete action.
     * @param userAdminRole - the users role profile.
     * @param userToDelete - the user to be deleted.
     */
    private boolean validateUserAdminDeleteOperation(User userAdmin, List<UserRole> userAdminRole, User userToDelete) {
        for (UserRole userRole : userAdminRole) {
            if (userRole.getRole().equals(UserRole.Role.ADMIN)
                    && userAdmin.getAccount() != null
                    && userToDelete.getAccount() != null
                    && userAdmin.getAccount().equals(userToDelete.getAccount())) {
                return true;
            }
        }
        return false;
    }
}
