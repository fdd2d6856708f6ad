/*
 * Spring Data repository that reads InsightsUserInfo rows and user or team counts for one insights
 * account over a date range. Every query is native SQL and draws on the database functions
 * getactiveusers, getInactiveUsers and getInactiveTeams, the view vw_insights_record or the table
 * dim_user. Methods that take a Pageable have Spring Data apply its page limits to the native
 * result. Calls are independent: the methods share no state and need no order.
 */
package com.calvitra.vtinsights.domain;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface InsightsUserInfoStore extends CrudRepository<InsightsUserInfo, Long> {

    /**
     * The fourth getactiveusers argument is passed as null and the last as false; both dates go
     * through date(), so any time of day is dropped before the call.
     */
    @Query(value = "select * from getactiveusers(date(:fromdate), date(:todate), :accountid, :isTeam, null, false)", nativeQuery = true)
    public List<InsightsUserInfo> findAllActiveUsersBetweenDates(@Param("fromdate") Date fromDate, 
        @Param("todate") Date toDate, 
        @Param("accountid") Long accountId,
        @Param("isTeam") boolean isTeam, Pageable pageable);

    /**
     * The team_name filter runs on the function's output, so paging counts only rows of that team.
     */
    @Query(value = "select * from getactiveusers(date(:fromdate), date(:todate), :accountid, :isTeam, null, false) where team_name = :teamName", nativeQuery = true)
    public List<InsightsUserInfo> findAllActiveUsersBetweenDatesForTeam(@Param("fromdate") Date fromDate, 
        @Param("todate") Date toDate, 
        @Param("accountid") Long accountId,
        @Param("isTeam") boolean isTeam,
        @Param("teamName") String teamName, Pageable pageable);
    
    /**
     * BETWEEN includes both ends, and here the dates are compared without date(). When
     * isLatestRevision is true only rows with is_latest_revision = true count; when false the CASE
     * yields true and every revision counts.
     */
    @Query(value = "select count(distinct user_email) \n"
            + "from vw_insights_record vw  \n"
            + "where date_actual between :fromdate and :todate and insights_account_id = :accountid\n"
            + "and case when :isLatestRevision = true then is_latest_revision = true else true end \n", nativeQuery = true)
    public Integer getActiveUserCount(@Param("fromdate") Date fromDate, @Param("todate") Date toDate, @Param("accountid") Long accountId,
            @Param("isLatestRevision") boolean isLatestRevision);

    /**
     * count(distinct team_name) skips null team names, so rows with no team add nothing to the
     * result.
     */
    @Query(value = "select count(distinct team_name) \n"
        + "from vw_insights_record vw  \n"
        + "where date_actual between :fromdate and :todate and insights_account_id = :accountid\n"
        + "and case when :isLatestRevision = true then is_latest_revision = true else true end \n", nativeQuery = true)
    public Integer getActiveTeamCount(@Param("fromdate") Date fromDate, @Param("todate") Date toDate, @Param("accountid") Long accountId,
            @Param("isLatestRevision") boolean isLatestRevision);

    @Query(value = "select * from getInactiveUsers(date(:fromdate), date(:todate), :accountid)", nativeQuery = true)
    public List<InsightsUserInfo> getAllInactiveUsersBetweenDates(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId, Pageable pageable);

    /**
     * The same function call as the method above, with the team_name filter applied before paging.
     */
    @Query(value = "select * from getInactiveUsers(date(:fromdate), date(:todate), :accountid) where team_name = :teamName", nativeQuery = true)
    public List<InsightsUserInfo> getAllInactiveUsersBetweenDatesForTeam(
            @Param("fromdate") Date fromDate,
            @Param("todate") Date toDate,
            @Param("accountid") Long accountId,
            @Param("teamName") String teamName, Pageable pageable
    );

    @Query(value = "select * from getInactiveTeams(date(:fromdate), date(:todate), :accountid)", nativeQuery = true)
    public List<InsightsUserInfo> getAllInactiveTeamsBetweenDates(@Param("fromdate") Date fromDate, 
        @Param("todate") Date toDate, 
        @Param("accountid") Long accountId, Pageable pageable);

    /**
     * Positional parameters: ?1 is fromDate, ?2 toDate, ?3 accountId. A user counts when not
     * deleted on or before fromDate, subscribed by toDate, and with no view row for the account in
     * the range. For example, deletion_date 2020-01-10 with fromDate 2020-02-01 excludes the user.
     */
    @Query(value = "	select count(distinct ue.user_email) from dim_user as ue \n" +  
        "	where (deletion_date isnull or deletion_date > date(?1)) and \n" + 
        "	date(subscription_date) <= date(?2) and ue.id NOT IN ( select vw.user_id from vw_insights_record vw where date(vw.date_actual) between date(?1) and date(?2) and insights_account_id=?3) and ue.insights_account_id = ?3\n", nativeQuery = true)
    public Integer findInactiveUsersCount(Date fromDate, Date toDate, Long accountId);

    /**
     * Overload picked by the four arguments; it keeps the filters of the three-argument form and
     * adds team_id = ?4.
     */
    @Query(value = "select count(distinct ue.user_email) from dim_user as ue \n" +  
        "where (deletion_date isnull or deletion_date > date(?1)) and \n" + 
        "date(subscription_date) <= date(?2) and ue.id NOT IN ( select vw.user_id from vw_insights_record vw where date(vw.date_actual) between date(?1) and date(?2) and insights_account_id=?3) and ue.insights_account_id = ?3 \n" + 
        "and team_id = ?4\n", nativeQuery = true)
    public Integer findInactiveUsersCount(Date fromDate, Date toDate, Long accountId, Long teamId);

    /**
     * Each CTE returns one row, so the cross join yields one row and max() just lifts each count
     * out as a scalar before adding. The inactive part has no deletion or subscription filter,
     * unlike findInactiveUsersCount. Example: 7 account users in dim_user, 3 of them with records
     * in range gives 4 + 3 = 7.
     */
    @Query(value = 
        "	with inactive as ( \n" + 
        "	 select \n" + 
        "	 count(distinct id) as user_count \n" + 
        "	 from dim_user \n" + 
        "	 where id not in (select user_id from vw_insights_record where date_actual between :fromdate and :todate and insights_account_id = :accountid) and insights_account_id = :accountid \n" + 
        "	), \n" + 
        "	active as ( \n" + 
        "	 select count(distinct user_id) as user_count \n" + 
        "	 from vw_insights_record vw where date_actual between :fromdate and :todate and vw.insights_account_id = :accountid \n" + 
        "	) \n" + 
        "	select max(inactive.user_count) + max(active.user_count) \n" + 
        "	from inactive, active\n", nativeQuery = true)
    public Integer getAllUsersCountForAccountForRange(@Param("fromdate") Date fromDate, 
                                    @Param("todate") Date toDate, 
                                    @Param("accountid") Long accountId);

    /**
     * UNION drops exact duplicate rows, and it needs both functions to return columns of matching
     * count and type. The active call passes isTeam false, a null fourth argument and false last.
     */
    @Query(value = "select * from getInactiveUsers(date(:fromdate), date(:todate), :accountid) union select * from getactiveUsers(date(:fromdate), date(:todate), :accountid, false, null, false)", nativeQuery = true)
    public List<InsightsUserInfo> getAllUsersBetweenDates(@Param("fromdate") Date fromDate, 
                                    @Param("todate") Date toDate, 
                                    @Param("accountid") Long accountId, 
                                    Pageable pageable);    

    /**
     * Every metric is zeroed when last_seen falls before fromdate. Example: last_seen 2020-01-05
     * with fromdate 2020-02-01 returns all metrics as 0 but keeps the row. The column list and
     * aliases must keep matching what InsightsUserInfo maps.
     */
    @Query(value = 
        "	with all_users as ( \n" + 
        "	 select * \n" + 
        "	 from getactiveusers(date(:fromdate), date(:todate), :accountid, :isTeam, :scanType, false) \n" + 
        "	 order by total_scans DESC \n" + 
        "	) \n" + 
        "	select \n" + 
        "	user_email, \n" + 
        "	team_name, \n" + 
        "	id, \n" + 
        "	last_seen, \n" + 
        "	subscription_date, \n" + 
        "	deletion_date, \n" + 
        "	case when last_seen >= :fromdate then docs_scanned else 0 end as docs_scanned, \n" + 
        "	case when last_seen >= :fromdate then urls_scanned else 0 end as urls_scanned, \n" + 
        "	case when last_seen >= :fromdate then text_scanned else 0 end as text_scanned, \n" + 
        "	case when last_seen >= :fromdate then total_scans else 0 end as total_scans, \n" + 
        "	case when last_seen >= :fromdate then words else 0 end as words, \n" + 
        "	case when last_seen >= :fromdate then grade_level else 0 end as grade_level, \n" + 
        "	case when last_seen >= :fromdate then readability_score else 0 end as readability_score, \n" + 
        "	case when last_seen >= :fromdate then readability_lix else 0 end as readability_lix, \n" + 
        "	case when last_seen >= :fromdate then long_sent_percent else 0 end as long_sent_percent, \n" + 
        "	case when last_seen >= :fromdate then very_long_sent_percent else 0 end as very_long_sent_percent, \n" + 
        "	case when last_seen >= :fromdate then total_long_sent_percent else 0 end as total_long_sent_percent, \n" + 
        "	case when last_seen >= :fromdate then passive_voice_percent else 0 end as passive_voice_percent, \n" + 
        "	case when last_seen >= :fromdate then watch_word_hits else 0 end as watch_word_hits, \n" + 
        "	case when last_seen >= :fromdate then watch_word_percent else 0 end as watch_word_percent, \n" + 
        "	insights_account_id \n" + 
        "	from all_users \n", nativeQuery = true)
    public List<InsightsUserInfo> getAllUsersBetweenDatesNoInactiveScans(@Param("fromdate") Date fromDate, 
                                    @Param("todate") Date toDate, 
                                    @Param("accountid") Long accountId,
                                    @Param("isTeam") boolean isTeam,
                                    @Param("scanType") String scanType,
                                    Pageable pageable);


    /**
     * Inactive users are unioned in with literal 0 for every metric, so their rows match the
     * active rows' column layout; the column order in both branches must stay aligned. The ORDER
     * BY sits inside the CTE over the union. Unlike the method above, metrics of active rows are
     * returned unchanged, whatever last_seen is.
     */
    @Query(value = 
        "	with all_users as ( \n" + 
        "	 select user_email, \n" + 
        "	 team_name, \n" + 
        "	 id, \n" + 
        "	 last_seen, \n" + 
        "	 subscription_date, \n" + 
        "	 deletion_date, \n" + 
        "	 docs_scanned, \n" + 
        "	 urls_scanned, \n" + 
        "	 text_scanned,\n" + 
        "	 total_scans,\n" + 
        "	 words,\n" + 
        "	 grade_level,\n" + 
        "	 readability_score,\n" + 
        "	 readability_lix,\n" + 
        "	 long_sent_percent,\n" + 
        "	 very_long_sent_percent,\n" + 
        "	 total_long_sent_percent,\n" + 
        "	 passive_voice_percent,\n" + 
        "	 watch_word_hits,\n" + 
        "	 watch_word_percent,\n" + 
        "	 insights_account_id from getactiveusers(date(:fromdate), date(:todate), :accountid, :isTeam, :scanType, :isLatestRevision)\n" + 
        "	 union \n" + 
        "	 select user_email, \n" + 
        "	 team_name, \n" + 
        "	 id, \n" + 
        "	 last_seen, \n" + 
        "	 subscription_date, \n" + 
        "	 deletion_date, \n" + 
        "	 0 as docs_scanned, \n" + 
        "	 0 as urls_scanned, \n" + 
        "	 0 as text_scanned, \n" + 
        "	 0 as total_scans, \n" + 
        "	 0 as words, \n" + 
        "	 0 as grade_level, \n" + 
        "	 0 as readability_score, \n" + 
        "	 0 as readability_lix, \n" + 
        "	 0 as long_sent_percent, \n" + 
        "	 0 as very_long_sent_percent, \n" + 
        "	 0 as total_long_sent_percent, \n" + 
        "	 0 as passive_voice_percent, \n" + 
        "	 0 as watch_word_hits, \n" + 
        "	 0 as watch_word_percent, \n" + 
        "	 insights_account_id from getInactiveUsers(date(:fromdate), date(:todate), :accountid)\n" + 
        "	 order by total_scans DESC \n" + 
        "	) \n" + 
        "	select * from all_users \n", nativeQuery = true)
        public List<InsightsUserInfo> getAllUsersBetweenDatesIncInactiveScans(@Param("fromdate") Date fromDate, 
                                        @Param("todate") Date toDate, 
                                        @Param("accountid") Long accountId,
                                        @Param("isTeam") boolean isTeam,
                                        @Param("scanType") String scanType,
                                        @Param("isLatestRevision") Boolean isLatestRevision,
                                        Pageable pageable);                                 

    /**
     * count(team_name) counts non-null rows, not distinct names, so the result is the number of
     * rows the function returns that carry a team.
     */
    @Query(value = 
        "	select \n" + 
        "	count(team_name) \n" + 
        "	from getactiveusers(date(:fromdate), date(:todate), :accountid, :isTeam, null, false)\n", nativeQuery = true)
    public Integer countActiveTeams(@Param("fromdate") Date fromDate, 
        @Param("todate") Date toDate, 
        @Param("accountid") Long accountId,
        @Param("isTeam") boolean isTeam);

    /**
     * Same count, limited to rows whose watch_word_hits is above zero.
     */
    @Query(value = 
            "	select \n" + 
            "	count(team_name) \n" + 
            "	from getactiveusers(date(:fromdate), date(:todate), :accountid, :isTeam, null, false) \n" + 
            "	where watch_word_hits > 0\n", nativeQuery = true)
    public Integer countActiveTeamsWithWatchWords(@Param("fromdate") Date fromDate, 
            @Param("todate") Date toDate, @Param("accountid") Long accountId,
            @Param("isTeam") boolean isTeam);

    /**
     * Joins getactiveusers with getInactiveTeams, then zeroes metrics when last_seen precedes
     * fromdate. The WHERE reads all_users.total_scans, not the zeroed output column, so a deleted
     * row with scans before fromdate still passes and is shown with zeros. A deleted row with
     * total_scans 0 is dropped.
     */
    @Query(value = 
        "	with all_users as ( \n" + 
        "	  select * \n" + 
        "	  from getactiveusers(date(:fromdate), date(:todate), :accountid, :isTeam, :scanType, :isLatestRevision) \n" + 
        "	  union select * from getInactiveTeams(date(:fromdate), date(:todate), :accountid)\n" + 
        "	  order by total_scans DESC \n" + 
        "	 ) \n" + 
        "	 select \n" + 
        "	 user_email, \n" + 
        "	 team_name, \n" + 
        "	 id, \n" + 
        "	 last_seen, \n" + 
        "	 subscription_date, \n" + 
        "	 deletion_date, \n" + 
        "	 case when last_seen >= :fromdate then docs_scanned else 0 end as docs_scanned, \n" + 
        "	 case when last_seen >= :fromdate then urls_scanned else 0 end as urls_scanned, \n" + 
        "	 case when last_seen >= :fromdate then text_scanned else 0 end as text_scanned, \n" + 
        "	 case when last_seen >= :fromdate then total_scans else 0 end as total_scans, \n" + 
        "	 case when last_seen >= :fromdate then words else 0 end as words, \n" + 
        "	 case when last_seen >= :fromdate then grade_level else 0 end as grade_level, \n" + 
        "	 case when last_seen >= :fromdate then readability_score else 0 end as readability_score, \n" + 
        "	 case when last_seen >= :fromdate then readability_lix else 0 end as readability_lix, \n" + 
        "	 case when last_seen >= :fromdate then long_sent_percent else 0 end as long_sent_percent, \n" + 
        "	 case when last_seen >= :fromdate then very_long_sent_percent else 0 end as very_long_sent_percent, \n" + 
        "	 case when last_seen >= :fromdate then total_long_sent_percent else 0 end as total_long_sent_percent, \n" + 
        "	 case when last_seen >= :fromdate then passive_voice_percent else 0 end as passive_voice_percent, \n" + 
        "	 case when last_seen >= :fromdate then watch_word_hits else 0 end as watch_word_hits, \n" + 
        "	 case when last_seen >= :fromdate then watch_word_percent else 0 end as watch_word_percent, \n" + 
        "	 insights_account_id \n" + 
        "	 from all_users where (deletion_date is null or total_scans > 0) \n", nativeQuery = true)
        public List<InsightsUserInfo> getAllTeamsBetweenDatesIncInactiveScans(
                @Param("fromdate") Date fromDate, 
                @Param("todate") Date toDate, 
                @Param("accountid") Long accountId,
                @Param("isTeam") boolean isTeam,
                @Param("scanType") String scanType,
                @Param("isLatestRevision") Boolean isLatestRevision,
                Pageable pageable);                                 

    /**
     * Same union as the method above, without metric zeroing or the deletion filter, and with
     * false as the last getactiveusers argument.
     */
    @Query(value = 
        "	select * from getactiveusers(date(:fromdate), date(:todate), :accountid, :isTeam, :scanType, false)\n" +
        "		union select * from getInactiveTeams(date(:fromdate), date(:todate), :accountid)\n", nativeQuery = true)
    public List<InsightsUserInfo> getAllTeamsBetweenDates(
            @Param("fromdate") Date fromDate, 
            @Param("todate") Date toDate, 
            @Param("accountid") Long accountId,
            @Param("isTeam") boolean isTeam,
            @Param("scanType") String scanType,
                                            Pageable pageable);                                 

    /**
     * avg() over no rows is null, so coalesce turns an empty range into 0. scanType 'DOC', 'URL'
     * or 'TEXT' selects the is_doc, is_url or is_text flag; any other value, including null (the
     * comparison is not true), falls to scan_type > 0. The isLatestRevision CASE works as in
     * getActiveUserCount.
     */
    @Query(value = 
        "	select \n" + 
        "	coalesce(avg(reading_level),0) as grade_level \n" + 
        "	from vw_insights_record vw \n" + 
        "	where date_actual between :fromdate and :todate and insights_account_id = :accountid \n" + 
        "	and case when :isLatestRevision = true then is_latest_revision = true else true end and case when :scanType = 'DOC' then is_doc = true when :scanType = 'URL' then is_url = true when :scanType = 'TEXT' then is_text = true else scan_type > 0 end\n", nativeQuery = true)
    public Double getAverageGradeLevelForAccount(@Param("fromdate") Date fromDate, 
                    @Param("todate") Date toDate, 
                    @Param("accountid") Long accountId,
                    @Param("scanType") String scanType,
                    @Param("isLatestRevision") boolean isLatestRevision);    
}
