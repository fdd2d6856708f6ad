/*
 * Reads the usage tier, or the whole tier-user record, for the session user or for a given user
 * id. It also decides whether that user has used up the monthly document quota. The session
 * variants take the id from the authentication service. Every method assumes a tier record exists
 * for the user.
 */
package com.calvitra.service;

import com.calvitra.domain.ScanType;
import com.calvitra.domain.UsageTier;
import com.calvitra.domain.UsageTierUser;
import com.calvitra.domain.UsageTierUserStore;
import com.calvitra.domain.UserAdminViewStore;
import com.calvitra.utils.DateUtils;

import java.sql.Timestamp;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Class that handle the usage tier of users, i.e FREE, STANDARD etc.
 */
@Service
public class UsageTierUserService {

	@Autowired
	private AuthenticationService authService;

	@Autowired
	private UsageTierUserStore usageTierUserDao;

	@Autowired
	private UserAdminViewStore userAdminViewDao;

	/**
	 * Get current session Usage Tier
	 * 
	 * @return usageTier of the user.
	 */
	public UsageTier getUsageTierSession() {
		// Throws if there is no session user or no tier record, because the results are
		// dereferenced directly.
		return usageTierUserDao.findUsageTierByUserId(authService.getSessionUser().getId()).getUsageTier();
	}

	/**
	 * Get Usage Tier of a user
	 * 
	 * @param userId
	 *            : the desired User.
	 * @return usageTier of the user
	 */
	public UsageTier getUsageTierByUserId(final Long userId) {
		return usageTierUserDao.findUsageTierByUserId(userId).getUsageTier();
	}

	/**
	 * Get current session Usage Tier User
	 * 
	 * @return UsageTierUser of the session user.
	 */
	public UsageTierUser getUsageTierUserSession() {
		return usageTierUserDao.findUsageTierByUserId(authService.getSessionUser().getId());
	}

	/**
	 * Get Usage Tier User of a user
	 * 
	 * @param userId
	 *            the desired User.
	 * @return UsageTierUser of the user.
	 */
	public UsageTierUser getUsageTierUser(final Long userId) {
		return usageTierUserDao.findUsageTierByUserId(userId);
	}

	/**
	 * 
	 * @return true if session user has a subscription account.
	 */
	public boolean hasSubscriptionUserSession() {
		// The subscription check is left entirely to the store.
		return usageTierUserDao.hasSubscription(authService.getSessionUser().getId());
	}

	/**
	 * @param userId
	 *            to verify (in case admins user).
	 * @return true, if the doc scans since the start of the usage period reach
	 *         the doc quota of the user's tier.
	 */
	public boolean isDocQuotaExceeded(final Long userId) {

		UsageTierUser usageTierUser = getUsageTierUser(userId);
		Timestamp startTimeStamp = usageTierUser.getStartDate();
		// Picks the window start the same way as UsageTierService: the stored date for a default
		// tier, otherwise the date DateUtils derives from it.
		if (!usageTierUser.getUsageTier().getFlagDefault()) {
			startTimeStamp = DateUtils.getStartDateTimeUsageBySignDate(usageTierUser.getStartDate());
		}
		Timestamp endTimeStamp = new Timestamp(DateTime.now().getMillis());
		Integer monthUsage = usageTierUserDao.calculateMonthUsageByUserIdAndScanType(startTimeStamp, endTimeStamp, userId, ScanType.DOC.getId());
		// Reaching the quota already counts as exceeded. With a quota of 10, ten scans return
		// true. A null usage count throws when it is unboxed.
		return (monthUsage >= usageTierUser.getUsageTier().getDocScansPerMonth());

	}
}
