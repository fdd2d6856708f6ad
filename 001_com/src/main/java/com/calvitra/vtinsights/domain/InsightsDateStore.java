/*
 * Spring Data repository over dim_date rows. It finds the row for an exact date or a day, week and
 * year triple, any single row inside a year, quarter, month, week or day of year, and the earliest
 * dated row.
 */
package com.calvitra.vtinsights.domain;

import java.util.Date;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface InsightsDateStore extends CrudRepository<InsightsDate, Long> {
    /**
     * Returns null when no row matches; if several rows share the date, Spring Data raises an
     * error instead of picking one.
     */
    InsightsDate findByDateActual(Date dateActual);

    /**
     * JPQL over entity fields, with ?1 to ?3 bound in argument order; more than one match raises
     * an error, as for findByDateActual.
     */
    @Query(value = "select i from InsightsDate i where i.dayOfYear=?1 AND i.weekOfYear=?2 AND i.yearActual=?3")
    InsightsDate findSpecific(int dayOfYear, int weekOfYear, int yearActual);

    /**
     * limit 1 with no order by lets the database pick the row, so callers can rely only on the
     * columns in the filter, here year_actual.
     */
    @Query(
            value = "select * from dim_date where year_actual = ?1 limit 1;",
            nativeQuery = true
    )
    InsightsDate findOneByYearActual(int yearActual);

    /**
     * The same rule as findOneByYearActual holds: only quarter_actual and year_actual are fixed in
     * the returned row.
     */
    @Query(
            value = "select * from dim_date where quarter_actual = ?1 and year_actual = ?2 limit 1;",
            nativeQuery = true
    )
    InsightsDate findOneByQuarterActualAndYearActual(int quarterActual, int yearActual);

    /**
     * Any one day of the month comes back, so only month_actual and year_actual are dependable.
     */
    @Query(
            value = "select * from dim_date where month_actual = ?1 and year_actual = ?2 limit 1;",
            nativeQuery = true
    )
    InsightsDate findOneByMonthActualAndYearActual(int monthActual, int yearActual);

    /**
     * Matches the numeric week_of_year column; which day of that week is returned is not fixed.
     */
    @Query(
            value = "select * from dim_date where week_of_year = ?1 and year_actual = ?2 limit 1;",
            nativeQuery = true
    )
    InsightsDate findOneByWeekOfYearAndYearActual(int weekOfYear, int yearActual);

    /**
     * Returns null when the year has no row for that day number.
     */
    @Query(
            value = "select * from dim_date where day_of_year = ?1 and year_actual = ?2 limit 1;",
            nativeQuery = true
    )
    InsightsDate findOneByDayOfYearAndYearActual(int dayOfYear, int yearActual);

    /**
     * Ascending date_actual puts the earliest day first; returns null on an empty table.
     */
    @Query(
            value = "select * from dim_date order by date_actual limit 1",
            nativeQuery = true)
    InsightsDate findFirstDate();

}
