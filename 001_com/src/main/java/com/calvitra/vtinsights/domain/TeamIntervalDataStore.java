/*
 * Builds per-team activity summaries for one account over a date range, either for the whole range
 * or split into days, weeks, months, quarters or years, using native SQL queries. Each active-team
 * query is assembled from shared string fragments in a fixed order. An entry CTE aggregates scan
 * records per team and period. A blank CTE makes a zero row for every period in the range for each
 * of those teams. The two are unioned, and an outer max per team and period merges them, so idle
 * periods still appear with zeros. A second family of queries returns zero rows for teams with no
 * records in the range, so callers can combine both lists to cover every team.
 */
package com.calvitra.vtinsights.domain;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Every query is native, so its column names and order are what the IntervalData and InsightsTeam
 * mappings receive. The fragments are joined by plain concatenation, so each one relies on where
 * its neighbours leave off, such as a trailing comma or a leading and.
 */
public interface TeamIntervalDataStore extends JpaRepository<IntervalData, Long> {

    // Query fragments shared by the team interval queries below
    String ENTRY_CTE = "entry as (\n" +
            "select\n" +
            "sum(cast(is_doc as Integer)) as doc_scans,\n" +
            "sum(cast(is_text as Integer)) as text_scans,\n" +
            "sum(cast(is_url as Integer)) as url_scans,\n" +
            "sum(cast(is_doc as Integer) + cast(is_text as Integer) + cast(is_url as Integer)) as total_scans,\n" +
            "max(scan_id) as id,\n" +
            "count(distinct scan_id) as scans,\n" +
            "sum(word_count) as words,\n" +
            "avg(reading_level) as grade_level,\n" +
            "avg(flesch_readability_score) as readability_score,\n" +
            "avg(lix_readability_score) as readability_lix,\n" +
            "avg(long_sentence_percent) as long_sent_percent,\n" +
            "avg(very_long_sentence_percent) as very_long_sent_percent,\n" +
            "avg(long_sentence_percent + very_long_sentence_percent) as total_long_sent_percent,\n" +
            "avg(passive_voice_percent) as passive_voice_percent,\n" +
            "sum(watchword_count) as watch_word_hits,\n" +
            "cast(sum(watchword_count) as DOUBLE PRECISION) / cast((sum(word_count) + 1) as DOUBLE PRECISION) as watch_word_percent,\n" +
            "count(distinct user_email) as active_users,\n" +
            "insights_account_id,\n" +
            "max(date_actual) as date_actual, \n";
    /**
     * Closes the entry select begun by ENTRY_CTE, once the caller has appended its grouping
     * columns and team_name. Between includes both ends, so a record dated exactly todate counts.
     * In ENTRY_CTE, watch_word_percent divides hits by words plus one, so an empty word total
     * gives 0/1 = 0 instead of a division error. For example, 5 hits in 99 words gives 5/100 =
     * 0.05, a fraction rather than a value scaled to 100.
     */
    String ENTRY_CTE_FROM = " from vw_insights_record vw where date_actual between :fromdate and :todate and insights_account_id=:accountid\n";
    /**
     * Must come straight after ENTRY_CTE_FROM, because it begins with and. When isLatestRevision
     * is true, only rows flagged as the latest revision count. Otherwise the case yields true and
     * every row in range counts.
     */
    String IS_LATEST_REVISION_CHECK = " and case when :isLatestRevision = true then is_latest_revision = true else true end ";
    /**
     * Zero-valued counterpart of ENTRY_CTE. Its columns, together with the grouping columns each
     * query appends, must match the entry columns in number and order, because the union uses
     * select * on both. Its date_actual is the last calendar day of the period that still lies
     * inside the range. That date is never earlier than any entry date for the same period, so it
     * is what RESULT_QUERY reports as actual_end_date.
     */
    String BLANK_CTE = "blank as (\n" +
            "select\n" +
            "0 as doc_scans,\n" +
            "0 as text_scans,\n" +
            "0 as url_scans,\n" +
            "0 as total_scans,\n" +
            "max(dd.date_dim_id) as id,\n" +
            "0 as scans,\n" +
            "0 as words,\n" +
            "0 as grade_level,\n" +
            "0 as readability_score,\n" +
            "0 as readability_lix,\n" +
            "0 as long_sent_percent,\n" +
            "0 as very_long_sent_percent,\n" +
            "0 as total_long_sent_percent,\n" +
            "0 as passive_voice_percent,\n" +
            "0 as watch_word_hits,\n" +
            "0 as watch_word_percent,\n" +
            "0 as active_users,\n" +
            "0 as insights_account_id,\n" +
            "max(dd.date_actual) as date_actual, \n";

    /**
     * Cross joins every calendar day in the range with the entry CTE, so blank rows exist only for
     * teams with at least one record in range. Teams with none get no zero rows here and are
     * covered by the inactive queries instead. If dim_date holds no days in the range, blank is
     * empty and only real activity rows come back.
     */
    String BLANK_CTE_FROM = " from dim_date dd, entry et where dd.date_actual between :fromdate and :todate\n";

    /**
     * Union removes exact duplicate rows. An entry row always has scans of at least 1, so it never
     * equals its zero blank row, and both reach RESULT_QUERY to be merged.
     */
    String UNION_CTE = " all_entries as ( select * from blank union select * from entry )\n";

    /**
     * Taking the max of each column per team and period lets a real entry row override its zero
     * blank row, while an idle period keeps only the zeros. In a monthly query, for example, a
     * month with 12 scans reports 12 from the entry row, and a month with none reports 0 from the
     * blank row. insights_account_id likewise shows the account id for active periods and 0 for
     * idle ones. The caller appends index, year_actual and team_name after the trailing comma.
     */
    String RESULT_QUERY = "select\n" +
            "max(doc_scans) as doc_scans,\n" +
            "max(text_scans) as text_scans,\n" +
            "max(url_scans) as url_scans,\n" +
            "max(total_scans) as total_scans,\n" +
            "max(id) as id,\n" +
            "max(scans) as scans,\n" +
            "max(words) as words,\n" +
            "max(grade_level) as grade_level,\n" +
            "max(readability_score) as readability_score,\n" +
            "max(readability_lix) as readability_lix,\n" +
            "max(long_sent_percent) as long_sent_percent,\n" +
            "max(very_long_sent_percent) as very_long_sent_percent,\n" +
            "max(total_long_sent_percent) as total_long_sent_percent,\n" +
            "max(passive_voice_percent) as passive_voice_percent,\n" +
            "max(watch_word_hits) as watch_word_hits,\n" +
            "max(watch_word_percent) as watch_word_percent,\n" +
            "max(active_users) as active_users,\n" +
            "max(insights_account_id) as insights_account_id,\n" +
            "max(date_actual) as actual_end_date, \n";

    /**
     * The where clause tests dt columns, so a row whose team_name has no dim_team match has a null
     * account_id and is dropped. This makes the left join behave like an inner join. Teams are
     * kept only when they belong to the account and were not deleted on or before fromdate. If two
     * dim_team rows share a name, the joined rows double, but the group by and max collapse them
     * back to one row.
     */
    String LEFT_JOIN =  "left join dim_team dt on ae.team_name = dt.team_name\n" +
            "where (dt.deletion_date is null or dt.deletion_date > :fromdate) and dt.account_id = :accountid \n";

    /**
     * One row per active team for the whole range. Entry groups only by account and team. Blank
     * groups by team, collapsing all days into one zero row dated at the last day of the range.
     * The result reports index 0 and year_actual 0 because no period applies.
     */
    @Query(value = "with " + ENTRY_CTE + "team_name as team_name\n" + ENTRY_CTE_FROM + IS_LATEST_REVISION_CHECK + "group by insights_account_id, team_name ),\n" +
            BLANK_CTE + "et.team_name\n" + BLANK_CTE_FROM + "group by et.team_name),\n" + UNION_CTE +
            RESULT_QUERY + "0 as index, 0 as year_actual, ae.team_name from all_entries ae " + LEFT_JOIN + " group by ae.team_name\n",
            nativeQuery = true)
    List<IntervalData> findTeamIntervalsByTeam(@Param("fromdate") Date fromDate,
                                                     @Param("todate") Date toDate,
                                                     @Param("accountid") Long accountId,
                                                     @Param("isLatestRevision") boolean isLatestRevision);

    /**
     * One row per team per calendar month in range, with index holding the month number. Grouping
     * by year_actual as well keeps the same month of two different years apart. For example, a
     * range from the 15th of one November to the 10th of the following January gives November,
     * December and January rows for each team with records. Their actual_end_date values are the
     * 30th, the 31st and the 10th.
     */
    @Query(value = "with " + ENTRY_CTE + "month_actual, year_actual, team_name as team_name\n" + ENTRY_CTE_FROM + IS_LATEST_REVISION_CHECK + "group by month_actual, year_actual, insights_account_id, team_name ),\n" +
            BLANK_CTE + "dd.month_actual, dd.year_actual, et.team_name\n" + BLANK_CTE_FROM + "group by dd.month_actual, dd.year_actual, et.team_name),\n" + UNION_CTE +
            RESULT_QUERY + "month_actual as index, year_actual, ae.team_name from all_entries ae " + LEFT_JOIN + " group by month_actual, year_actual, ae.team_name\n", nativeQuery = true)
    List<IntervalData> findTeamIntervalsByMonth(@Param("fromdate") Date fromDate,
                                                     @Param("todate") Date toDate,
                                                     @Param("accountid") Long accountId,
                                                     @Param("isLatestRevision") boolean isLatestRevision);

    /**
     * One row per team per day. day_of_year restarts each year, so rows are also keyed by
     * year_actual. A ten-day range gives ten rows for each team with any record, most of them
     * zeros if the team was active on only one day.
     */
    @Query(value = "with " + ENTRY_CTE + "day_of_year, year_actual, team_name as team_name\n" + ENTRY_CTE_FROM + IS_LATEST_REVISION_CHECK + "group by day_of_year, year_actual, insights_account_id, team_name ),\n" +
            BLANK_CTE + "dd.day_of_year, dd.year_actual, et.team_name\n" + BLANK_CTE_FROM + "group by dd.day_of_year, dd.year_actual, et.team_name),\n" + UNION_CTE +
            RESULT_QUERY + "day_of_year as index, year_actual, ae.team_name from all_entries ae " + LEFT_JOIN + " group by day_of_year, year_actual, ae.team_name\n", nativeQuery = true)
    List<IntervalData>  findTeamIntervalsByDay(@Param("fromdate") Date fromDate,
                                              @Param("todate") Date toDate,
                                            @Param("accountid") Long accountId,
                                            @Param("isLatestRevision") boolean isLatestRevision);

    /**
     * One row per team per week_of_year within each year_actual. A week cut short by todate
     * reports todate as its actual_end_date, because blank takes the latest dim_date day inside
     * the range.
     */
    @Query(value = "with " + ENTRY_CTE + "week_of_year, year_actual, team_name as team_name\n" + ENTRY_CTE_FROM + IS_LATEST_REVISION_CHECK + "group by week_of_year, year_actual, insights_account_id, team_name ),\n" +
            BLANK_CTE + "dd.week_of_year, dd.year_actual, et.team_name\n" + BLANK_CTE_FROM + "group by dd.week_of_year, dd.year_actual, et.team_name),\n" + UNION_CTE +
            RESULT_QUERY + "week_of_year as index, year_actual, ae.team_name from all_entries ae " + LEFT_JOIN + " group by week_of_year, year_actual, ae.team_name\n", nativeQuery = true)
    List<IntervalData> findTeamIntervalsByWeek(@Param("fromdate") Date fromDate,
                                                    @Param("todate") Date toDate,
                                                    @Param("accountid") Long accountId,
                                                    @Param("isLatestRevision") boolean isLatestRevision);

    /**
     * One row per team per quarter, with quarter_actual as the index within its year_actual. A
     * range ending partway through a quarter gives that quarter a row whose actual_end_date is
     * todate.
     */
    @Query(value = "with " + ENTRY_CTE + "quarter_actual, year_actual, team_name as team_name\n" + ENTRY_CTE_FROM + IS_LATEST_REVISION_CHECK + "group by quarter_actual, year_actual, insights_account_id, team_name ),\n" +
            BLANK_CTE + "dd.quarter_actual, dd.year_actual, et.team_name\n" + BLANK_CTE_FROM + "group by dd.quarter_actual, dd.year_actual, et.team_name),\n" + UNION_CTE +
            RESULT_QUERY + "quarter_actual as index, year_actual, ae.team_name from all_entries ae " + LEFT_JOIN + " group by quarter_actual, year_actual, ae.team_name\n", nativeQuery = true)
    List<IntervalData> findTeamIntervalsByQuarter(@Param("fromdate") Date fromDate,
                                                       @Param("todate") Date toDate,
                                                       @Param("accountid") Long accountId,
                                                       @Param("isLatestRevision") boolean isLatestRevision);

    /**
     * One row per team per year. year_actual is both the index and the year column, so each row
     * carries the same value twice.
     */
    @Query(value = "with " + ENTRY_CTE + "year_actual, team_name as team_name\n" + ENTRY_CTE_FROM + IS_LATEST_REVISION_CHECK + "group by year_actual, insights_account_id, team_name ),\n" +
            BLANK_CTE + "dd.year_actual, et.team_name\n" + BLANK_CTE_FROM + "group by dd.year_actual, et.team_name),\n" + UNION_CTE +
            RESULT_QUERY + "year_actual as index, year_actual, ae.team_name from all_entries ae " + LEFT_JOIN +  " group by year_actual, ae.team_name\n", nativeQuery = true)
    List<IntervalData> findTeamIntervalsByYear(@Param("fromdate") Date fromDate,
                                                    @Param("todate") Date toDate,
                                                    @Param("accountid") Long accountId,
                                                    @Param("isLatestRevision") boolean isLatestRevision);

    /**
     * Returns full dim_team rows for the account, not deleted on or before fromdate, whose name
     * never appears in the account's records between the two dates. Under NOT IN, a null team_name
     * in the subquery would make the test unknown for every team, and the list would come back
     * empty.
     */
    @Query(value = "select * from dim_team where team_name not in (select team_name from vw_insights_record where date_actual between :fromdate and :todate and insights_account_id=:accountid and team_name is not null) \n" +
            "and (deletion_date is null or deletion_date > :fromdate) and account_id = :accountid", nativeQuery = true)
    List<InsightsTeam> findInactiveTeams(@Param("fromdate") Date fromDate, @Param("todate") Date toDate, @Param("accountid") Long accountId);

    /**
     * Zero-valued interval rows for the teams findInactiveTeams would return. Entry selects those
     * dim_team rows. Blank cross joins them with the days in range and collapses each team to one
     * row dated at the last day of the range. The outer select adds index 0, year_actual 0 and
     * actual_end_date equal to date_actual. The not in filter inside blank repeats the entry test
     * and removes nothing further.
     */
    @Query(value = "with entry as (select * from dim_team where team_name not in (select team_name from vw_insights_record where date_actual between :fromdate and :todate and insights_account_id=:account_id and team_name is not null group by team_name)\n" +
            "and (deletion_date is null or deletion_date > :fromdate) and account_id = :account_id),\n" +
            "blank as (\n" +
            "select\n" +
            "0 as doc_scans,\n" +
            "0 as text_scans,\n" +
            "0 as url_scans,\n" +
            "0 as total_scans,\n" +
            "max(dd.date_dim_id) as id,\n" +
            "0 as scans,\n" +
            "0 as words,\n" +
            "0 as grade_level,\n" +
            "0 as readability_score,\n" +
            "0 as readability_lix,\n" +
            "0 as long_sent_percent,\n" +
            "0 as very_long_sent_percent,\n" +
            "0 as total_long_sent_percent,\n" +
            "0 as passive_voice_percent,\n" +
            "0 as watch_word_hits,\n" +
            "0 as watch_word_percent,\n" +
            "0 as active_users,\n" +
            "0 as insights_account_id,\n" +
            "max(dd.date_actual) as date_actual, \n" +
            "et.team_name\n " +
            "from dim_date dd, entry et where dd.date_actual between :fromdate and :todate\n" +
            "and et.team_name not in (select team_name from vw_insights_record where date_actual between :fromdate and :todate and insights_account_id=:account_id and team_name is not null group by team_name)\n" +
            "group by et.team_name)\n" +
            "select *, 0 as index, 0 as year_actual, date_actual as actual_end_date from blank", nativeQuery = true)
    List<IntervalData> findInactiveTeamIntervalsByTeam(@Param("fromdate") Date fromDate,
                                                                 @Param("todate") Date toDate,
                                                                 @Param("account_id") Long accountId);


    /**
     * Monthly variant: one zero row per inactive team per month and year in range. index is
     * month_actual, and year_actual arrives through select * from blank. Grouping the not in
     * subqueries by month_actual does not change which names they return. So a team counts as
     * inactive only when it has no record anywhere in the range, not merely in that month.
     */
    @Query(value = "with entry as (select * from dim_team where team_name not in (select team_name from vw_insights_record where date_actual between :fromdate and :todate and insights_account_id=:account_id and team_name is not null group by team_name, month_actual)\n" +
            "and (deletion_date is null or deletion_date > :fromdate) and account_id = :account_id),\n" +
            "blank as (\n" +
            "select\n" +
            "0 as doc_scans,\n" +
            "0 as text_scans,\n" +
            "0 as url_scans,\n" +
            "0 as total_scans,\n" +
            "max(dd.date_dim_id) as id,\n" +
            "0 as scans,\n" +
            "0 as words,\n" +
            "0 as grade_level,\n" +
            "0 as readability_score,\n" +
            "0 as readability_lix,\n" +
            "0 as long_sent_percent,\n" +
            "0 as very_long_sent_percent,\n" +
            "0 as total_long_sent_percent,\n" +
            "0 as passive_voice_percent,\n" +
            "0 as watch_word_hits,\n" +
            "0 as watch_word_percent,\n" +
            "0 as active_users,\n" +
            "0 as insights_account_id,\n" +
            "max(dd.date_actual) as date_actual, \n" +
            "dd.month_actual, dd.year_actual, et.team_name\n " +
            "from dim_date dd, entry et where dd.date_actual between :fromdate and :todate\n" +
            "and et.team_name not in (select team_name from vw_insights_record where date_actual between :fromdate and :todate and insights_account_id=:account_id and team_name is not null group by team_name, month_actual)\n" +
            "group by dd.month_actual, dd.year_actual, et.team_name)\n" +
            "select *, month_actual as index, date_actual as actual_end_date from blank", nativeQuery = true)

    List<IntervalData> findInactiveTeamIntervalsByMonth(@Param("fromdate") Date fromDate,
                                                                 @Param("todate") Date toDate,
                                                                 @Param("account_id") Long accountId);


    /**
     * Daily variant keyed by day_of_year and year_actual. A team with a record on any day of the
     * range gets no rows here, even for its idle days, because findTeamIntervalsByDay already
     * supplies zero rows for those days.
     */
    @Query(value = "with entry as (select * from dim_team where team_name not in (select team_name from vw_insights_record where date_actual between :fromdate and :todate and insights_account_id=:account_id and team_name is not null group by team_name, day_of_year)\n" +
            "and (deletion_date is null or deletion_date > :fromdate) and account_id = :account_id),\n" +
            "blank as (\n" +
            "select\n" +
            "0 as doc_scans,\n" +
            "0 as text_scans,\n" +
            "0 as url_scans,\n" +
            "0 as total_scans,\n" +
            "max(dd.date_dim_id) as id,\n" +
            "0 as scans,\n" +
            "0 as words,\n" +
            "0 as grade_level,\n" +
            "0 as readability_score,\n" +
            "0 as readability_lix,\n" +
            "0 as long_sent_percent,\n" +
            "0 as very_long_sent_percent,\n" +
            "0 as total_long_sent_percent,\n" +
            "0 as passive_voice_percent,\n" +
            "0 as watch_word_hits,\n" +
            "0 as watch_word_percent,\n" +
            "0 as active_users,\n" +
            "0 as insights_account_id,\n" +
            "max(dd.date_actual) as date_actual, \n" +
            "dd.day_of_year, dd.year_actual, et.team_name\n " +
            "from dim_date dd, entry et where dd.date_actual between :fromdate and :todate\n" +
            "and et.team_name not in (select team_name from vw_insights_record where date_actual between :fromdate and :todate and insights_account_id=:account_id and team_name is not null group by team_name, month_actual)\n" +
            "group by dd.day_of_year, dd.year_actual, et.team_name)\n" +
            "select *, day_of_year as index, date_actual as actual_end_date from blank", nativeQuery = true)

    List<IntervalData> findInactiveTeamIntervalsByDay(@Param("fromdate") Date fromDate,
                                                                @Param("todate") Date toDate,
                                                                @Param("account_id") Long accountId);

    /**
     * Weekly variant keyed by week_of_year and year_actual. Each row's actual_end_date is the last
     * day of that week that lies inside the range.
     */
    @Query(value = "with entry as (select * from dim_team where team_name not in (select team_name from vw_insights_record where date_actual between :fromdate and :todate and insights_account_id=:account_id and team_name is not null group by team_name, week_of_year)\n" +
            "and (deletion_date is null or deletion_date > :fromdate) and account_id = :account_id),\n" +
            "blank as (\n" +
            "select\n" +
            "0 as doc_scans,\n" +
            "0 as text_scans,\n" +
            "0 as url_scans,\n" +
            "0 as total_scans,\n" +
            "max(dd.date_dim_id) as id,\n" +
            "0 as scans,\n" +
            "0 as words,\n" +
            "0 as grade_level,\n" +
            "0 as readability_score,\n" +
            "0 as readability_lix,\n" +
            "0 as long_sent_percent,\n" +
            "0 as very_long_sent_percent,\n" +
            "0 as total_long_sent_percent,\n" +
            "0 as passive_voice_percent,\n" +
            "0 as watch_word_hits,\n" +
            "0 as watch_word_percent,\n" +
            "0 as active_users,\n" +
            "0 as insights_account_id,\n" +
            "max(dd.date_actual) as date_actual, \n" +
            "dd.week_of_year, dd.year_actual, et.team_name\n " +
            "from dim_date dd, entry et where dd.date_actual between :fromdate and :todate\n" +
            "and et.team_name not in (select team_name from vw_insights_record where date_actual between :fromdate and :todate and insights_account_id=:account_id and team_name is not null group by team_name, month_actual)\n" +
            "group by dd.week_of_year, dd.year_actual, et.team_name)\n" +
            "select *, week_of_year as index, date_actual as actual_end_date from blank", nativeQuery = true)

    List<IntervalData> findInactiveTeamIntervalsByWeek(@Param("fromdate") Date fromDate,
                                                                 @Param("todate") Date toDate,
                                                                 @Param("account_id") Long accountId);

    /**
     * Quarterly variant keyed by quarter_actual and year_actual. Like the other inactive queries
     * it takes no latest-revision flag, so any record in range, whatever its revision, marks the
     * team as active and keeps it out of this result.
     */
    @Query(value = "with entry as (select * from dim_team where team_name not in (select team_name from vw_insights_record where date_actual between :fromdate and :todate and insights_account_id=:account_id and team_name is not null group by team_name, quarter_actual)\n" +
            "and (deletion_date is null or deletion_date > :fromdate) and account_id = :account_id),\n" +
            "blank as (\n" +
            "select\n" +
            "0 as doc_scans,\n" +
            "0 as text_scans,\n" +
            "0 as url_scans,\n" +
            "0 as total_scans,\n" +
            "max(dd.date_dim_id) as id,\n" +
            "0 as scans,\n" +
            "0 as words,\n" +
            "0 as grade_level,\n" +
            "0 as readability_score,\n" +
            "0 as readability_lix,\n" +
            "0 as long_sent_percent,\n" +
            "0 as very_long_sent_percent,\n" +
            "0 as total_long_sent_percent,\n" +
            "0 as passive_voice_percent,\n" +
            "0 as watch_word_hits,\n" +
            "0 as watch_word_percent,\n" +
            "0 as active_users,\n" +
            "0 as insights_account_id,\n" +
            "max(dd.date_actual) as date_actual, \n" +
            "dd.quarter_actual, dd.year_actual, et.team_name\n " +
            "from dim_date dd, entry et where dd.date_actual between :fromdate and :todate\n" +
            "and et.team_name not in (select team_name from vw_insights_record where date_actual between :fromdate and :todate and insights_account_id=:account_id and team_name is not null group by team_name, month_actual)\n" +
            "group by dd.quarter_actual, dd.year_actual, et.team_name)\n" +
            "select *, quarter_actual as index, date_actual as actual_end_date from blank", nativeQuery = true)

    List<IntervalData> findInactiveTeamIntervalsByQuarter(@Param("fromdate") Date fromDate,
                                                                    @Param("todate") Date toDate,
                                                                    @Param("account_id") Long accountId);

    /**
     * Yearly variant, with year_actual as the index. The closing parenthesis of blank is followed
     * directly by select with no newline. The SQL still parses, because the parenthesis separates
     * the tokens.
     */
    @Query(value = "with entry as (select * from dim_team where team_name not in (select team_name from vw_insights_record where date_actual between :fromdate and :todate and insights_account_id=:account_id and team_name is not null group by team_name, year_actual)\n" +
            "and (deletion_date is null or deletion_date > :fromdate) and account_id = :account_id),\n" +
            "blank as (\n" +
            "select\n" +
            "0 as doc_scans,\n" +
            "0 as text_scans,\n" +
            "0 as url_scans,\n" +
            "0 as total_scans,\n" +
            "max(dd.date_dim_id) as id,\n" +
            "0 as scans,\n" +
            "0 as words,\n" +
            "0 as grade_level,\n" +
            "0 as readability_score,\n" +
            "0 as readability_lix,\n" +
            "0 as long_sent_percent,\n" +
            "0 as very_long_sent_percent,\n" +
            "0 as total_long_sent_percent,\n" +
            "0 as passive_voice_percent,\n" +
            "0 as watch_word_hits,\n" +
            "0 as watch_word_percent,\n" +
            "0 as active_users,\n" +
            "0 as insights_account_id,\n" +
            "max(dd.date_actual) as date_actual, \n" +
            "dd.year_actual, et.team_name\n " +
            "from dim_date dd, entry et where dd.date_actual between :fromdate and :todate\n" +
            "and et.team_name not in (select team_name from vw_insights_record where date_actual between :fromdate and :todate and insights_account_id=:account_id and team_name is not null group by team_name, month_actual)\n" +
            "group by dd.year_actual, et.team_name)" +
            "select *, year_actual as index, date_actual as actual_end_date from blank", nativeQuery = true)

    List<IntervalData> findInactiveTeamIntervalsByYear(@Param("fromdate") Date fromDate,
                                                                 @Param("todate") Date toDate,
                                                                 @Param("account_id") Long accountId);
}
