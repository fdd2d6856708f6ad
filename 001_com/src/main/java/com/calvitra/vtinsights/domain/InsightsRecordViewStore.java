/*
 * Reads scan records from the vw_insights_record view and refreshes that view. The view is a
 * PostgreSQL materialized view, so readers see its contents as of the last refresh. The listing
 * methods share one CTE pattern. It filters rows by an inclusive date_actual range and by account,
 * user email or team, with optional language and scan_type filters. It then derives sentence
 * counts and percentages from stored percent columns, so every row maps onto InsightsRecordView
 * with the same extra columns. The count, average and sum methods apply the same filters but
 * return one number. Most methods take an isLatestRevision flag that keeps only latest-revision
 * rows when true.
 */
package com.calvitra.vtinsights.domain;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface InsightsRecordViewStore extends JpaRepository<InsightsRecordView, Long> {

    // Restricts results to the latest revisions when :isLatestRevision is true
    String isLatestRevisionCheck = " and case when :isLatestRevision = true then is_latest_revision = true else true end ";

    /**
     * Spring Data derives this query from the name, so it is an equality filter on dateId. Only
     * exact matches come back, and the list is empty when none exist.
     */
    List<InsightsRecordView> findAllByDateId(int dateId);

    /**
     * The explicit JPQL overrides what the name suggests. The upper bound is exclusive, the lower
     * bound is inclusive, and the maximum is the first argument. With dateIdMax 110 and dateIdMin
     * 100, ids 100 to 109 match and 110 does not. Passing the bounds in the wrong order yields an
     * empty list, because no id can be below the smaller value and at least the larger one.
     */
    @Query("select i from InsightsRecordView i where i.dateId < ?1 AND i.dateId >= ?2")
    List<InsightsRecordView> findAllByDateIdBetween(long dateIdMax, long dateIdMin);

    @Query(value = "select i from InsightsRecordView i where i.dateActual between ?1 and ?2")
    List<InsightsRecordView> findAllBetweenDates(Date startTimeDate,
                                                 Date endTimeDate);

    /**
     * Spring Data derives an equality query on the userId property from the name. It loads every
     * matching record, with no paging, date limit or revision filter.
     */
    List<InsightsRecordView> findAllByUserId(long id);

    /**
     * A record counts as a document scan when any of the three flags is true. A row with isDoc
     * false but isPdfDoc true is still returned. The parentheses keep the OR group inside the
     * email filter; without them, rows flagged isWordDoc or isPdfDoc would match for every user.
     */
    @Query("select i from InsightsRecordView i where i.userEmail = ?1 AND (i.isDoc = true OR i.isWordDoc = true OR i.isPdfDoc = true)")
    List<InsightsRecordView> findAllDocScansByUserEmail(String email);

    @Query("select i from InsightsRecordView i where i.userEmail = ?1 AND i.isUrl = true")
    List<InsightsRecordView> findAllUrlScansByUserEmail(String email);

    @Query("select i from InsightsRecordView i where i.userEmail = ?1 AND i.isText = true")
    List<InsightsRecordView> findAllTextScansByUserEmail(String email);

    /**
     * row_number, partitioned by user_email and ordered by descending scan_id, gives rn 1 to each
     * user's highest scan_id. The query therefore keeps exactly one row per email. A user is
     * dropped if any of their rows has a date_id strictly between the two bounds. Both bounds are
     * exclusive here, unlike findAllByDateIdBetween. With max 50 and min 40, activity at 41
     * through 49 hides a user, while rows at exactly 40 or 50 do not. Results are ordered by
     * scan_id, newest first.
     */
    @Query(value = "select *\n" +
            "from (\n" +
            "\tselect m.*, row_number() over (partition by user_email order by scan_id desc) as rn\n" +
            "\tfrom vw_insights_record m\n" +
            "\t) m2\n" +
            "where m2.rn = 1 and user_email NOT IN (select user_email from vw_insights_record where date_id < ?1 AND date_id > ?2)\n" +
            "order by scan_id desc\n", nativeQuery = true)
    List<InsightsRecordView> findAllInactiveBetweenDates(long dateIdMax, long dateIdMin);

    /**
     * The CTE turns stored percents into counts. A sentence_count of 40 with a
     * long_sentence_percent of 12.5 gives 40 * 0.125 = 5, cast to an integer. watch_word_percent
     * divides by greatest(1, word_count), so a zero word count divides by 1 instead of failing; 3
     * watchwords in 200 words give 1.5. The outer select sums long and very long counts and takes
     * their share: 5 plus 2 out of 40 gives 7 and 17.5. A null isLatestRevision falls to the else
     * branch, so no revision filter applies.
     */
    @Query(value =
            "with percentages as (\n" +
                    "\tselect\n" +
                    "\t\t*,\n" +
                    "\t\tcast((sentence_count * (long_sentence_percent/100)) as Integer) as long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (very_long_sentence_percent/100)) as Integer) as very_long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (passive_voice_percent/100)) as Integer) as passive_voice_count,\n" +
                    "\t\tcast(((watchword_count *1.0 / greatest(1, word_count) * 1.0) * 100 ) as DECIMAL) as watch_word_percent\n" +
                    "\tfrom vw_insights_record\n" +
                    "\twhere date_actual between :fromdate and :todate\n" +
                    "\t\tand insights_account_id = :accountid\n" +
                    "\t\tand case when :isLatestRevision = true then is_latest_revision = true else true end\n" +
                    ")\n" +
                    "select *,\n" +
                    "\t(long_sentence_count + very_long_sentence_count) as total_long_sentence_count,\n" + //Count of all long sentences (long + very long)
                    "\t(((long_sentence_count + very_long_sentence_count) * 1.0 / greatest(1, sentence_count)) * 100.0) as total_long_sentence_percent\n" + //How many total long sentences appear % based on sentence count.
                    "from percentages\n"
            , nativeQuery = true)
    List<InsightsRecordView> findAllForAccount(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("isLatestRevision") Boolean isLatestRevision,
            Pageable pageable
    );
    /**
     * Applies the same derivations as findAllForAccount, with an added exact language match. The
     * primitive boolean flag cannot be null, so the caller always decides on the revision filter.
     * A null lang makes language = null unknown for every row, which gives an empty list.
     */
    @Query(value =
            "with percentages as (\n" +
                    "\tselect\n" +
                    "\t\t*,\n" +
                    "\t\tcast((sentence_count * (long_sentence_percent/100)) as Integer) as long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (very_long_sentence_percent/100)) as Integer) as very_long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (passive_voice_percent/100)) as Integer) as passive_voice_count,\n" +
                    "\t\tcast(((watchword_count *1.0 / greatest(1, word_count) * 1.0) * 100 ) as DECIMAL) as watch_word_percent\n" +
                    "\tfrom vw_insights_record\n" +
                    "\twhere date_actual between :fromdate and :todate\n" +
                    "\t\tand insights_account_id = :accountid and language = :lang\n" +
                    "\t\tand case when :isLatestRevision = true then is_latest_revision = true else true end\n" +
                    ")\n" +
                    "select *,\n" +
                    "\t(long_sentence_count + very_long_sentence_count) as total_long_sentence_count,\n" + //Count of all long sentences (long + very long)
                    "\t(((long_sentence_count + very_long_sentence_count) * 1.0 / greatest(1, sentence_count)) * 100.0) as total_long_sentence_percent\n" + //How many total long sentences appear % based on sentence count.
                    "from percentages\n"
            , nativeQuery = true)
    List<InsightsRecordView> findAllForAccountForLanguage(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("lang") String lang,
            @Param("isLatestRevision") boolean isLatestRevision,
            Pageable pageable
    );

    /**
     * The scanType array supplies the IN list. A row passes only when its scan_type equals one of
     * the array's values, so passing two values returns rows of either type. The account, date
     * range, revision filter and derived columns are the same as in findAllForAccount.
     */
    @Query(value =
            "with percentages as (\n" +
                    "\tselect\n" +
                    "\t\t*,\n" +
                    "\t\tcast((sentence_count * (long_sentence_percent/100)) as Integer) as long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (very_long_sentence_percent/100)) as Integer) as very_long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (passive_voice_percent/100)) as Integer) as passive_voice_count,\n" +
                    "\t\tcast(((watchword_count *1.0 / greatest(1, word_count) * 1.0) * 100 ) as DECIMAL) as watch_word_percent\n" +
                    "\tfrom vw_insights_record\n" +
                    "\twhere date_actual between :fromdate and :todate\n" +
                    "\t\tand insights_account_id = :accountid and scan_type in :scanType\n" +
                    "\t\tand case when :isLatestRevision = true then is_latest_revision = true else true end\n" +
                    ")\n" +
                    "select *,\n" +
                    "\t(long_sentence_count + very_long_sentence_count) as total_long_sentence_count,\n" + //Count of all long sentences (long + very long)
                    "\t(((long_sentence_count + very_long_sentence_count) * 1.0 / greatest(1, sentence_count)) * 100.0) as total_long_sentence_percent\n" + //How many total long sentences appear % based on sentence count.
                    "from percentages\n"
            , nativeQuery = true)
    List<InsightsRecordView> findAllForAccountForScanType(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("scanType") int[] scanType,
            @Param("isLatestRevision") boolean isLatestRevision,
            Pageable pageable
    );

    /**
     * Requires both the scan type IN list and the language match, on top of the account, date
     * range and optional revision restriction. For the same arguments, the result is always a
     * subset of what findAllForAccountForScanType returns.
     */
    @Query(value =
            "with percentages as (\n" +
                    "\tselect\n" +
                    "\t\t*,\n" +
                    "\t\tcast((sentence_count * (long_sentence_percent/100)) as Integer) as long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (very_long_sentence_percent/100)) as Integer) as very_long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (passive_voice_percent/100)) as Integer) as passive_voice_count,\n" +
                    "\t\tcast(((watchword_count *1.0 / greatest(1, word_count) * 1.0) * 100 ) as DECIMAL) as watch_word_percent\n" +
                    "\tfrom vw_insights_record\n" +
                    "\twhere date_actual between :fromdate and :todate\n" +
                    "\t\tand insights_account_id = :accountid and scan_type in :scanType and language = :lang\n" +
                    "\t\tand case when :isLatestRevision = true then is_latest_revision = true else true end\n" +
                    ")\n" +
                    "select *,\n" +
                    "\t(long_sentence_count + very_long_sentence_count) as total_long_sentence_count,\n" + //Count of all long sentences (long + very long)
                    "\t(((long_sentence_count + very_long_sentence_count) * 1.0 / greatest(1, sentence_count)) * 100.0) as total_long_sentence_percent\n" + //How many total long sentences appear % based on sentence count.
                    "from percentages\n"
            , nativeQuery = true)
    List<InsightsRecordView> findAllForAccountForScanTypeForLang(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("scanType") int[] scanType,
            @Param("lang") String lang,
            @Param("isLatestRevision") boolean isLatestRevision,
            Pageable pageable
    );

    /**
     * Only rows with at least one watchword pass, so each returned row has a watch_word_percent
     * above 0 whenever word_count is positive. This method has no revision parameter. Every
     * revision in the range is returned, unlike the flagged account listings.
     */
    @Query(value =
            "with percentages as (\n" +
                    "\tselect\n" +
                    "\t\t*,\n" +
                    "\t\tcast((sentence_count * (long_sentence_percent/100)) as Integer) as long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (very_long_sentence_percent/100)) as Integer) as very_long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (passive_voice_percent/100)) as Integer) as passive_voice_count,\n" +
                    "\t\tcast(((watchword_count *1.0 / greatest(1, word_count) * 1.0) * 100 ) as DECIMAL) as watch_word_percent\n" +
                    "\tfrom vw_insights_record\n" +
                    "\twhere date_actual between :fromdate and :todate\n" +
                    "\t\tand watchword_count > 0\n" +
                    "\t\tand insights_account_id = :accountid\n" +
                    ")\n" +
                    "select *,\n" +
                    "\t(long_sentence_count + very_long_sentence_count) as total_long_sentence_count,\n" + //Count of all long sentences (long + very long)
                    "\t(((long_sentence_count + very_long_sentence_count) * 1.0 / greatest(1, sentence_count)) * 100.0) as total_long_sentence_percent\n" + //How many total long sentences appear % based on sentence count.
                    "from percentages\n"
            , nativeQuery = true)
    List<InsightsRecordView> findAllForAccountWithWatchWords(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            Pageable pageable
    );

    /**
     * Narrows the account listing to one user_email. Both the account and the email must match, so
     * an email that exists only under another account returns nothing. PostgreSQL's = on text is
     * case-sensitive under the default collation, so the email must match exactly, letter case
     * included.
     */
    @Query(value =
            "with percentages as (\n" +
                    "\tselect\n" +
                    "\t\t*,\n" +
                    "\t\tcast((sentence_count * (long_sentence_percent/100)) as Integer) as long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (very_long_sentence_percent/100)) as Integer) as very_long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (passive_voice_percent/100)) as Integer) as passive_voice_count,\n" +
                    "\t\tcast(((watchword_count *1.0 / greatest(1, word_count) * 1.0) * 100 ) as DECIMAL) as watch_word_percent\n" +
                    "\tfrom vw_insights_record\n" +
                    "\twhere date_actual between :fromdate and :todate\n" +
                    "\t\tand insights_account_id = :accountid\n" +
                    "\t\tand user_email = :useremail\n" +
                    "\t\tand case when :isLatestRevision = true then is_latest_revision = true else true end\n" +
                    ")\n" +
                    "select *,\n" +
                    "\t(long_sentence_count + very_long_sentence_count) as total_long_sentence_count,\n" + //Count of all long sentences (long + very long)
                    "\t(((long_sentence_count + very_long_sentence_count) * 1.0 / greatest(1, sentence_count)) * 100.0) as total_long_sentence_percent\n" + //How many total long sentences appear % based on sentence count.
                    "from percentages\n"
            , nativeQuery = true)
    List<InsightsRecordView> findAllForUser(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("useremail") String userEmail,
            @Param("accountid") Long accountId,
            @Param("isLatestRevision") boolean isLatestRevision,
            Pageable pageable
    );

    /**
     * Adds an exact language match to findAllForUser. For the same range, account, email and flag,
     * the result is a subset of that method's result.
     */
    @Query(value =
            "with percentages as (\n" +
                    "\tselect\n" +
                    "\t\t*,\n" +
                    "\t\tcast((sentence_count * (long_sentence_percent/100)) as Integer) as long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (very_long_sentence_percent/100)) as Integer) as very_long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (passive_voice_percent/100)) as Integer) as passive_voice_count,\n" +
                    "\t\tcast(((watchword_count *1.0 / greatest(1, word_count) * 1.0) * 100 ) as DECIMAL) as watch_word_percent\n" +
                    "\tfrom vw_insights_record\n" +
                    "\twhere date_actual between :fromdate and :todate\n" +
                    "\t\tand insights_account_id = :accountid\n" +
                    "\t\tand user_email = :useremail and language = :lang\n" +
                    "\t\tand case when :isLatestRevision = true then is_latest_revision = true else true end\n" +
                    ")\n" +
                    "select *,\n" +
                    "\t(long_sentence_count + very_long_sentence_count) as total_long_sentence_count,\n" + //Count of all long sentences (long + very long)
                    "\t(((long_sentence_count + very_long_sentence_count) * 1.0 / greatest(1, sentence_count)) * 100.0) as total_long_sentence_percent\n" + //How many total long sentences appear % based on sentence count.
                    "from percentages\n"
            , nativeQuery = true)
    List<InsightsRecordView> findAllForUserForLanguage(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("useremail") String userEmail,
            @Param("accountid") Long accountId,
            @Param("lang") String lang,
            @Param("isLatestRevision") boolean isLatestRevision,
            Pageable pageable
    );

    @Query(value =
            "with percentages as (\n" +
                    "\tselect\n" +
                    "\t\t*,\n" +
                    "\t\tcast((sentence_count * (long_sentence_percent/100)) as Integer) as long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (very_long_sentence_percent/100)) as Integer) as very_long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (passive_voice_percent/100)) as Integer) as passive_voice_count,\n" +
                    "\t\tcast(((watchword_count *1.0 / greatest(1, word_count) * 1.0) * 100 ) as DECIMAL) as watch_word_percent\n" +
                    "\tfrom vw_insights_record\n" +
                    "\twhere date_actual between :fromdate and :todate\n" +
                    "\t\tand insights_account_id = :accountid\n" +
                    "\t\tand user_email = :useremail and scan_type in :scanType\n" +
                    "\t\tand case when :isLatestRevision = true then is_latest_revision = true else true end\n" +
                    ")\n" +
                    "select *,\n" +
                    "\t(long_sentence_count + very_long_sentence_count) as total_long_sentence_count,\n" + //Count of all long sentences (long + very long)
                    "\t(((long_sentence_count + very_long_sentence_count) * 1.0 / greatest(1, sentence_count)) * 100.0) as total_long_sentence_percent\n" + //How many total long sentences appear % based on sentence count.
                    "from percentages\n"
            , nativeQuery = true)
    List<InsightsRecordView> findAllForUserForScanType(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("useremail") String userEmail,
            @Param("accountid") Long accountId,
            @Param(value = "scanType") int[] scanType,
            @Param("isLatestRevision") boolean isLatestRevision,
            Pageable pageable
    );

    /**
     * The most selective user listing. Account, email, scan type list and language must all match,
     * with the optional latest-revision restriction on top.
     */
    @Query(value =
            "with percentages as (\n" +
                    "\tselect\n" +
                    "\t\t*,\n" +
                    "\t\tcast((sentence_count * (long_sentence_percent/100)) as Integer) as long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (very_long_sentence_percent/100)) as Integer) as very_long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (passive_voice_percent/100)) as Integer) as passive_voice_count,\n" +
                    "\t\tcast(((watchword_count *1.0 / greatest(1, word_count) * 1.0) * 100 ) as DECIMAL) as watch_word_percent\n" +
                    "\tfrom vw_insights_record\n" +
                    "\twhere date_actual between :fromdate and :todate\n" +
                    "\t\tand insights_account_id = :accountid\n" +
                    "\t\tand user_email = :useremail and scan_type in :scanType and language = :lang\n" +
                    "\t\tand case when :isLatestRevision = true then is_latest_revision = true else true end\n" +
                    ")\n" +
                    "select *,\n" +
                    "\t(long_sentence_count + very_long_sentence_count) as total_long_sentence_count,\n" + //Count of all long sentences (long + very long)
                    "\t(((long_sentence_count + very_long_sentence_count) * 1.0 / greatest(1, sentence_count)) * 100.0) as total_long_sentence_percent\n" + //How many total long sentences appear % based on sentence count.
                    "from percentages\n"
            , nativeQuery = true)
    List<InsightsRecordView> findAllForUserForScanTypeForLang(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("useremail") String userEmail,
            @Param("accountid") Long accountId,
            @Param(value = "scanType") int[] scanType,
            @Param("lang") String lang,
            @Param("isLatestRevision") boolean isLatestRevision,
            Pageable pageable
    );

    /**
     * Unlike findAllForUser, the account id comes before the email in this Java signature. Because
     * one is a Long and the other a String, a caller cannot swap them silently. There is no
     * revision parameter, so all revisions with at least one watchword are listed.
     */
    @Query(value =
            "with percentages as (\n" +
                    "\tselect\n" +
                    "\t\t*,\n" +
                    "\t\tcast((sentence_count * (long_sentence_percent/100)) as Integer) as long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (very_long_sentence_percent/100)) as Integer) as very_long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (passive_voice_percent/100)) as Integer) as passive_voice_count,\n" +
                    "\t\tcast(((watchword_count *1.0 / greatest(1, word_count) * 1.0) * 100 ) as DECIMAL) as watch_word_percent\n" +
                    "\tfrom vw_insights_record\n" +
                    "\twhere date_actual between :fromdate and :todate\n" +
                    "\t\tand watchword_count > 0\n" +
                    "\t\tand insights_account_id = :accountid\n" +
                    "\t\tand user_email = :useremail\n" +
                    ")\n" +
                    "select *,\n" +
                    "\t(long_sentence_count + very_long_sentence_count) as total_long_sentence_count,\n" + //Count of all long sentences (long + very long)
                    "\t(((long_sentence_count + very_long_sentence_count) * 1.0 / greatest(1, sentence_count)) * 100.0) as total_long_sentence_percent\n" + //How many total long sentences appear % based on sentence count.
                    "from percentages\n"
            , nativeQuery = true)
    List<InsightsRecordView> findAllForUserWithWatchWords(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("useremail") String userEmail,
            Pageable pageable
    );

    /**
     * The team listing matches team_name exactly within the account. A null teamName matches no
     * row, because comparing with null is never true.
     */
    @Query(value =
            "with percentages as (\n" +
                    "\tselect\n" +
                    "\t\t*,\n" +
                    "\t\tcast((sentence_count * (long_sentence_percent/100)) as Integer) as long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (very_long_sentence_percent/100)) as Integer) as very_long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (passive_voice_percent/100)) as Integer) as passive_voice_count,\n" +
                    "\t\tcast(((watchword_count *1.0 / greatest(1, word_count) * 1.0) * 100 ) as DECIMAL) as watch_word_percent\n" +
                    "\tfrom vw_insights_record\n" +
                    "\twhere date_actual between :fromdate and :todate\n" +
                    "\t\tand insights_account_id = :accountid and team_name = :teamname\n" +
                    "\t\tand case when :isLatestRevision = true then is_latest_revision = true else true end\n" +
                    ")\n" +
                    "select *,\n" +
                    "\t(long_sentence_count + very_long_sentence_count) as total_long_sentence_count,\n" + //Count of all long sentences (long + very long)
                    "\t(((long_sentence_count + very_long_sentence_count) * 1.0 / greatest(1, sentence_count)) * 100.0) as total_long_sentence_percent\n" + //How many total long sentences appear % based on sentence count.
                    "from percentages\n"
            , nativeQuery = true)
    List<InsightsRecordView> findAllForTeam(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("teamname") String teamName,
            @Param("isLatestRevision") boolean isLatestRevision,
            Pageable pageable
    );

    /**
     * Unlike the account and user watchword listings, this team variant also honours
     * isLatestRevision. When the flag is true, the same range can return fewer rows here than a
     * watchword listing without the flag.
     */
    @Query(value =
            "with percentages as (\n" +
                    "\tselect\n" +
                    "\t\t*,\n" +
                    "\t\tcast((sentence_count * (long_sentence_percent/100)) as Integer) as long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (very_long_sentence_percent/100)) as Integer) as very_long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (passive_voice_percent/100)) as Integer) as passive_voice_count,\n" +
                    "\t\tcast(((watchword_count *1.0 / greatest(1, word_count) * 1.0) * 100 ) as DECIMAL) as watch_word_percent\n" +
                    "\tfrom vw_insights_record\n" +
                    "\twhere date_actual between :fromdate and :todate\n" +
                    "\t\tand insights_account_id = :accountid and team_name = :teamname\n" +
                    "\t\tand watchword_count > 0\n" +
                    "\t\tand case when :isLatestRevision = true then is_latest_revision = true else true end\n" +
                    ")\n" +
                    "select *,\n" +
                    "\t(long_sentence_count + very_long_sentence_count) as total_long_sentence_count,\n" + //Count of all long sentences (long + very long)
                    "\t(((long_sentence_count + very_long_sentence_count) * 1.0 / greatest(1, sentence_count)) * 100.0) as total_long_sentence_percent\n" + //How many total long sentences appear % based on sentence count.
                    "from percentages\n"
            , nativeQuery = true)
    List<InsightsRecordView> findAllForTeamWithWatchWords(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("teamname") String teamName,
            @Param("isLatestRevision") boolean isLatestRevision,
            Pageable pageable
    );
    /**
     * A team listing restricted to one language, with the same derived columns and revision CASE
     * as findAllForTeam.
     */
    @Query(value =
            "with percentages as (\n" +
                    "\tselect\n" +
                    "\t\t*,\n" +
                    "\t\tcast((sentence_count * (long_sentence_percent/100)) as Integer) as long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (very_long_sentence_percent/100)) as Integer) as very_long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (passive_voice_percent/100)) as Integer) as passive_voice_count,\n" +
                    "\t\tcast(((watchword_count *1.0 / greatest(1, word_count) * 1.0) * 100 ) as DECIMAL) as watch_word_percent\n" +
                    "\tfrom vw_insights_record\n" +
                    "\twhere date_actual between :fromdate and :todate\n" +
                    "\t\tand insights_account_id = :accountid and team_name = :teamname and language = :lang\n" +
                    "\t\tand case when :isLatestRevision = true then is_latest_revision = true else true end\n" +
                    ")\n" +
                    "select *,\n" +
                    "\t(long_sentence_count + very_long_sentence_count) as total_long_sentence_count,\n" + //Count of all long sentences (long + very long)
                    "\t(((long_sentence_count + very_long_sentence_count) * 1.0 / greatest(1, sentence_count)) * 100.0) as total_long_sentence_percent\n" + //How many total long sentences appear % based on sentence count.
                    "from percentages\n"
            , nativeQuery = true)
    List<InsightsRecordView> findAllForTeamForLanguage(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("teamname") String teamName,
            @Param("lang") String lang,
            @Param("isLatestRevision") boolean isLatestRevision,
            Pageable pageable
    );

    /**
     * A team listing restricted to the scan_type IN list. A row passes only when account, team,
     * type and date range all match.
     */
    @Query(value =
            "with percentages as (\n" +
                    "\tselect\n" +
                    "\t\t*,\n" +
                    "\t\tcast((sentence_count * (long_sentence_percent/100)) as Integer) as long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (very_long_sentence_percent/100)) as Integer) as very_long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (passive_voice_percent/100)) as Integer) as passive_voice_count,\n" +
                    "\t\tcast(((watchword_count *1.0 / greatest(1, word_count) * 1.0) * 100 ) as DECIMAL) as watch_word_percent\n" +
                    "\tfrom vw_insights_record\n" +
                    "\twhere date_actual between :fromdate and :todate\n" +
                    "\t\tand insights_account_id = :accountid and team_name = :teamname and scan_type in :scanType\n" +
                    "\t\tand case when :isLatestRevision = true then is_latest_revision = true else true end\n" +
                    ")\n" +
                    "select *,\n" +
                    "\t(long_sentence_count + very_long_sentence_count) as total_long_sentence_count,\n" + //Count of all long sentences (long + very long)
                    "\t(((long_sentence_count + very_long_sentence_count) * 1.0 / greatest(1, sentence_count)) * 100.0) as total_long_sentence_percent\n" + //How many total long sentences appear % based on sentence count.
                    "from percentages\n"
            , nativeQuery = true)
    List<InsightsRecordView> findAllForTeamForScanType(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("teamname") String teamName,
            @Param("scanType") int[] scanType,
            @Param("isLatestRevision") boolean isLatestRevision,
            Pageable pageable
    );

    /**
     * Applies every listing filter at once: account, team, scan type list, language, date range
     * and the optional latest-revision restriction.
     */
    @Query(value =
            "with percentages as (\n" +
                    "\tselect\n" +
                    "\t\t*,\n" +
                    "\t\tcast((sentence_count * (long_sentence_percent/100)) as Integer) as long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (very_long_sentence_percent/100)) as Integer) as very_long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (passive_voice_percent/100)) as Integer) as passive_voice_count,\n" +
                    "\t\tcast(((watchword_count *1.0 / greatest(1, word_count) * 1.0) * 100 ) as DECIMAL) as watch_word_percent\n" +
                    "\tfrom vw_insights_record\n" +
                    "\twhere date_actual between :fromdate and :todate\n" +
                    "\t\tand insights_account_id = :accountid and team_name = :teamname and scan_type in :scanType and language = :lang\n" +
                    "\t\tand case when :isLatestRevision = true then is_latest_revision = true else true end\n" +
                    ")\n" +
                    "select *,\n" +
                    "\t(long_sentence_count + very_long_sentence_count) as total_long_sentence_count,\n" + //Count of all long sentences (long + very long)
                    "\t(((long_sentence_count + very_long_sentence_count) * 1.0 / greatest(1, sentence_count)) * 100.0) as total_long_sentence_percent\n" + //How many total long sentences appear % based on sentence count.
                    "from percentages\n"
            , nativeQuery = true)
    List<InsightsRecordView> findAllForTeamForScanTypeForLang(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("teamname") String teamName,
            @Param(value = "scanType") int[] scanType,
            @Param("lang") String lang,
            @Param("isLatestRevision") boolean isLatestRevision,
            Pageable pageable
    );

    /**
     * Filters by account, inclusive date range and an exact language match, with no revision
     * parameter, so every revision in range is included. The CTE projects every view column and
     * the four derived values.
     */
    @Query(value =
            "with percentages as (\n" +
                    "\tselect\n" +
                    "\t\t*,\n" +
                    "\t\tcast((sentence_count * (long_sentence_percent/100)) as Integer) as long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (very_long_sentence_percent/100)) as Integer) as very_long_sentence_count,\n" +
                    "\t\tcast((sentence_count * (passive_voice_percent/100)) as Integer) as passive_voice_count,\n" +
                    "\t\tcast(((watchword_count *1.0 / greatest(1, word_count) * 1.0) * 100 ) as DECIMAL) as watch_word_percent\n" +
                    "\tfrom vw_insights_record\n" +
                    "\twhere date_actual between :fromdate and :todate\n" +
                    "\t\tand insights_account_id = :accountid\n" +
                    "\t\tand language = :language\n" +
                    ")\n" +
                    "select *,\n" +
                    "\t(long_sentence_count + very_long_sentence_count) as total_long_sentence_count,\n" + //Count of all long sentences (long + very long)
                    "\t(((long_sentence_count + very_long_sentence_count) * 1.0 / greatest(1, sentence_count)) * 100.0) as total_long_sentence_percent\n" + //How many total long sentences appear % based on sentence count.
                    "from percentages\n"
            , nativeQuery = true)
    List<InsightsRecordView> findAllForAccountByLanguage(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("language") String language,
            Pageable pageable
    );

    /**
     * Returns the account's earliest record, taking the lowest epoch through limit 1. The derived
     * columns that the listing queries compute are supplied as constant zeros, so the row still
     * maps onto InsightsRecordView. When the account has no rows, Spring Data returns null for
     * this single-entity result.
     */
    @Query(value =
            "select *,\n" +
                    "0 as long_sentence_count,\n" +
                    "0 as very_long_sentence_count,\n" +
                    "0 as passive_voice_count,\n" +
                    "0 as watch_word_percent,\n" +
                    "0 as total_long_sentence_count,\n" +
                    "0 as total_long_sentence_percent\n" +
                    "from vw_insights_record where insights_account_id = :accountid order by epoch asc limit 1\n"
            , nativeQuery = true)
    InsightsRecordView findFirstDateForAccount(@Param("accountid") Long accountId);

    /**
     * count(*) always yields a number, so an empty range gives 0, never null. The count applies
     * the same account, date and revision filters as findAllForAccount. It can serve as that
     * listing's total when paging, since the List-returning listings return only one page.
     */
    @Query(value =
            "select count(*) as total_scans from vw_insights_record where insights_account_id = :accountid and date_actual between :fromdate and :todate and case when :isLatestRevision = true then is_latest_revision = true else true end "
            , nativeQuery = true)
    Integer getAllScansForAccountForRange(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * The same count with an added language match. A null lang counts 0, because language = null
     * is never true.
     */
    @Query(value =
            "select count(*) as total_scans from vw_insights_record where insights_account_id = :accountid and language = :lang and date_actual between :fromdate and :todate and case when :isLatestRevision = true then is_latest_revision = true else true end "
            , nativeQuery = true)
    Integer getAllScansForAccountForRangeForLang(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("lang") String lang,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * Counts rows whose scan_type appears in the array, within the account, the inclusive date
     * range and the optional revision filter.
     */
    @Query(value =
            "select count(*) as total_scans from vw_insights_record where insights_account_id = :accountid and scan_type in :scanType and date_actual between :fromdate and :todate and case when :isLatestRevision = true then is_latest_revision = true else true end "
            , nativeQuery = true)
    Integer getAllScansForAccountForRangeForScanType(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param(value = "scanType") int[] scanType,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * Here lang comes before accountId in the Java signature, unlike
     * getAllScansForAccountForRangeForLang. Binding is by name, so only the caller's argument
     * order changes. The differing types keep the two from being swapped unnoticed.
     */
    @Query(value =
            "select count(*) as total_scans from vw_insights_record where insights_account_id = :accountid and language = :lang and scan_type in :scanType and date_actual between :fromdate and :todate and case when :isLatestRevision = true then is_latest_revision = true else true end "
            , nativeQuery = true)
    Integer getAllScansForAccountForRangeForScanTypeForLanguage(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("lang") String lang,
            @Param("accountid") Long accountId,
            @Param(value = "scanType") int[] scanType,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * Counts only rows whose watchword_count is above 0. There is no revision flag, so each
     * revision of a document that contains watchwords adds one to the total.
     */
    @Query(value =
            "select count(*) as total_scans from vw_insights_record where insights_account_id = :accountid and date_actual between :fromdate and :todate and watchword_count > 0"
            , nativeQuery = true)
    Integer getAllScansForAccountForRangeWithWatchWords(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId
    );

    /**
     * Filters by user_email and date only, with no account condition. The count therefore covers
     * that email's watchword rows in every account in the view.
     */
    @Query(value =
            "select count(*) as total_scans from vw_insights_record where user_email = :useremail and date_actual between :fromdate and :todate and watchword_count > 0"
            , nativeQuery = true)
    Integer getAllScansForUserForRangeWithWatchWords(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("useremail") String userEmail
    );

    /**
     * A per-user count across every account, since there is no insights_account_id filter. The
     * revision CASE applies as in the account counts.
     */
    @Query(value =
            "select count(*) as total_scans from vw_insights_record where user_email = :useremail and date_actual between :fromdate and :todate and case when :isLatestRevision = true then is_latest_revision = true else true end "
            , nativeQuery = true)
    Integer getAllScansForUserForRange(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("useremail") String userEmail,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * Adds an exact language match to the per-user count. A null lang gives 0.
     */
    @Query(value =
            "select count(*) as total_scans from vw_insights_record where user_email = :useremail and language = :lang and date_actual between :fromdate and :todate and case when :isLatestRevision = true then is_latest_revision = true else true end "
            , nativeQuery = true)
    Integer getAllScansForUserForRangeForLang(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("useremail") String userEmail,
            @Param("lang") String lang,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * A per-user count restricted to the scan_type IN list, across all accounts.
     */
    @Query(value =
            "select count(*) as total_scans from vw_insights_record where user_email = :useremail and scan_type in :scanType and date_actual between :fromdate and :todate and case when :isLatestRevision = true then is_latest_revision = true else true end "
            , nativeQuery = true)
    Integer getAllScansForUserForRangeForScanType(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("useremail") String userEmail,
            @Param(value = "scanType") int[] scanType,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * Requires both language and scan type for the user. As in the account form, lang comes before
     * the email in the signature. Both are Strings, so a swapped call still compiles and compares
     * each value against the wrong column.
     */
    @Query(value =
            "select count(*) as total_scans from vw_insights_record where user_email = :useremail and language = :lang and scan_type in :scanType and date_actual between :fromdate and :todate and case when :isLatestRevision = true then is_latest_revision = true else true end "
            , nativeQuery = true)
    Integer getAllScansForUserForRangeForScanTypeForLanguage(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("lang") String lang,
            @Param("useremail") String userEmail,
            @Param(value = "scanType") int[] scanType,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * Team counts always pair team_name with the account id, so the same team name in two accounts
     * is counted separately.
     */
    @Query(value =
            "select count(*) as total_scans from vw_insights_record where team_name = :teamname and insights_account_id = :accountid and date_actual between :fromdate and :todate and case when :isLatestRevision = true then is_latest_revision = true else true end "
            , nativeQuery = true)
    Integer getAllScansForTeamForRange(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("teamname") String teamName,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * A team count with an exact language match, under the same account, date and revision
     * filters.
     */
    @Query(value =
            "select count(*) as total_scans from vw_insights_record where team_name = :teamname and insights_account_id = :accountid and language = :lang and date_actual between :fromdate and :todate and case when :isLatestRevision = true then is_latest_revision = true else true end "
            , nativeQuery = true)
    Integer getAllScansForTeamForRangeForLang(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("teamname") String teamName,
            @Param("lang") String lang,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * A team count limited to the scan types listed in the array.
     */
    @Query(value =
            "select count(*) as total_scans from vw_insights_record where team_name = :teamname and insights_account_id = :accountid and scan_type in :scanType and date_actual between :fromdate and :todate and case when :isLatestRevision = true then is_latest_revision = true else true end "
            , nativeQuery = true)
    Integer getAllScansForTeamForRangeForScanType(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("teamname") String teamName,
            @Param(value = "scanType") int[] scanType,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * Requires team, account, language, scan type list and date range. Here lang comes before
     * teamName, and both are Strings. The compiler cannot catch a caller swapping them; the SQL
     * would then compare each value against the wrong column and typically count 0.
     */
    @Query(value =
            "select count(*) as total_scans from vw_insights_record where team_name = :teamname and insights_account_id = :accountid and language = :lang and scan_type in :scanType and date_actual between :fromdate and :todate and case when :isLatestRevision = true then is_latest_revision = true else true end "
            , nativeQuery = true)
    Integer getAllScansForTeamForRangeForScanTypeForLanguage(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("lang") String lang,
            @Param("teamname") String teamName,
            @Param(value = "scanType") int[] scanType,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * Team watchword counts ignore revisions, like the account and user watchword counts. A team
     * with two revisions of one watchword-bearing document counts 2.
     */
    @Query(value =
            "select count(*) as total_scans from vw_insights_record where team_name = :teamname and date_actual between :fromdate and :todate and watchword_count > 0 and insights_account_id = :accountid"
            , nativeQuery = true)
    Integer getAllScansForTeamForRangeWithWatchWords(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("teamname") String teamName,
            @Param("accountid") Long accountId
    );

    /**
     * avg over zero rows is null, so COALESCE returns 0 instead. A caller therefore cannot tell an
     * empty range from a true average of 0. avg skips rows whose reading_level is null, so levels
     * of 8, 10 and null average to 9.
     */
    @Query(value =
            "SELECT COALESCE(avg(reading_level), 0) as reading_level\n" +
                    "from vw_insights_record where insights_account_id = :accountid\n" +
                    "and date_actual between :fromdate and :todate\n" +
                    "and case when :isLatestRevision = true then is_latest_revision = true else true end\n"
            , nativeQuery = true)
    Double getGradeLevelOfAllScansForAccount(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * The average reading level narrowed by language and the scan type list. COALESCE still gives
     * 0 when no row passes every filter.
     */
    @Query(value =
            "SELECT COALESCE(avg(reading_level), 0) as reading_level\n" +
                    "from vw_insights_record where insights_account_id = :accountid\n" +
                    "and date_actual between :fromdate and :todate and language = :lang and scan_type in :scanType\n" +
                    "and case when :isLatestRevision = true then is_latest_revision = true else true end\n"
            , nativeQuery = true)
    Double getGradeLevelOfAllScansForAccountForLangForScanType(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("lang") String lang,
            @Param(value = "scanType") int[] scanType,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * The average reading level for one language in the account. A null lang matches nothing, so
     * the result is 0.
     */
    @Query(value =
            "SELECT COALESCE(avg(reading_level), 0) as reading_level\n" +
                    "from vw_insights_record where insights_account_id = :accountid\n" +
                    "and date_actual between :fromdate and :todate and language = :lang\n" +
                    "and case when :isLatestRevision = true then is_latest_revision = true else true end\n"
            , nativeQuery = true)
    Double getGradeLevelOfAllScansForAccountForLang(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("lang") String lang,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * The average reading level for the listed scan types in the account.
     */
    @Query(value =
            "SELECT COALESCE(avg(reading_level), 0) as reading_level\n" +
                    "from vw_insights_record where insights_account_id = :accountid\n" +
                    "and date_actual between :fromdate and :todate and scan_type in :scanType\n" +
                    "and case when :isLatestRevision = true then is_latest_revision = true else true end\n"
            , nativeQuery = true)
    Double getGradeLevelOfAllScansForAccountForScanType(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param(value = "scanType") int[] scanType,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * sum over no rows is null, so COALESCE returns 0. No revision filter applies, so watchwords
     * in every revision add up: a document scanned twice with 4 watchwords each contributes 8.
     */
    @Query(value =
            "SELECT COALESCE(sum(watchword_count), 0) as watchword_count\n" +
                    "from vw_insights_record where insights_account_id = :accountid\n" +
                    "and date_actual between :fromdate and :todate\n"
            , nativeQuery = true)
    Integer getWatchWordCountOfAllScansForAccount(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId
    );

    /**
     * A per-user watchword total with no account or revision filter. It covers the email's rows in
     * every account.
     */
    @Query(value =
            "SELECT COALESCE(sum(watchword_count), 0) as watchword_count\n" +
                    "from vw_insights_record where user_email = :useremail\n" +
                    "and date_actual between :fromdate and :todate\n"
            , nativeQuery = true)
    Integer getWatchWordCountOfAllScansForUser(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("useremail") String userEmail
    );

    /**
     * A per-user average reading level with no account filter. COALESCE gives 0 when the email has
     * no rows in range.
     */
    @Query(value =
            "SELECT COALESCE(avg(reading_level), 0) as reading_level\n" +
                    "from vw_insights_record where user_email = :useremail\n" +
                    "and date_actual between :fromdate and :todate\n" +
                    "and case when :isLatestRevision = true then is_latest_revision = true else true end\n"
            , nativeQuery = true)
    Double getGradeLevelOfAllScansForUser(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("useremail") String userEmail,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * A team watchword total within one account, summing across all revisions.
     */
    @Query(value =
            "SELECT COALESCE(sum(watchword_count), 0) as watchword_count\n" +
                    "from vw_insights_record where team_name = :teamname\n" +
                    "and date_actual between :fromdate and :todate\n" +
                    "and insights_account_id = :accountid\n"
            , nativeQuery = true)
    Integer getWatchWordCountOfAllScansForTeam(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("teamname") String teamName,
            @Param("accountid") Long accountId
    );

    /**
     * A per-user average filtered by language and the scan type list, across all accounts.
     */
    @Query(value =
            "SELECT COALESCE(avg(reading_level), 0) as reading_level\n" +
                    "from vw_insights_record where user_email = :useremail\n" +
                    "and date_actual between :fromdate and :todate and language = :lang and scan_type in :scanType\n" +
                    "and case when :isLatestRevision = true then is_latest_revision = true else true end\n"
            , nativeQuery = true)
    Double getGradeLevelOfAllScansForUserForLangForScanType(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("useremail") String userEmail,
            @Param("lang") String lang,
            @Param(value = "scanType") int[] scanType,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * A per-user average for one language, across all accounts.
     */
    @Query(value =
            "SELECT COALESCE(avg(reading_level), 0) as reading_level\n" +
                    "from vw_insights_record where user_email = :useremail\n" +
                    "and date_actual between :fromdate and :todate and language = :lang\n" +
                    "and case when :isLatestRevision = true then is_latest_revision = true else true end\n"
            , nativeQuery = true)
    Double getGradeLevelOfAllScansForUserForLang(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("useremail") String userEmail,
            @Param("lang") String lang,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * A per-user average for the listed scan types, across all accounts.
     */
    @Query(value =
            "SELECT COALESCE(avg(reading_level), 0) as reading_level\n" +
                    "from vw_insights_record where user_email = :useremail\n" +
                    "and date_actual between :fromdate and :todate and scan_type in :scanType\n" +
                    "and case when :isLatestRevision = true then is_latest_revision = true else true end\n"
            , nativeQuery = true)
    Double getGradeLevelOfAllScansForUserForScanType(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("useremail") String userEmail,
            @Param(value = "scanType") int[] scanType,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * The team's average reading level within the account, with the optional latest-revision
     * restriction.
     */
    @Query(value =
            "SELECT COALESCE(avg(reading_level), 0) as reading_level\n" +
                    "from vw_insights_record where insights_account_id = :accountid and team_name = :teamname\n" +
                    "and date_actual between :fromdate and :todate\n" +
                    "and case when :isLatestRevision = true then is_latest_revision = true else true end\n"
            , nativeQuery = true)
    Double getGradeLevelOfAllScansForTeam(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("teamname") String teamName,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * A team average filtered by both language and the scan type list.
     */
    @Query(value =
            "SELECT COALESCE(avg(reading_level), 0) as reading_level\n" +
                    "from vw_insights_record where insights_account_id = :accountid and team_name = :teamname\n" +
                    "and date_actual between :fromdate and :todate and language = :lang and scan_type in :scanType\n" +
                    "and case when :isLatestRevision = true then is_latest_revision = true else true end\n"
            , nativeQuery = true)
    Double getGradeLevelOfAllScansForTeamForLangForScanType(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("teamname") String teamName,
            @Param("lang") String lang,
            @Param(value = "scanType") int[] scanType,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * A team average for one language.
     */
    @Query(value =
            "SELECT COALESCE(avg(reading_level), 0) as reading_level\n" +
                    "from vw_insights_record where insights_account_id = :accountid and team_name = :teamname\n" +
                    "and date_actual between :fromdate and :todate and language = :lang\n" +
                    "and case when :isLatestRevision = true then is_latest_revision = true else true end\n"
            , nativeQuery = true)
    Double getGradeLevelOfAllScansForTeamForLang(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("teamname") String teamName,
            @Param("lang") String lang,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * A team average for the listed scan types.
     */
    @Query(value =
            "SELECT COALESCE(avg(reading_level), 0) as reading_level\n" +
                    "from vw_insights_record where insights_account_id = :accountid and team_name = :teamname\n" +
                    "and date_actual between :fromdate and :todate and scan_type in :scanType\n" +
                    "and case when :isLatestRevision = true then is_latest_revision = true else true end\n"
            , nativeQuery = true)
    Double getGradeLevelOfAllScansForTeamForScanType(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("teamname") String teamName,
            @Param(value = "scanType") int[] scanType,
            @Param("isLatestRevision") boolean isLatestRevision
    );

    /**
     * Counts non-null user_id values per user_email and returns the largest count. The scanType
     * string picks a flag: 'DOC' keeps is_doc rows, 'URL' keeps is_url rows, and 'TEXT' keeps
     * is_text rows. Any other value, null included, falls to scan_type > 0, because null
     * comparisons are never true. The ORDER BY inside the CTE does not change max. With no
     * matching rows, max returns null rather than 0, since there is no COALESCE.
     */
    @Query(value =
            "with user_scans as (\n" +
                    "\tselect\n" +
                    "\t\tcount(user_id) as scan_count\n" +
                    "\tfrom vw_insights_record\n" +
                    "\twhere insights_account_id = :accountid and date_actual between :fromdate and :todate\n" +
                    "\tand case when :scanType = 'DOC' then is_doc = true\n" +
                    "\t\twhen :scanType = 'URL' then is_url = true\n" +
                    "\t\twhen :scanType = 'TEXT' then is_text = true\n" +
                    "\t\telse scan_type > 0 end\n" +
                    "\tgroup by user_email\n" +
                    "\torder by scan_count desc\n" +
                    ")\n" +
                    "select max(scan_count) from user_scans\n"
            , nativeQuery = true)
    Integer getHighestScanCountForAccount(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("scanType") String scanType
    );

    /**
     * Uses the same flag selection as getHighestScanCountForAccount but groups by team_name and
     * uses count(*), so rows with a null user_id still count. Rows with a null team_name form one
     * group of their own, and that group can supply the maximum. With no matching rows, the result
     * is null.
     */
    @Query(value =
            "with user_scans as (\n" +
                    "\tselect\n" +
                    "\t\tcount(*) as scan_count\n" +
                    "\tfrom vw_insights_record\n" +
                    "\twhere insights_account_id = :accountid and date_actual between :fromdate and :todate\n" +
                    "\tand case when :scanType = 'DOC' then is_doc = true\n" +
                    "\t\twhen :scanType = 'URL' then is_url = true\n" +
                    "\t\twhen :scanType = 'TEXT' then is_text = true\n" +
                    "\t\telse scan_type > 0 end\n" +
                    "\tgroup by team_name\n" +
                    "\torder by scan_count desc\n" +
                    ")\n" +
                    "select max(scan_count) from user_scans\n"
            , nativeQuery = true)
    Integer getHighestScanCountForAccountTeam(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("scanType") String scanType
    );

    /**
     * count(distinct user_email) counts each user once, however many watchword rows they have.
     * Null emails are not counted. There is no revision filter.
     */
    @Query(value =
            "select count(distinct user_email) from vw_insights_record where insights_account_id = :accountid and date_actual between :fromdate and :todate and watchword_count > 0"
            , nativeQuery = true)
    Integer getWWUsersCount(@Param("fromdate") Date fromDate,
                            @Param("todate") Date toDate,
                            @Param("accountid") Long accountId);

    @Transactional
    @Modifying
    @Query(value = "refresh materialized view concurrently vw_insights_record", nativeQuery = true)
    void refreshMaterializedView();

    /**
     * Counts every row in the view, with no account, date or revision filter.
     */
    @Query(value = "select count(*) from vw_insights_record", nativeQuery = true)
    Integer getAllScansCountAcrossAccounts();

    /**
     * Uses the same DOC, URL and TEXT flag selection as the highest-count queries, across all
     * accounts and dates. A value such as 'OTHER', or null, falls to scan_type > 0.
     */
    @Query(value =
            "select count(*) from vw_insights_record\n" +
                    "where case when :scanType = 'DOC' then is_doc = true\n" +
                    "when :scanType = 'URL' then is_url = true\n" +
                    "when :scanType = 'TEXT' then is_text = true\n" +
                    "else scan_type > 0 end\n", nativeQuery = true)
    Integer getAllScansOfTypeCountAcrossAccounts(@Param("scanType") String scanType);

    /**
     * Counts rows for one language across all accounts and dates. A null lang gives 0.
     */
    @Query(value =
            "select count(*) from vw_insights_record where language = :lang", nativeQuery = true)
    Integer getAllScansForLangCountAcrossAccounts(@Param("lang") String lang);

    /**
     * date() truncates both timestamps to their day, so the range covers whole days on both ends.
     * A fromDate late in a day still counts that day's earlier rows, and a toDate early in a day
     * still counts that day's later rows. There is no account or revision filter.
     */
    @Query(value =
            "select count(*) from vw_insights_record where user_email = :userEmail and date_actual between date(:fromdate) and date(:todate)", nativeQuery = true)
    Integer getAllScansForUserEmailBetweenDates(
            @Param("userEmail") String userEmail,
            @Param("fromdate") Timestamp fromDate,
            @Param("todate") Timestamp toDate
    );
}
