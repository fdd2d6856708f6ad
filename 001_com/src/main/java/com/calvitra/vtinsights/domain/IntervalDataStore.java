/*
 * Builds per-interval scan statistics (scan counts by type, words, readability averages,
 * watch-word hits, active users) for one account as native SQL run through Spring Data JPA. Every
 * query follows the same shape: a "blank" CTE yields one all-zero row per day, week, month,
 * quarter or year between the two dates from dim_date, an "entry" CTE aggregates the matching rows
 * of vw_insights_record into the same interval keys, and the outer select unions both and takes
 * MAX per interval. Each interval in range therefore returns one row, with real figures where
 * scans exist and zeros elsewhere. The shared SQL fragments are static strings joined at compile
 * time into the @Query annotations, so their column order and trailing commas must stay in step
 * with the text each method appends.
 */
package com.calvitra.vtinsights.domain;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Repository for IntervalData keyed by Long. Apart from the inherited JpaRepository methods, every
 * finder is a native query, so the SQL is sent to the database as written. Results are mapped onto
 * IntervalData by column name, so the aliases used in the final select lists must stay in step
 * with that entity's columns.
 */
public interface IntervalDataStore extends JpaRepository<IntervalData, Long> {

    /**
     * Day-level SQL template for one team, left open after "team_name as team_name," so a team
     * finder can append its own index column, FROM all_entries and GROUP BY. The blank CTE keys
     * zero rows by day_of_year, month_actual, year_actual, quarter_actual and week_of_year and
     * puts :teamname into team_name, so its rows carry the same team as the entry rows and merge
     * with them when the outer query groups by team_name. Both CTEs list the same columns in the
     * same order, which UNION requires; adding a column means adding it to both at the same
     * position.
     */
    static String usageOverTimeForTeamByDay = "WITH blank AS (     SELECT\n" +
        "        0 AS doc_scans,\n" +
        "        0 AS text_scans,\n" +
        "        0 AS url_scans,\n" +
        "        0 AS total_scans,\n" +
        "        MAX(date_dim_id) AS id,\n" +
        "        0 AS scans,\n" +
        "        0 AS words,\n" +
        "        0 AS grade_level,\n" +
        "        0 AS readability_score,\n" +
        "        0 AS readability_lix,\n" +
        "        0 AS long_sent_percent,\n" +
        "        0 AS very_long_sent_percent,\n" +
        "        0 AS total_long_sent_percent,\n" +
        "        0 AS passive_voice_percent,\n" +
        "        0 AS watch_word_hits,\n" +
        "        0 AS watch_word_percent,\n" +
        "        0 AS active_users,\n" +
        "        0 AS insights_account_id,\n" +
        "        MAX(date_actual) AS date_actual,\n" +
        "        :teamname as team_name,\n" +
        "        month_actual,\n" +
        "        year_actual,\n" +
        "        quarter_actual,\n" +
        "        day_of_year,\n" +
        "        week_of_year\n" +
        "    FROM\n" +
        "        dim_date\n" +
        "    WHERE\n" +
        "        date_actual BETWEEN :fromdate AND :todate\n" +
        "    GROUP by\n" +
        "    day_of_year,\n" +
        "        month_actual,\n" +
        "        year_actual, quarter_actual, week_of_year ), entry AS (     SELECT\n" +
        "        SUM(CAST(is_doc AS INTEGER)) AS doc_scans,\n" +
        "        SUM(CAST(is_text AS INTEGER)) AS text_scans,\n" +
        "        SUM(CAST(is_url AS INTEGER)) AS url_scans,\n" +
        "        SUM(CAST(is_doc AS INTEGER) + CAST(is_text AS INTEGER) + CAST(is_url AS INTEGER)) AS total_scans,\n" +
        "        MAX(scan_id) AS id,\n" +
        "        COUNT(DISTINCT scan_id) AS scans,\n" +
        "        SUM(word_count) AS words,\n" +
        "        AVG(reading_level) AS grade_level,\n" +
        "        AVG(flesch_readability_score) AS readability_score,\n" +
        "        AVG(lix_readability_score) AS readability_lix,\n" +
        "        AVG(long_sentence_percent) AS long_sent_percent,\n" +
        "        AVG(very_long_sentence_percent) AS very_long_sent_percent,\n" +
        "        AVG(long_sentence_percent + very_long_sentence_percent) AS total_long_sent_percent,\n" +
        "        AVG(passive_voice_percent) AS passive_voice_percent,\n" +
        "        SUM(watchword_count) AS watch_word_hits,\n" +
        "        CAST(SUM(watchword_count) AS DOUBLE PRECISION) / CAST((SUM(word_count) + 1) AS DOUBLE PRECISION) AS watch_word_percent,\n" +
        "        COUNT(DISTINCT user_email) AS active_users,\n" +
        "        insights_account_id,\n" +
        "        MAX(date_actual) AS date_actual,\n" +
        "        team_name,\n" +
        "        month_actual,\n" +
        "        year_actual,\n" +
        "        quarter_actual,\n" +
        "        day_of_year,\n" +
        "        week_of_year\n" +
        "    FROM\n" +
        "        vw_insights_record\n" +
        "             WHERE date_actual BETWEEN :fromdate AND :todate\n" +
        "       AND insights_account_id = :accountid\n" +
        "       AND team_name = :teamname\n" +
        "       AND CASE\n" +
        "             WHEN :scanType = 'DOC' THEN is_doc = true\n" +
        "         WHEN :scanType = 'URL' THEN is_url = true\n" +
        "         WHEN :scanType = 'TEXT' THEN is_text = true\n" +
        "             ELSE scan_type > 0\n" +
        "           END\n" +
        "       and case when :isLatestRevision = true then is_latest_revision = true\n" +
        "            else true\n" +
        "        end\n" +
        "    GROUP BY\n" +
        "    \tday_of_year,\n" +
        "        month_actual,\n" +
        "        year_actual,\n" +
        "        team_name,\n" +
        "        quarter_actual,\n" +
        "        week_of_year,\n" +
        "        insights_account_id ), all_entries AS (     SELECT\n" +
        "        *\n" +
        "    FROM\n" +
        "        blank\n" +
        "    union\n" +
        "    SELECT\n" +
        "        *\n" +
        "    FROM\n" +
        "        entry ) SELECT\n" +
        "        MAX(doc_scans) AS doc_scans,\n" +
        "        MAX(text_scans) AS text_scans,\n" +
        "        MAX(url_scans) AS url_scans,\n" +
        "        MAX(total_scans) AS total_scans,\n" +
        "        MAX(id) AS id,\n" +
        "        MAX(scans) AS scans,\n" +
        "        MAX(words) AS words,\n" +
        "        MAX(grade_level) AS grade_level,\n" +
        "        MAX(readability_score) AS readability_score,\n" +
        "        MAX(readability_lix) AS readability_lix,\n" +
        "        MAX(long_sent_percent) AS long_sent_percent,\n" +
        "        MAX(very_long_sent_percent) AS very_long_sent_percent,\n" +
        "        MAX(total_long_sent_percent) AS total_long_sent_percent,\n" +
        "        MAX(passive_voice_percent) AS passive_voice_percent,\n" +
        "        MAX(watch_word_hits) AS watch_word_hits,\n" +
        "        MAX(watch_word_percent) AS watch_word_percent,\n" +
        "        MAX(active_users) AS active_users,\n" +
        "        MAX(insights_account_id) AS insights_account_id,\n" +
        "        MAX(date_actual) AS actual_end_date,\n" +
        "        team_name as team_name,\n";

    /**
     * Month-level counterpart of the day template, with the same blank/entry/all_entries layout
     * and the same open tail after "team_name as team_name,". Only month_actual and year_actual
     * are carried as keys here, so a query built on it can group by month, by year or by both, but
     * cannot reach day, week or quarter columns. The entry CTE keeps the same filters: date range,
     * account, team, scan type and the optional latest-revision restriction.
     */
    static String usageOverTimeForTeamByMonth = "WITH blank AS (\n" +
        "    SELECT\n" +
        "        0 AS doc_scans,\n" +
        "        0 AS text_scans,\n" +
        "        0 AS url_scans,\n" +
        "        0 AS total_scans,\n" +
        "        MAX(date_dim_id) AS id,\n" +
        "        0 AS scans,\n" +
        "        0 AS words,\n" +
        "        0 AS grade_level,\n" +
        "        0 AS readability_score,\n" +
        "        0 AS readability_lix,\n" +
        "        0 AS long_sent_percent,\n" +
        "        0 AS very_long_sent_percent,\n" +
        "        0 AS total_long_sent_percent,\n" +
        "        0 AS passive_voice_percent,\n" +
        "        0 AS watch_word_hits,\n" +
        "        0 AS watch_word_percent,\n" +
        "        0 AS active_users,\n" +
        "        0 AS insights_account_id,\n" +
        "        MAX(date_actual) AS date_actual,\n" +
        "        :teamname as team_name,\n" +
        "        month_actual, year_actual\n" +
        "    FROM dim_date\n" +
        "    WHERE date_actual BETWEEN :fromdate AND :todate\n" +
        "    GROUP BY month_actual, year_actual\n" +
        "),\n" +
        "entry AS (\n" +
        "    SELECT\n" +
        "        SUM(CAST(is_doc AS INTEGER)) AS doc_scans,\n" +
        "        SUM(CAST(is_text AS INTEGER)) AS text_scans,\n" +
        "        SUM(CAST(is_url AS INTEGER)) AS url_scans,\n" +
        "        SUM(CAST(is_doc AS INTEGER) + CAST(is_text AS INTEGER) + CAST(is_url AS INTEGER)) AS total_scans,\n" +
        "        MAX(scan_id) AS id,\n" +
        "        COUNT(DISTINCT scan_id) AS scans,\n" +
        "        SUM(word_count) AS words,\n" +
        "        AVG(reading_level) AS grade_level,\n" +
        "        AVG(flesch_readability_score) AS readability_score,\n" +
        "        AVG(lix_readability_score) AS readability_lix,\n" +
        "        AVG(long_sentence_percent) AS long_sent_percent,\n" +
        "        AVG(very_long_sentence_percent) AS very_long_sent_percent,\n" +
        "        AVG(long_sentence_percent + very_long_sentence_percent) AS total_long_sent_percent,\n" +
        "        AVG(passive_voice_percent) AS passive_voice_percent,\n" +
        "        SUM(watchword_count) AS watch_word_hits,\n" +
        "        CAST(SUM(watchword_count) AS DOUBLE PRECISION) / CAST((SUM(word_count) + 1) AS DOUBLE PRECISION) AS watch_word_percent,\n" +
        "        COUNT(DISTINCT user_email) AS active_users,\n" +
        "        insights_account_id,\n" +
        "        MAX(date_actual) AS date_actual,\n" +
        "        team_name,\n" +
        "        month_actual, year_actual\n" +
        "    FROM vw_insights_record\n" +
        "    WHERE date_actual BETWEEN :fromdate AND :todate\n" +
        "      AND insights_account_id = :accountid\n" +
        "      AND team_name = :teamname\n" +
        "      AND CASE\n" +
        "            WHEN :scanType = 'DOC' THEN is_doc = true\n" +
        "            WHEN :scanType = 'URL' THEN is_url = true\n" +
        "            WHEN :scanType = 'TEXT' THEN is_text = true\n" +
        "            ELSE scan_type > 0\n" +
        "          END\n" +
        "      and case when :isLatestRevision = true then is_latest_revision = true else true end\n" +
        "    GROUP BY month_actual, year_actual, team_name, insights_account_id\n" +
        "),\n" +
        "all_entries AS (\n" +
        "    SELECT * FROM blank\n" +
        "    union\n" +
        "    SELECT * FROM entry\n" +
        ")\n" +
        "SELECT\n" +
        "    MAX(doc_scans) AS doc_scans,\n" +
        "    MAX(text_scans) AS text_scans,\n" +
        "    MAX(url_scans) AS url_scans,\n" +
        "    MAX(total_scans) AS total_scans,\n" +
        "    MAX(id) AS id,\n" +
        "    MAX(scans) AS scans,\n" +
        "    MAX(words) AS words,\n" +
        "    MAX(grade_level) AS grade_level,\n" +
        "    MAX(readability_score) AS readability_score,\n" +
        "    MAX(readability_lix) AS readability_lix,\n" +
        "    MAX(long_sent_percent) AS long_sent_percent,\n" +
        "    MAX(very_long_sent_percent) AS very_long_sent_percent,\n" +
        "    MAX(total_long_sent_percent) AS total_long_sent_percent,\n" +
        "    MAX(passive_voice_percent) AS passive_voice_percent,\n" +
        "    MAX(watch_word_hits) AS watch_word_hits,\n" +
        "    MAX(watch_word_percent) AS watch_word_percent,\n" +
        "    MAX(active_users) AS active_users,\n" +
        "    MAX(insights_account_id) AS insights_account_id,\n" +
        "    MAX(date_actual) AS actual_end_date,\n" +
        "    team_name as team_name,\n";

    /**
     * Optional filter that is spliced in after entryQueryFrom. When :isLatestRevision is true only
     * rows with is_latest_revision = true pass. When it is false the CASE yields the constant true
     * and nothing is filtered. The fragment begins with "and", so it must follow an existing WHERE
     * condition.
     */
    static String isLatestRevisionCheck = "and case when :isLatestRevision = true then is_latest_revision = true else true end";

    /**
     * Scan-type filter appended to entryQueryFrom. 'DOC', 'URL' or 'TEXT' keep only rows with the
     * matching flag set. Any other value takes the ELSE branch and keeps every row with scan_type
     * > 0. A null :scanType also takes the ELSE branch, because comparing null with a string never
     * yields true. The leading and trailing newlines keep it apart from the fragments on either
     * side.
     */
    static String scanTypeCheck = "\n" +
        "and case when :scanType = 'DOC' then is_doc = true\n" +
        " when :scanType = 'URL' then is_url = true\n" +
        " when :scanType = 'TEXT' then is_text = true\n" +
        " else scan_type > 0 end\n\n";

    // Zero rows from dim_date so that intervals without any scans still show up in the result
    static String blankQueryCTE = "with blank as ( select \t" +
        "0 as doc_scans, " +
        "\t0 as text_scans, " +
        "\t0 as url_scans, " +
        "\t0 as total_scans, " +
        "\tmax(date_dim_id) as id, " +
        "\t0 as scans, " +
        "\t0 as words, " +
        "\t0 as grade_level, " +
        "\t0 as readability_score, " +
        "\t0 as readability_lix, " +
        "\t0 as long_sent_percent, " +
        "\t0 as very_long_sent_percent, " +
        "\t0 as total_long_sent_percent, " +
        "\t0 as passive_voice_percent, " +
        "\t0 as watch_word_hits, " +
        "\t0 as watch_word_percent, " +
        "\t0 as active_users, " +
        "\t0 as insights_account_id,   " +
        " max(date_actual) as date_actual, " +
        " cast('' as text) as team_name, ";

    /**
     * FROM and WHERE tail matching the blank select list. BETWEEN includes both :fromdate and
     * :todate, so the last day of the range still produces a blank row.
     */
    static String blankQueryFrom = "from dim_date  where date_actual between :fromdate and :todate ";


    /**
     * Opening of the entry CTE shared by the account-wide finders, left open after the team_name
     * column so each finder can append its interval key columns before entryQueryFrom. total_scans
     * adds the three flags per row, so a row with is_doc and is_text both true counts 2 there,
     * while scans counts distinct scan_id values and counts it once. watch_word_percent divides
     * hits by words plus one, which keeps a zero word count from dividing by zero: 5 hits over 99
     * words gives 5 / 100 = 0.05, a fraction rather than a value out of 100. team_name is a
     * constant empty text here so that its type matches blankQueryCTE in the union.
     */
    static String entryQueryCTE = "entry as ( select  \t"
        + "sum(cast(is_doc as Integer)) "
        + "as doc_scans, \t"
        + "sum(cast(is_text as Integer)) "
        + "as text_scans, \t"
        + "sum(cast(is_url as Integer)) "
        + "as url_scans, \t"
        + "sum(cast(is_doc as Integer) + cast(is_text as Integer) + cast(is_url as Integer)) "
        + "as total_scans, \t"
        + "max(scan_id) "
        + "as id, \t"
        + "count(distinct scan_id) "
        + "as scans, \t"
        + "sum(word_count) "
        + "as words, \t"
        + "avg(reading_level) "
        + "as grade_level, \t"
        + "avg(flesch_readability_score) "
        + "as readability_score, \t"
        + "avg(lix_readability_score) "
        + "as readability_lix, \t"
        + "avg(long_sentence_percent) "
        + "as long_sent_percent, \t"
        + "avg(very_long_sentence_percent) "
        + "as very_long_sent_percent, \t"
        + "avg(long_sentence_percent + very_long_sentence_percent) "
        + "as total_long_sent_percent, \t"
        + "avg(passive_voice_percent) "
        + "as passive_voice_percent, \t"
        + "sum(watchword_count) "
        + "as watch_word_hits, \t"
        + "cast(sum(watchword_count) as DOUBLE PRECISION) / cast((sum(word_count) + 1) as DOUBLE PRECISION) "
        + "as watch_word_percent, \t"
        + "count(distinct user_email) "
        + "as active_users, \t"
        + "insights_account_id, " +
        "   max(date_actual) as date_actual, " +
        "  cast('' as text) as team_name, ";

    /**
     * FROM and WHERE for the entry CTE: inclusive date range, then the account, then the scan-type
     * CASE. The account filter means the later GROUP BY on insights_account_id yields at most one
     * entry row per interval. Callers append isLatestRevisionCheck and, for the per-user finders,
     * the user_email condition, before the GROUP BY.
     */
    static String entryQueryFrom = "from vw_insights_record where date_actual between :fromdate and :todate and insights_account_id=:accountid \n" +
        scanTypeCheck;

    /**
     * Union of the blank and entry CTEs. UNION rather than UNION ALL drops rows that are identical
     * in every column. In practice a blank row and an entry row for the same interval differ at
     * least in their id and count columns, so both reach the outer select.
     */
    static String unionQuery = "all_entries as (  select * from blank union select * from entry )";
    /**
     * Outer select list that collapses each interval's blank and entry rows. MAX works here
     * because every blank column is 0 and the entry sums, counts and averages of non-negative data
     * are at least 0. An interval with 12 scans yields MAX(0, 12) = 12, and one with no scans
     * keeps 0. An AVG that came out null, because all source values were null, is skipped by MAX,
     * so the blank 0 is returned. actual_end_date is the latest date seen in the interval within
     * the range, so a month cut off by :todate ends at :todate rather than at month end.
     */
    static String resultColumns = "select  \t"
        + "max(doc_scans) "
        + "as doc_scans, \t"
        + "max(text_scans) "
        + "as text_scans, \t"
        + "max(url_scans) "
        + "as url_scans, \t"
        + "max(total_scans) "
        + "as total_scans, \t"
        + "max(id) "
        + "as id, \t"
        + "max(scans) "
        + "as scans, \t"
        + "max(words) "
        + "as words, \t"
        + "max(grade_level) "
        + "as grade_level, \t"
        + "max(readability_score) "
        + "as readability_score, \t"
        + "max(readability_lix) "
        + "as readability_lix, \t"
        + "max(long_sent_percent) "
        + "as long_sent_percent, \t"
        + "max(very_long_sent_percent) "
        + "as very_long_sent_percent, \t"
        + "max(total_long_sent_percent) "
        + "as total_long_sent_percent, \t"
        + "max(passive_voice_percent) "
        + "as passive_voice_percent, \t"
        + "max(watch_word_hits) "
        + "as watch_word_hits, \t"
        + "max(watch_word_percent) "
        + "as watch_word_percent, \t"
        + "max(active_users) "
        + "as active_users, \t"
        + "max(insights_account_id) "
        + "as insights_account_id, " +
        "  max(date_actual) as actual_end_date, \t";
    static String resultQuery = resultColumns + "cast('' as text) as team_name, ";


    @Query(
        value = entryQueryCTE
            + ",\t?1, "
            + "?2, "
            + "date_actual as actual_end_date from vw_insights_record where date_actual between ?3 and ?4 group by ?5, ?6"
            ,
        nativeQuery = true
    )
    List<IntervalData> findIntervalsAggregated(
        String column1,
        String column2,
        Date fromDate,
        Date toDate,
        String group1,
        String group2);

    /**
     * Day-level series for the whole account. Both CTEs key rows by day_of_year and year_actual,
     * so a range spanning New Year keeps day 1 of each year apart. The blank CTE uses dim_date for
     * every day in the inclusive range, so days without scans come back with zeros. The outer
     * query exposes day_of_year as index beside year_actual, so callers identify a row by the
     * pair. The Pageable argument lets the caller page and sort the day rows; the text ends with a
     * "-- #pageable" SQL comment line, which the database ignores.
     */
    @Query(
        value =
            blankQueryCTE
            + "day_of_year, year_actual "
            + "from dim_date  "
            + "where date_actual between :fromdate and :todate "
            + "group by "
            + " day_of_year, year_actual ), "
            + entryQueryCTE
            + "day_of_year, year_actual "
            + entryQueryFrom
            + isLatestRevisionCheck
            + " group by "
            + " day_of_year, year_actual, insights_account_id "
            + "),"
            + "all_entries as ( "
            + " select * from blank union select * from entry "
            + ")"
            + "select "
            + " \tmax(doc_scans) as doc_scans, "
            + " \tmax(text_scans) as text_scans, "
            + " \tmax(url_scans) as url_scans, "
            + " \tmax(total_scans) as total_scans, "
            + " \tmax(id) as id, "
            + " \tmax(scans) as scans, "
            + " \tmax(words) as words, "
            + " \tmax(grade_level) as grade_level, "
            + " \tmax(readability_score) as readability_score, "
            + " \tmax(readability_lix) as readability_lix, "
            + " \tmax(long_sent_percent) as long_sent_percent, "
            + " \tmax(very_long_sent_percent) as very_long_sent_percent, "
            + " \tmax(total_long_sent_percent) as total_long_sent_percent, "
            + " \tmax(passive_voice_percent) as passive_voice_percent, "
            + " \tmax(watch_word_hits) as watch_word_hits, "
            + " \tmax(watch_word_percent) as watch_word_percent, "
            + " \tmax(active_users) as active_users, "
            + " \tmax(insights_account_id) as insights_account_id, "
            + "  max(date_actual) as actual_end_date, "
            + " \tcast('' as text) as team_name,  day_of_year as index, year_actual"
            + " from all_entries group by "
            + " day_of_year, year_actual "
            + "\n-- #pageable\n"
            ,
        nativeQuery = true
    )
    List<IntervalData> findIntervalsByDay(
        @Param("fromdate") Date fromDate,
        @Param("todate") Date toDate,
        @Param("accountid") Long accountId,
        @Param("scanType") String scanType,
        @Param("isLatestRevision") boolean isLatestRevision,
        Pageable pageable);

    /**
     * Day-level series for one user inside the account. The user_email condition is added only to
     * the entry CTE, so blank rows still cover every day in range and days on which that user made
     * no scans come back with zeros. Because every entry row belongs to the one user, active_users
     * is 0 or 1 for each day. Everything else matches findIntervalsByDay, including the
     * day_of_year/year_actual keying and the index column.
     */
    @Query(
        value =
            blankQueryCTE
            + "day_of_year, year_actual "
            + "from dim_date  "
            + "where date_actual between :fromdate and :todate "
            + "group by "
            + " day_of_year, year_actual ), "
            + entryQueryCTE
            + "day_of_year, year_actual "
            + entryQueryFrom
            + isLatestRevisionCheck +
            " and user_email=:useremail"
            + " group by "
            + " day_of_year, year_actual, insights_account_id "
            + "),"
            + "all_entries as ( "
            + " select * from blank union select * from entry "
            + ")"
            + "select "
            + " \tmax(doc_scans) as doc_scans, "
            + " \tmax(text_scans) as text_scans, "
            + " \tmax(url_scans) as url_scans, "
            + " \tmax(total_scans) as total_scans, "
            + " \tmax(id) as id, "
            + " \tmax(scans) as scans, "
            + " \tmax(words) as words, "
            + " \tmax(grade_level) as grade_level, "
            + " \tmax(readability_score) as readability_score, "
            + " \tmax(readability_lix) as readability_lix, "
            + " \tmax(long_sent_percent) as long_sent_percent, "
            + " \tmax(very_long_sent_percent) as very_long_sent_percent, "
            + " \tmax(total_long_sent_percent) as total_long_sent_percent, "
            + " \tmax(passive_voice_percent) as passive_voice_percent, "
            + " \tmax(watch_word_hits) as watch_word_hits, "
            + " \tmax(watch_word_percent) as watch_word_percent, "
            + " \tmax(active_users) as active_users, "
            + " \tmax(insights_account_id) as insights_account_id, "
            + "  max(date_actual) as actual_end_date, "
            + " \tcast('' as text) as team_name,  day_of_year as index, year_actual"
            + " from all_entries group by day_of_year, year_actual "
            + "\n-- #pageable\n"
            ,
        nativeQuery = true
    )
    List<IntervalData> findIntervalsByDayForUser(
        @Param("fromdate") Date fromDate,
        @Param("todate") Date toDate,
        @Param("accountid") Long accountId,
        @Param("scanType") String scanType,
        @Param("useremail") String userEmail,
        @Param("isLatestRevision") boolean isLatestRevision,
        Pageable pageable);

    /**
     * Week-level series for the account. The year key is extract(isoyear from date_actual), the
     * ISO 8601 year in PostgreSQL, which for days near New Year can differ from the calendar year.
     * The same expression is used in blank and entry, so their week rows share identical keys and
     * merge in the outer GROUP BY. Casting it to Integer gives the year_actual column a
     * whole-number type in both CTEs, and the outer query reads that alias. The GROUP BY repeats
     * the expression itself, because an alias from the same select list is not used there.
     */
    @Query(
        value =
            blankQueryCTE
            + "week_of_year, cast(extract(isoyear from date_actual) as Integer)  as year_actual "
            + "from dim_date  "
            + "where date_actual between :fromdate and :todate "
            + "group by week_of_year, extract(isoyear from date_actual)), "
            + entryQueryCTE
            + "week_of_year, cast(extract(isoyear from date_actual) as Integer)  as year_actual "
            + entryQueryFrom
            + isLatestRevisionCheck
            + " group by week_of_year, extract(isoyear from date_actual), insights_account_id "
            + "),"
            + "all_entries as ( "
            + " select * from blank union select * from entry "
            + ")"
            + "select "
            + " \tmax(doc_scans) as doc_scans, "
            + " \tmax(text_scans) as text_scans, "
            + " \tmax(url_scans) as url_scans, "
            + " \tmax(total_scans) as total_scans, "
            + " \tmax(id) as id, "
            + " \tmax(scans) as scans, "
            + " \tmax(words) as words, "
            + " \tmax(grade_level) as grade_level, "
            + " \tmax(readability_score) as readability_score, "
            + " \tmax(readability_lix) as readability_lix, "
            + " \tmax(long_sent_percent) as long_sent_percent, "
            + " \tmax(very_long_sent_percent) as very_long_sent_percent, "
            + " \tmax(total_long_sent_percent) as total_long_sent_percent, "
            + " \tmax(passive_voice_percent) as passive_voice_percent, "
            + " \tmax(watch_word_hits) as watch_word_hits, "
            + " \tmax(watch_word_percent) as watch_word_percent, "
            + " \tmax(active_users) as active_users, "
            + " \tmax(insights_account_id) as insights_account_id, "
            + "  max(date_actual) as actual_end_date, "
            + " \tcast('' as text) as team_name,  week_of_year as index,  year_actual"
            + " from all_entries group by week_of_year,year_actual "
            + "\n-- #pageable\n"
            ,
        nativeQuery = true
    )
    List<IntervalData> findIntervalsByWeek(
        @Param("fromdate") Date fromDate,
        @Param("todate") Date toDate,
        @Param("accountid") Long accountId,
        @Param("scanType") String scanType,
        @Param("isLatestRevision") boolean isLatestRevision,
        Pageable pageable);

    /**
     * Per-user week series. It uses the same ISO-year keying as findIntervalsByWeek, with the
     * user_email condition applied only inside the entry CTE. Weeks in range with no scans by this
     * user still appear from the blank CTE with zero figures. active_users can be only 0 or 1 per
     * week here.
     */
    @Query(
        value =
            blankQueryCTE
            + "week_of_year, cast(extract(isoyear from date_actual) as Integer)  as year_actual "
            + "from dim_date  "
            + "where date_actual between :fromdate and :todate "
            + "group by week_of_year, extract(isoyear from date_actual)), "
            + entryQueryCTE
            + "week_of_year, cast(extract(isoyear from date_actual) as Integer)  as year_actual "
            + entryQueryFrom
            + isLatestRevisionCheck +
            " and user_email=:useremail"
            + " group by week_of_year, extract(isoyear from date_actual), insights_account_id "
            + "),"
            + "all_entries as ( "
            + " select * from blank union select * from entry "
            + ")"
            + "select "
            + " \tmax(doc_scans) as doc_scans, "
            + " \tmax(text_scans) as text_scans, "
            + " \tmax(url_scans) as url_scans, "
            + " \tmax(total_scans) as total_scans, "
            + " \tmax(id) as id, "
            + " \tmax(scans) as scans, "
            + " \tmax(words) as words, "
            + " \tmax(grade_level) as grade_level, "
            + " \tmax(readability_score) as readability_score, "
            + " \tmax(readability_lix) as readability_lix, "
            + " \tmax(long_sent_percent) as long_sent_percent, "
            + " \tmax(very_long_sent_percent) as very_long_sent_percent, "
            + " \tmax(total_long_sent_percent) as total_long_sent_percent, "
            + " \tmax(passive_voice_percent) as passive_voice_percent, "
            + " \tmax(watch_word_hits) as watch_word_hits, "
            + " \tmax(watch_word_percent) as watch_word_percent, "
            + " \tmax(active_users) as active_users, "
            + " \tmax(insights_account_id) as insights_account_id, "
            + "  max(date_actual) as actual_end_date, "
            + " \tcast('' as text) as team_name,  week_of_year as index,  year_actual"
            + " from all_entries group by week_of_year, year_actual"
            + "\n-- #pageable\n"
            ,
        nativeQuery = true
    )
    List<IntervalData> findIntervalsByWeekForUser(
        @Param("fromdate") Date fromDate,
        @Param("todate") Date toDate,
        @Param("accountid") Long accountId,
        @Param("scanType") String scanType,
        @Param("useremail") String userEmail,
        @Param("isLatestRevision") boolean isLatestRevision,
        Pageable pageable);

    /**
     * Month-level series for the account, keyed by month_actual and year_actual in both CTEs. A
     * range from mid-March to mid-May yields three rows: March, April and May. The March and May
     * rows cover only the days inside the inclusive range, and actual_end_date on the May row is
     * the last such day. index carries month_actual.
     */
    @Query(
        value =
            blankQueryCTE
            + "month_actual, year_actual "
            + "from dim_date  "
            + "where date_actual between :fromdate and :todate "
            + "group by month_actual, year_actual), "
            + entryQueryCTE
            + "month_actual, year_actual "
            + entryQueryFrom
            + isLatestRevisionCheck
            + " group by month_actual, year_actual, insights_account_id "
            + "),"
            + "all_entries as ( "
            + " select * from blank union select * from entry "
            + ")"
            + "select "
            + " \tmax(doc_scans) as doc_scans, "
            + " \tmax(text_scans) as text_scans, "
            + " \tmax(url_scans) as url_scans, "
            + " \tmax(total_scans) as total_scans, "
            + " \tmax(id) as id, "
            + " \tmax(scans) as scans, "
            + " \tmax(words) as words, "
            + " \tmax(grade_level) as grade_level, "
            + " \tmax(readability_score) as readability_score, "
            + " \tmax(readability_lix) as readability_lix, "
            + " \tmax(long_sent_percent) as long_sent_percent, "
            + " \tmax(very_long_sent_percent) as very_long_sent_percent, "
            + " \tmax(total_long_sent_percent) as total_long_sent_percent, "
            + " \tmax(passive_voice_percent) as passive_voice_percent, "
            + " \tmax(watch_word_hits) as watch_word_hits, "
            + " \tmax(watch_word_percent) as watch_word_percent, "
            + " \tmax(active_users) as active_users, "
            + " \tmax(insights_account_id) as insights_account_id, "
            + "  max(date_actual) as actual_end_date, "
            + " \tcast('' as text) as team_name,  month_actual as index, year_actual"
            + " from all_entries group by month_actual, year_actual "
            + "\n-- #pageable\n"
            ,
        nativeQuery = true
    )
    List<IntervalData> findIntervalsByMonth(
        @Param("fromdate") Date fromDate,
        @Param("todate") Date toDate,
        @Param("accountid") Long accountId,
        @Param("scanType") String scanType,
        @Param("isLatestRevision") boolean isLatestRevision,
        Pageable pageable);

    /**
     * Per-user month series. The user_email condition narrows only the entry CTE, so all months in
     * range are returned and those with no scans by the user show zeros. Grouping, the index
     * column and paging follow findIntervalsByMonth.
     */
    @Query(
        value =
            blankQueryCTE
            +"month_actual, year_actual "
            +"from dim_date  "
            +"where date_actual between :fromdate and :todate "
            +"group by month_actual, year_actual), "
            + entryQueryCTE
            + "month_actual, year_actual "
            + entryQueryFrom
            + isLatestRevisionCheck +
            " and user_email=:useremail" +
            " group by month_actual, year_actual, insights_account_id "
            + "),"
            +"all_entries as ( "
            +" select * from blank union select * from entry "
            +")"
            +"select "
            +" \tmax(doc_scans) as doc_scans, "
            +" \tmax(text_scans) as text_scans, "
            +" \tmax(url_scans) as url_scans, "
            +" \tmax(total_scans) as total_scans, "
            +" \tmax(id) as id, "
            +" \tmax(scans) as scans, "
            +" \tmax(words) as words, "
            +" \tmax(grade_level) as grade_level, "
            +" \tmax(readability_score) as readability_score, "
            +" \tmax(readability_lix) as readability_lix, "
            +" \tmax(long_sent_percent) as long_sent_percent, "
            +" \tmax(very_long_sent_percent) as very_long_sent_percent, "
            +" \tmax(total_long_sent_percent) as total_long_sent_percent, "
            +" \tmax(passive_voice_percent) as passive_voice_percent, "
            +" \tmax(watch_word_hits) as watch_word_hits, "
            +" \tmax(watch_word_percent) as watch_word_percent, "
            +" \tmax(active_users) as active_users, "
            +" \tmax(insights_account_id) as insights_account_id, "
            +"  max(date_actual) as actual_end_date, "
            +" \tcast('' as text) as team_name,  month_actual as index, year_actual"
            +" from all_entries group by month_actual, year_actual "
            +"\n-- #pageable\n"
            ,
        nativeQuery = true
    )
    List<IntervalData> findIntervalsByMonthForUser(
        @Param("fromdate") Date fromDate,
        @Param("todate") Date toDate,
        @Param("accountid") Long accountId,
        @Param("scanType") String scanType,
        @Param("useremail") String userEmail,
        @Param("isLatestRevision") boolean isLatestRevision,
        Pageable pageable);

    /**
     * Quarter-level series for the account, keyed by quarter_actual and year_actual. index carries
     * quarter_actual, so a range crossing New Year returns quarter 4 and quarter 1 rows that
     * differ in year_actual. As in the other finders, quarters only partly inside the date range
     * aggregate just the in-range days, and MAX over the blank and entry rows fills quiet quarters
     * with zeros.
     */
    @Query(
        value =
            blankQueryCTE
            + "quarter_actual, year_actual "
            + "from dim_date  "
            + "where date_actual between :fromdate and :todate "
            + "group by quarter_actual, year_actual), "
            + entryQueryCTE
            + "quarter_actual, year_actual "
            + entryQueryFrom
            + isLatestRevisionCheck
            +" group by quarter_actual, year_actual, insights_account_id "
            + "),"
            + "all_entries as ( "
            + " select * from blank union select * from entry "
            + ")"
            + "select "
            + " \tmax(doc_scans) as doc_scans, "
            + " \tmax(text_scans) as text_scans, "
            + " \tmax(url_scans) as url_scans, "
            + " \tmax(total_scans) as total_scans, "
            + " \tmax(id) as id, "
            + " \tmax(scans) as scans, "
            + " \tmax(words) as words, "
            + " \tmax(grade_level) as grade_level, "
            + " \tmax(readability_score) as readability_score, "
            + " \tmax(readability_lix) as readability_lix, "
            + " \tmax(long_sent_percent) as long_sent_percent, "
            + " \tmax(very_long_sent_percent) as very_long_sent_percent, "
            + " \tmax(total_long_sent_percent) as total_long_sent_percent, "
            + " \tmax(passive_voice_percent) as passive_voice_percent, "
            + " \tmax(watch_word_hits) as watch_word_hits, "
            + " \tmax(watch_word_percent) as watch_word_percent, "
            + " \tmax(active_users) as active_users, "
            + " \tmax(insights_account_id) as insights_account_id, "
            + "  max(date_actual) as actual_end_date, "
            + " \tcast('' as text) as team_name,  quarter_actual as index, year_actual"
            + " from all_entries group by quarter_actual, year_actual "
            + "\n-- #pageable\n"
            ,
        nativeQuery = true
    )
    List<IntervalData> findIntervalsByQuarter(
        @Param("fromdate") Date fromDate,
        @Param("todate") Date toDate,
        @Param("accountid") Long accountId,
        @Param("scanType") String scanType,
        @Param("isLatestRevision") boolean isLatestRevision,
        Pageable pageable);

    // TODO: too much copy and paste!
    @Query(
        value =
            blankQueryCTE
            +"quarter_actual, year_actual "
            +"from dim_date  "
            +"where date_actual between :fromdate and :todate "
            +"group by quarter_actual, year_actual), "
            + entryQueryCTE
            +"quarter_actual, year_actual "
            + entryQueryFrom
            + isLatestRevisionCheck +
            " and user_email=:useremail"
            +" group by quarter_actual, year_actual, insights_account_id "
            +"),"
            +"all_entries as ( "
            +" select * from blank union select * from entry "
            +")"
            +"select "
            +" \tmax(doc_scans) as doc_scans, "
            +" \tmax(text_scans) as text_scans, "
            +" \tmax(url_scans) as url_scans, "
            +" \tmax(total_scans) as total_scans, "
            +" \tmax(id) as id, "
            +" \tmax(scans) as scans, "
            +" \tmax(words) as words, "
            +" \tmax(grade_level) as grade_level, "
            +" \tmax(readability_score) as readability_score, "
            +" \tmax(readability_lix) as readability_lix, "
            +" \tmax(long_sent_percent) as long_sent_percent, "
            +" \tmax(very_long_sent_percent) as very_long_sent_percent, "
            +" \tmax(total_long_sent_percent) as total_long_sent_percent, "
            +" \tmax(passive_voice_percent) as passive_voice_percent, "
            +" \tmax(watch_word_hits) as watch_word_hits, "
            +" \tmax(watch_word_percent) as watch_word_percent, "
            +" \tmax(active_users) as active_users, "
            +" \tmax(insights_account_id) as insights_account_id, "
            +"  max(date_actual) as actual_end_date, "
            +" \tcast('' as text) as team_name,  quarter_actual as index, year_actual"
            +" from all_entries group by quarter_actual, year_actual "
            +"\n-- #pageable\n"
            ,
        nativeQuery = true
    )
    List<IntervalData> findIntervalsByQuarterForUser(
        @Param("fromdate") Date fromDate,
        @Param("todate") Date toDate,
        @Param("accountid") Long accountId,
        @Param("scanType") String scanType,
        @Param("useremail") String userEmail,
        @Param("isLatestRevision") boolean isLatestRevision,
        Pageable pageable);

    /**
     * Year-level series for the account, keyed only by year_actual. The final select lists
     * year_actual before year_actual as index, so both columns hold the same value. A range inside
     * a single year returns exactly one row. Its figures cover only the days between :fromdate and
     * :todate, not the whole calendar year.
     */
    @Query(
        value =
            blankQueryCTE
                + "year_actual "
                + "from dim_date  "
                + "where date_actual between :fromdate and :todate "
                + "group by year_actual), "
                + entryQueryCTE
                + "year_actual "
                + entryQueryFrom
                + isLatestRevisionCheck
                + " group by year_actual, insights_account_id "
                + "),"
                + "all_entries as ( "
                + " select * from blank union select * from entry "
                + ")"
                + "select "
                + " \tmax(doc_scans) as doc_scans, "
                + " \tmax(text_scans) as text_scans, "
                + " \tmax(url_scans) as url_scans, "
                + " \tmax(total_scans) as total_scans, "
                + " \tmax(id) as id, "
                + " \tmax(scans) as scans, "
                + " \tmax(words) as words, "
                + " \tmax(grade_level) as grade_level, "
                + " \tmax(readability_score) as readability_score, "
                + " \tmax(readability_lix) as readability_lix, "
                + " \tmax(long_sent_percent) as long_sent_percent, "
                + " \tmax(very_long_sent_percent) as very_long_sent_percent, "
                + " \tmax(total_long_sent_percent) as total_long_sent_percent, "
                + " \tmax(passive_voice_percent) as passive_voice_percent, "
                + " \tmax(watch_word_hits) as watch_word_hits, "
                + " \tmax(watch_word_percent) as watch_word_percent, "
                + " \tmax(active_users) as active_users, "
                + " \tmax(insights_account_id) as insights_account_id, "
                + "  max(date_actual) as actual_end_date, "
                + " \tcast('' as text) as team_name,  year_actual, year_actual as index"
                + " from all_entries group by year_actual "
                + "\n-- #pageable\n"
            ,
        nativeQuery = true
    )
    List<IntervalData> findIntervalsByYear(
        @Param("fromdate") Date fromDate,
        @Param("todate") Date toDate,
        @Param("accountid") Long accountId,
        @Param("scanType") String scanType,
        @Param("isLatestRevision") boolean isLatestRevision,
        Pageable pageable);

    /**
     * Per-user year series. It adds the user_email condition to the entry CTE and otherwise
     * matches findIntervalsByYear, so each year in range appears once, with zeros when the user
     * made no scans in it. index and year_actual again carry the same value.
     */
    @Query(
        value =
            blankQueryCTE
                +"year_actual "
                +"from dim_date  "
                +"where date_actual between :fromdate and :todate "
                +"group by year_actual), "
                + entryQueryCTE
                +"year_actual "
                + entryQueryFrom
                + isLatestRevisionCheck +
                " and user_email=:useremail" +
                " group by year_actual, insights_account_id "
                + "),"
                +"all_entries as ( "
                +" select * from blank union select * from entry "
                +")"
                +"select "
                +" \tmax(doc_scans) as doc_scans, "
                +" \tmax(text_scans) as text_scans, "
                +" \tmax(url_scans) as url_scans, "
                +" \tmax(total_scans) as total_scans, "
                +" \tmax(id) as id, "
                +" \tmax(scans) as scans, "
                +" \tmax(words) as words, "
                +" \tmax(grade_level) as grade_level, "
                +" \tmax(readability_score) as readability_score, "
                +" \tmax(readability_lix) as readability_lix, "
                +" \tmax(long_sent_percent) as long_sent_percent, "
                +" \tmax(very_long_sent_percent) as very_long_sent_percent, "
                +" \tmax(total_long_sent_percent) as total_long_sent_percent, "
                +" \tmax(passive_voice_percent) as passive_voice_percent, "
                +" \tmax(watch_word_hits) as watch_word_hits, "
                +" \tmax(watch_word_percent) as watch_word_percent, "
                +" \tmax(active_users) as active_users, "
                +" \tmax(insights_account_id) as insights_account_id, "
                +"  max(date_actual) as actual_end_date, "
                +" \tcast('' as text) as team_name,  year_actual, year_actual as index"
                +" from all_entries group by year_actual "
                +"\n-- #pageable\n"
            ,
        nativeQuery = true
    )
    List<IntervalData> findIntervalsByYearForUser(
        @Param("fromdate") Date fromDate,
        @Param("todate") Date toDate,
        @Param("accountid") Long accountId,
        @Param("scanType") String scanType,
        @Param("useremail") String userEmail,
        @Param("isLatestRevision") boolean isLatestRevision,
        Pageable pageable);

    /**
     * Team day series built on the day template. It groups all_entries by day_of_year, year_actual
     * and team_name, and because the blank rows were given :teamname, each day collapses to one
     * row. Ordering is by year_actual and then day_of_year, so in a range crossing New Year the
     * late-December days come before the early-January days of the later year. There is no
     * Pageable, so every day in range is returned at once.
     */
    @Query(
        value =
            usageOverTimeForTeamByDay
            + "day_of_year as index, year_actual from all_entries group by day_of_year, year_actual, team_name order by year_actual, day_of_year"
            ,
        nativeQuery = true
    )
    List<IntervalData> findIntervalsByDayForTeam(
        @Param("fromdate") Date fromDate,
        @Param("todate") Date toDate,
        @Param("accountid") Long accountId,
        @Param("scanType") String scanType,
        @Param("teamname") String teamName,
        @Param("isLatestRevision") boolean isLatestRevision);

    /**
     * Team month series built on the month template, grouped by month_actual, team_name and
     * year_actual and ordered by year_actual and then month_actual, so months come back in
     * calendar order across years. The template's filters on account, team, scan type and
     * latest revision apply unchanged.
     */
    @Query(
        value =
            usageOverTimeForTeamByMonth
            + "month_actual as index, year_actual from all_entries group by month_actual, team_name, year_actual order by year_actual, month_actual"
            ,
        nativeQuery = true
    )
    List<IntervalData> findIntervalsByMonthForTeam(
        @Param("fromdate") Date fromDate,
        @Param("todate") Date toDate,
        @Param("accountid") Long accountId,
        @Param("scanType") String scanType,
        @Param("teamname") String teamName,
        @Param("isLatestRevision") boolean isLatestRevision);

    /**
     * Team quarter series built from the shared blank and entry fragments keyed by quarter_actual
     * and year_actual, with the entry rows restricted to :teamname. all_entries holds at most one
     * blank and one entry row per quarter, and team_name carries :teamname. Rows are ordered by
     * year_actual and then quarter_actual, with index carrying the quarter number.
     */
    @Query(
        value =
            blankQueryCTE
            + "quarter_actual, year_actual "
            + blankQueryFrom
            + "group by quarter_actual, year_actual), "
            + entryQueryCTE
            + "quarter_actual, year_actual "
            + entryQueryFrom
            + isLatestRevisionCheck
            + " and team_name = :teamname"
            + " group by quarter_actual, year_actual, insights_account_id "
            + "),"
            + unionQuery
            + resultColumns
            + " \tcast(:teamname as text) as team_name,  quarter_actual as index, year_actual"
            + " from all_entries group by quarter_actual, year_actual order by year_actual, quarter_actual",
        nativeQuery = true
    )
    List<IntervalData> findIntervalsByQuarterForTeam(
        @Param("fromdate") Date fromDate,
        @Param("todate") Date toDate,
        @Param("accountid") Long accountId,
        @Param("scanType") String scanType,
        @Param("teamname") String teamName,
        @Param("isLatestRevision") boolean isLatestRevision);

    /**
     * Team year series built from the shared blank and entry fragments keyed by year_actual, with
     * the entry rows restricted to :teamname. all_entries holds at most one blank and one entry
     * row per year. The select list has year_actual twice, once aliased as index, and rows
     * are ordered by year.
     */
    @Query(
        value =
            blankQueryCTE
            + "year_actual "
            + blankQueryFrom
            + "group by year_actual), "
            + entryQueryCTE
            + "year_actual "
            + entryQueryFrom
            + isLatestRevisionCheck
            + " and team_name = :teamname"
            + " group by year_actual, insights_account_id "
            + "),"
            + unionQuery
            + resultColumns
            + " \tcast(:teamname as text) as team_name,  year_actual as index, year_actual"
            + " from all_entries group by year_actual order by year_actual",
        nativeQuery = true
    )
    List<IntervalData> findIntervalsByYearForTeam(
        @Param("fromdate") Date fromDate,
        @Param("todate") Date toDate,
        @Param("accountid") Long accountId,
        @Param("scanType") String scanType,
        @Param("teamname") String teamName,
        @Param("isLatestRevision") boolean isLatestRevision);

    /**
     * Team week series built from the shared blank and entry fragments, with the entry rows
     * restricted to :teamname. As in findIntervalsByWeek, the year key is the ISO year, so a week
     * that spans New Year stays one row and weeks numbered 1 in different ISO years stay apart.
     * Ordering is by ISO year and then week_of_year.
     */
    @Query(
        value =
            blankQueryCTE
                + "week_of_year, cast(extract(isoyear from date_actual) as Integer)  as year_actual "
                + blankQueryFrom
                + "group by week_of_year, extract(isoyear from date_actual)), "
                + entryQueryCTE
                + "week_of_year, cast(extract(isoyear from date_actual) as Integer)  as year_actual "
                + entryQueryFrom
                + isLatestRevisionCheck
                + " and team_name = :teamname"
                + " group by week_of_year, extract(isoyear from date_actual), insights_account_id "
                + "),"
                + unionQuery
                + resultColumns
                + " \tcast(:teamname as text) as team_name,  week_of_year as index,  year_actual"
                + " from all_entries group by week_of_year, year_actual order by year_actual, week_of_year"
            ,
        nativeQuery = true
    )
    List<IntervalData> findIntervalsByWeekForTeam(
        @Param("fromdate") Date fromDate,
        @Param("todate") Date toDate,
        @Param("accountid") Long accountId,
        @Param("scanType") String scanType,
        @Param("teamname") String teamName,
        @Param("isLatestRevision") boolean isLatestRevision);
}
