package com.calvitra.domain;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

/**
 *
 * Simple Spring CrudRepository interface for storing and retrieving {@link MonthlyUsageReport} objects.
 *
 */
public interface MonthlyUsageReportStore extends CrudRepository<MonthlyUsageReport, Long> {

    /**
     * Returns {@link MonthlyUsageReport} that corresponds to the specified UsageTierUser ID.
     *
     * @param usageTierUserId UsageTierUser ID to search for
     * @return Found {@link MonthlyUsageReport}
     */
    @Query("SELECT m FROM MonthlyUsageReport m WHERE m.usageTierUser.id = ?1")
    MonthlyUsageReport findByUsageTierUser(Long usageTierUserId);

    /**
     * Find last {@link MonthlyUsageReport} by user id.
     *
     * @param userId user id.
     * @return Found {@link MonthlyUsageReport}
     */
    MonthlyUsageReport findTop1ByUserIdOrderByStartDateDesc(Long userId) ;

    /**
     * Find list of {@link MonthlyUsageReport} by user id.
     *
     * @param userId user id.
     * @return Found List {@link MonthlyUsageReport}
     */
    List<MonthlyUsageReport> findByUserIdOrderByStartDateDesc(Long userId);
}
