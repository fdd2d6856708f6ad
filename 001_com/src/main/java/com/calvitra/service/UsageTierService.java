/*
 * Keeps, for each HTTP session, a snapshot of the session user's quotas and current scan counts,
 * and lists that user's monthly usage. initializeUsageSession replaces the snapshot: it reads the
 * user's tier and account, picks the start of the usage window, and counts URL, document and text
 * scans from then until now. getUsageSession treats a missing object monitor as "not loaded" and
 * reloads before returning. getListUsageMonth turns rows of a native query into UsageMonth values
 * by column position.
 */
package com.calvitra.service;

import com.calvitra.domain.ScanType;
import com.calvitra.domain.SessionDetails;
import com.calvitra.domain.UsageSession;
import com.calvitra.domain.UsageTier;
import com.calvitra.domain.UsageTierStore;
import com.calvitra.domain.UsageTierUser;
import com.calvitra.domain.UsageTierUserStore;
import com.calvitra.domain.User;
import com.calvitra.utils.DateUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Session scoped holder of the current usage of the session user. The usage
 * is accessed through getUsageSession(), which loads it again when it has not
 * been initialized.
 */
@Component
@Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class UsageTierService {

	public final static Logger LOGGER = LoggerFactory.getLogger(UsageTierService.class);

	// Index in native Query from DB
	public final static int COLUMN_YEAR = 0;
	public final static int COLUMN_MONTH = 1;
	public final static int COLUMN_TOTAL_URL = 2;
	public final static int COLUMN_TOTAL_DOC = 3;
	public final static int COLUMN_TOTAL_TEXT = 4;

	@Autowired
	private UsageTierUserStore usageDao;

	@Autowired
	private SessionDetails authenticationService;

	@Autowired
	UsageTierStore usageTierStore;

	/**
	 * Replaced wholesale by initializeUsageSession. Until then its object monitor is unset as far
	 * as getUsageSession can tell.
	 */
	private UsageSession usageSession = new UsageSession();

	/**
	 * Calculates the usage of the user. If User is passed as null the session
	 * user is used; nothing is done when there is none.
	 * 
	 * @param user
	 */
	public void initializeUsageSession(User user) {
		if (user == null) {
			user = authenticationService.getSessionUser();
			if (user == null) {
				return;
			}
		}
		LOGGER.debug("Initializing UsageTierService and calculating UsageSession object with current usage for user {}", user.getUserEmail());
		// Expects every user to have a tier record. A null result fails on getUsageTier.
		UsageTierUser usageTierUser = usageDao.findUsageTierByUserId(user.getId());
		UsageTier usageTier = usageTierUser.getUsageTier();

		usageSession = UsageSession.builder().accountType(usageTier.getName()).daysRemaining(usageTierUser.getUser().getAccount().getDaysRemaining())
				.accountExpired(usageTierUser.getUser().getAccount().checkAccountExpired()).docQuota(usageTier.getDocScansPerMonth())
				.textQuota(usageTier.getTextScansPerMonth()).textRevisionLimit(usageTier.getTextRevisionsPerScan()).urlQuota(usageTier.getUrlScansPerMonth())
				.subscriptionId(usageTierUser.getSubscriptionId()).usageSessionUsageTier(usageTier).build();

		Timestamp startTimeStamp = usageTierUser.getStartDate();
		// A default tier counts from the stored start date. Other tiers count from the date
		// DateUtils derives from that start date.
		if (!usageTier.getFlagDefault()) {
			startTimeStamp = DateUtils.getStartDateTimeUsageBySignDate(usageTierUser.getStartDate());
		}
		Timestamp endTimeStamp = new Timestamp(DateTime.now().getMillis());

		// Three separate queries over the same window, one for each scan type.
		usageSession.setUrlAnalyzed(usageDao.calculateMonthUsageByUserIdAndScanType(startTimeStamp, endTimeStamp, user.getId(), ScanType.URL.getId()));
		usageSession.setDocsAnalyzed(usageDao.calculateMonthUsageByUserIdAndScanType(startTimeStamp, endTimeStamp, user.getId(), ScanType.DOC.getId()));
		usageSession.setTextAnalyzed(usageDao.calculateMonthUsageByUserIdAndScanType(startTimeStamp, endTimeStamp, user.getId(), ScanType.TEXT.getId()));
		// Set only after every count is stored. getUsageSession relies on this marker to decide
		// that the snapshot is loaded.
		usageSession.setObjectMonitor(new Object());

	}

	public UsageSession getUsageSession() {
		// When no one is logged in, initializeUsageSession returns early, and the unloaded
		// snapshot is returned as it stands.
		if (usageSession.getObjectMonitor() == null) {
			if (authenticationService.getSessionUser() != null) {
				LOGGER.warn("Looks like server hot deployed and use has session active. Loading usage again...");
			}
			initializeUsageSession(null);
		}
		return usageSession;
	}

	public List<UsageMonth> getListUsageMonth() {
		List<UsageMonth> listMonth = new ArrayList<UsageMonth>();

		// Needs a session user; without one, getId throws.
		User user = this.authenticationService.getSessionUser();

		List<Object[]> listResultQuery = this.usageDao.fetchListUsageMonth(user.getId());

		for (Object[] obj : listResultQuery) {
			// Rows without a year or month are skipped. A null total becomes the text "null", and
			// parseInt throws on it.
			if (obj[COLUMN_YEAR] == null || obj[COLUMN_MONTH] == null) {
				continue;
			}

			// Values are passed by position. A row of year, 5, 3, 7, 1 gives month 5, totalUrl 3,
			// totalDoc 7 and totalText 1.
			UsageMonth usageMonth = new UsageMonth(Integer.parseInt(String.valueOf(obj[COLUMN_YEAR])), Integer.parseInt(String.valueOf(obj[COLUMN_MONTH])),
					Integer.parseInt(String.valueOf(obj[COLUMN_TOTAL_DOC])), Integer.parseInt(String.valueOf(obj[COLUMN_TOTAL_URL])),
					Integer.parseInt(String.valueOf(obj[COLUMN_TOTAL_TEXT])));
			listMonth.add(usageMonth);
		}

		return listMonth;
	}

	/**
	 * An inner class, so each instance is tied to a UsageTierService. The constructor never sets
	 * fromDate and toDate; they stay null unless a setter is called.
	 */
	public class UsageMonth {

		private Integer year;

		private Integer month;

		private String fromDate;
		
		private String toDate;
		
		private Integer totalDoc;
		
		private Integer totalUrl;
		
		private Integer totalText;
		
		public UsageMonth(Integer year, Integer month, Integer totalDoc, Integer totalUrl, Integer totalText) {
			super();
			this.year = year;
			this.month = month;
			this.totalDoc = totalDoc;
			this.totalUrl = totalUrl;
			this.totalText = totalText;
		}

		public Integer getYear() {
			return year;
		}

		public void setYear(final Integer year) {
			this.year = year;
		}

		public Integer getMonth() {
			return month;
		}

		public void setMonth(final Integer month) {
			this.month = month;
		}

		public String getFromDate() {
			return fromDate;
		}

		public void setFromDate(final String fromDate) {
			this.fromDate = fromDate;
		}

		public String getToDate() {
			return toDate;
		}

		public void setToDate(final String toDate) {
			this.toDate = toDate;
		}

		public Integer getTotalDoc() {
			return totalDoc;
		}

		public void setTotalDoc(final Integer totalDoc) {
			this.totalDoc = totalDoc;
		}

		public Integer getTotalUrl() {
			return totalUrl;
		}

		public void setTotalUrl(final Integer totalUrl) {
			this.totalUrl = totalUrl;
		}

		public Integer getTotalText() {
			return totalText;
		}

		public void setTotalText(final Integer totalText) {
			this.totalText = totalText;
		}

		
		
	}
}
