/*
 * Holds the work behind scheduled jobs and the controls for running them by hand: rolling each
 * user's monthly usage report forward, purging old scans through the account store, emailing
 * admins before a license expires, and listing or triggering Quartz jobs. The job methods keep no
 * state between runs and read the stores afresh each time. Profile checks read the active Spring
 * profiles: 'on-premise' narrows the license check to one account and, together with 'production',
 * blocks manual job execution.
 */
package com.calvitra.service;

import com.calvitra.config.QuartzJobListener;
import com.calvitra.domain.Account;
import com.calvitra.domain.AccountStore;
import com.calvitra.domain.MonthlyUsageReport;
import com.calvitra.domain.MonthlyUsageReportStore;
import com.calvitra.domain.ScanType;
import com.calvitra.domain.UsageTierUser;
import com.calvitra.domain.UsageTierUserStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserRoleStore;
import com.calvitra.domain.UserStore;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.matchers.KeyMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class ReadabilityJobService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReadabilityJobService.class);

    @Autowired
    private Scheduler scheduler;
    @Autowired
    private UserStore userStore;
    @Autowired
    private MonthlyUsageReportStore monthlyUsageReportStore;
    @Autowired
    private UsageTierUserStore usageTierUserStore;
    @Autowired
    private AccountStore accountStore;
    @Autowired
    private ScanService scanService;
    @Autowired
    private Environment environment;
    @Autowired
    private MonthlyUsageReportService monthlyUsageReportService;
    @Autowired
    private UserRoleStore userRoleStore;
    @Autowired
    private AuthenticationService authenticationService;

    /**
     * Walks every user and either opens a first report from their usage tier start date or, once a
     * report's one-month window has passed, closes it and opens the next one starting where it
     * ended.
     */
    public void doMonthlyReport() {
        long startTime = new DateTime().getMillis();
        LOGGER.debug("MonthlyReportJob is running! Fetching users... Job started at {} ", new DateTime());

        List<User> listUsers = (List<User>) userStore.findAll();

        LOGGER.debug("{} users to be checked ", listUsers.size());

        listUsers.forEach(u -> {
            // Only the newest report by start date is considered; older rows are never revisited.
            MonthlyUsageReport month = monthlyUsageReportStore.findTop1ByUserIdOrderByStartDateDesc(u.getId());
            LOGGER.debug("Latest MonthlyUsageReport for user {} is dated in {}", u.getUserEmail(), month);

            if (month == null) {
                //There's no MonthlyUsageData registered
                LOGGER.debug("There's no data in MonthlyUsage table for the user {}. Creating first row. Fetching UsageTier signed to the user", u.getUserEmail());

                UsageTierUser usageTierUser = usageTierUserStore.findUsageTierByUserId(u.getId());

                // Users with neither a report nor a usage tier are skipped and get no row until a
                // tier exists.
                if (usageTierUser != null) {
                    LOGGER.debug("User {} is currently signed to the UsageTier {} since {}. Creating new MonthUsageReport row", u.getUserEmail(), usageTierUser.getUsageTier().getName(), usageTierUser.getStartDate());
                    createNewMonthlyUsageReport(usageTierUser.getStartDate(), usageTierUser);
                }
            } else {
                LOGGER.debug("MonthlyUsageReport has been found for User {}. Checking if it's time to calculate his month report", u.getUserEmail());

                Timestamp startTimeStamp = month.getStartDate();
                DateTime startDateTime = new DateTime(startTimeStamp.getTime());
                DateTime currentDateTime = new DateTime();
                // Joda clamps to the month end, so a window starting on 31 January ends on the
                // last day of February, and the next window then starts from that date.
                DateTime endTime = startDateTime.plusMonths(1);

                // Strictly after, so at the exact end instant nothing happens; a user several
                // months behind advances only one window per run, because the new report starts at
                // endTime, not now.
                if (currentDateTime.isAfter(endTime)) {
                    //time to calculate report to this user!
                    LOGGER.debug("Time to calculate report to User {}. Doing it now.", u.getUserEmail());

                    closeCurrentMonthlyUsageReport(month, startDateTime, endTime);

                    // The new report carries over the usage tier of the closed one rather than
                    // re-reading the user's current tier.
                    createNewMonthlyUsageReport(new Timestamp(endTime.getMillis()), month.getUsageTierUser());
                } else {
                    LOGGER.debug("Nothing to be done now with User {}. UsageTier start date is {} The data of report generation is {}", u.getUserEmail(), startDateTime, endTime);
                }

            }
        });

        LOGGER.debug("MonthlyReportJob is finished! Job finished at {}, time taken : {}", new DateTime(), new DateTime().getMillis() - startTime);
    }

    /**
     * All three totals are counted over the same start and end timestamps, so they cover one
     * identical window.
     */
    private void closeCurrentMonthlyUsageReport(MonthlyUsageReport month, DateTime startDateTime, DateTime endTime){
        Long userId = month.getUser().getId();

        month.setEndDate(new Timestamp(endTime.getMillis()));
        month.setTotalDocs(usageTierUserStore.calculateMonthUsageByUserIdAndScanType(new Timestamp(startDateTime.getMillis()), new Timestamp(endTime.getMillis()), userId, ScanType.DOC.getId()));
        month.setTotalUrl(usageTierUserStore.calculateMonthUsageByUserIdAndScanType(new Timestamp(startDateTime.getMillis()), new Timestamp(endTime.getMillis()), userId, ScanType.URL.getId()));
        month.setTotalText(usageTierUserStore.calculateMonthUsageByUserIdAndScanType(new Timestamp(startDateTime.getMillis()), new Timestamp(endTime.getMillis()), userId, ScanType.TEXT.getId()));
        monthlyUsageReportStore.save(month);
    }

    /**
     * Building is delegated to the report service, while saving happens here.
     */
    private void createNewMonthlyUsageReport(Timestamp startDate, UsageTierUser usageTierUser){
        MonthlyUsageReport newMonthlyReportRow = monthlyUsageReportService.createMonthlyUsageReport(startDate, usageTierUser);
        monthlyUsageReportStore.save(newMonthlyReportRow);
    }

    public void autoDeleteScans() {
        long startTime = new DateTime().getMillis();

        LOGGER.debug("Starting deleting old scans");
        // The retention cutoff is applied inside the store call; this method only times and logs
        // it.
        accountStore.deleteScansOlderThanRetentionDays();

        LOGGER.debug("AutoDeleteScansJob is finished! Job finished at {}, time taken : {}", new DateTime(), new DateTime().getMillis() - startTime);
    }

    /**
     * Notify the admins of an account when its license expires in 30 or 60 days. On-premise only the first account is checked.
     */
    public void nightlyLicenseCheck() {
        LOGGER.debug("Nightly license check running at {}", new DateTime());

        //check if this is an on premise check
        List<String> profileList = Arrays.asList(environment.getActiveProfiles());

        // The profile name must match exactly; any other set of profiles, including none, checks
        // every account.
        if (profileList.contains("on-premise")) {
            // Requires at least one account to exist, because checkLicense reads the account
            // without a null check.
            Account account = accountStore.findFirstByOrderByIdAsc(); //only one account
            checkLicense(account, true);
        } else {
            List<Account> listAccounts = accountStore.findAll(); //get all accounts
            for (Account account : listAccounts) {
                checkLicense(account, false);
            }
        }
    }

    private void checkLicense(Account account, boolean isOnPrem) {
        // Accounts with no expiry date never get emails or a log line.
        if (account.getExpiresOn() == null) {
            return; //exit first thing
        }

        List<User> usersEmailsSentTo = new ArrayList<>();

        //get difference of today and subscription end date
        long dayDifference = Duration.between(
                LocalDate.now().atStartOfDay(),
                account.getExpiresOn().toLocalDateTime().toLocalDate().atStartOfDay()).toDays();

        //if on-prem, only send email if smtp configured, else, send to admins regardless
        if ((isOnPrem && !account.isSmtpConfigured())) {
            //do nothing
        } else {
            //send out emails to all admins of this account
            if (dayDifference == 30 || dayDifference == 60) {
                // Counts whole calendar days from today to expiry: with today on 1 March and
                // expiry on 31 March the count is 30, so emails go out only on exactly those two
                // days, and an expired account gives a negative count and is skipped. On-premise
                // accounts without SMTP never reach this loop.
                for (User user : userStore.findByAccountId(account.getId())) {
                    for (UserRole userRole : userRoleStore.findByUserId(user.getId())) {
                        // A user holding several ADMIN role rows is emailed and listed once per
                        // row.
                        if (userRole.getRole().equals(UserRole.Role.ADMIN)) {
                            authenticationService.sendLicenseExpiryEmail(user.getUserEmail(), account.getExpiresOnFormatted());
                            usersEmailsSentTo.add(user);
                        }
                    }
                }
            }
        }
        // Called for every account that has an expiry date; the list is empty whenever no email
        // was sent.
        logEmailsSent(usersEmailsSentTo);
    }

    private void logEmailsSent(List<User> usersEmailsSentTo) {
        if (!usersEmailsSentTo.isEmpty()) {
            StringBuilder userInfoBuilder = new StringBuilder();
            // Each user adds one bracketed id and email pair, appended with no separator between
            // pairs.
            usersEmailsSentTo.forEach(user -> userInfoBuilder.append("[UserId:" + user.getId() + ", Email:" + user.getUserEmail() + "]"));
            LOGGER.info("Nightly license check email sent to the following : {}", userInfoBuilder);
        }
    }

    /**
     * Returns job names only, not groups, so identical names in different groups appear twice and
     * cannot be told apart.
     */
    public List<String> listJobs() throws SchedulerException {
        List<String> list = new ArrayList<>();

        for (String groupName : scheduler.getJobGroupNames()) {

            for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.<JobKey>jobGroupEquals(groupName))) {

                String jobName = jobKey.getName();

                list.add(jobName);
            }
        }

        return list;
    }

    /**
     * Triggers the first job, searching across all groups, whose name matches; a name that matches
     * nothing returns silently.
     */
    public void executeJob(String jobKeyString) throws SchedulerException {

        for (String groupName : scheduler.getJobGroupNames()) {

            for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.<JobKey>jobGroupEquals(groupName))) {

                //Trigger the selected job
                if (jobKey.getName().equals(jobKeyString)) {

                    // The listener is scoped to this one job key and registered before the
                    // trigger, so it is in place for this run.
                    scheduler.getListenerManager().addJobListener(new QuartzJobListener(), KeyMatcher.keyEquals(jobKey));
                    scheduler.triggerJob(jobKey);

                    return;
                }
            }
        }
    }

    /**
     * Either profile blocks manual execution; a deployment with no active profiles is allowed.
     */
    public boolean hasAccessToQuartzJobExecution() {
        return !Arrays.asList(environment.getActiveProfiles()).contains("on-premise") && !Arrays.asList(environment.getActiveProfiles()).contains("production");
    }
}
