/*
 * Builds an unsaved monthly usage report row for a usage tier user and logs that user's email with
 * the current time.
 */
package com.calvitra.service;

import com.calvitra.domain.MonthlyUsageReport;
import com.calvitra.domain.UsageTierUser;

import java.sql.Timestamp;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MonthlyUsageReportService {
    private static final Logger LOGGER = LoggerFactory.getLogger(MonthlyUsageReportService.class);

    /**
     * Links the row to both the tier record and that record's user, so usageTierUser and its user
     * must be non-null. Persisting the returned row is left to the caller.
     */
    public MonthlyUsageReport createMonthlyUsageReport(final Timestamp startDate, final UsageTierUser usageTierUser) {
        final MonthlyUsageReport newMonthlyReportRow = new MonthlyUsageReport();
        newMonthlyReportRow.setStartDate(startDate);
        newMonthlyReportRow.setUsageTierUser(usageTierUser);
        newMonthlyReportRow.setUser(usageTierUser.getUser());
        LOGGER.info("Monthly Usage report created for {} at {}", usageTierUser.getUser().getUserEmail(), new DateTime());
        return newMonthlyReportRow;
    }
}
