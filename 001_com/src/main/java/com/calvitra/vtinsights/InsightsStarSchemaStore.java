/*
 * Writes to and reads from the insights star schema: the dim_user, dim_revision and
 * dim_threshold_rating dimensions and the fact_scan fact table. Callers pass rows as lists of maps
 * whose keys match the named SQL parameters; transformToArray turns each list into the array that
 * batchUpdate expects, so a batch runs each statement once per map. Every public method first
 * builds a new JDBC template over the insightsdb data source and keeps it in a shared field, so
 * the private helpers reuse whatever template the calling method just set. User sync runs in a
 * fixed order: mark missing users deleted, revive and refresh users that are present, then insert
 * the new ones. Threshold ratings are taken from dim_threshold_rating when a scan is stored and
 * recomputed for a whole account when its thresholds change.
 */
package com.calvitra.vtinsights;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class InsightsStarSchemaStore {


	/**
	 * All SQL in this class runs against this data source.
	 */
	@Qualifier("insightsdb")
	@Autowired
	private DataSource insightsdb;
	/**
	 * Both template fields are replaced on each call rather than built once, so a helper works
	 * only after its caller has assigned them.
	 */
	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate jdbcTemplateNamedParams;

	/**
	 * Each map needs userEmail, startDate, accountID, anonUsernames, clearTextEmail and teamID.
	 * Example: dim_user holds live a and b and the batch holds a and c, so b gets a deletion_date,
	 * a is refreshed with its deletion_date cleared, and c is inserted. An empty list marks every
	 * live user deleted.
	 */
	@Transactional("insightsTransactionManager")
	public void batchStoreUserInUserDimensionTable(List<Map<String, Object>> users) {
		jdbcTemplateNamedParams = new NamedParameterJdbcTemplate(insightsdb);

		//Set deletion_date = now() for all users that are not present in the data set anymore
		markExistingUsersAsDeleted(users);
		//Mark deleted users as live again if they appear in the data set
		updateExistingUserData(users);
		//Insert any new users into the table.
		jdbcTemplateNamedParams.batchUpdate(
				" INSERT INTO public.dim_user (user_email, subscription_date, insights_account_id, anonymize_name, clear_text_user_email, team_id) "
				+ "SELECT :userEmail, :startDate::timestamp, :accountID, :anonUsernames, :clearTextEmail, :teamID WHERE NOT EXISTS (SELECT 1 FROM public.dim_user DU WHERE DU.clear_text_user_email = :clearTextEmail);",
				transformToArray(users));
	}

	/**
	 * Matches on clear_text_user_email and sets deletion_date to null, so a user marked deleted in
	 * the step before is revived when it appears again in the batch.
	 */
	private void updateExistingUserData(List<Map<String, Object>> users) {
		jdbcTemplateNamedParams.batchUpdate(" update dim_user "
				+ "set user_email = :userEmail, deletion_date = null, insights_account_id = :accountID,  anonymize_name = :anonUsernames, team_id = :teamID where clear_text_user_email = :clearTextEmail ",
				transformToArray(users));

	}

	/**
	 * Applies each account's anon_user_names setting to users already marked deleted: if it is
	 * true, user_email becomes 'User: ' plus the MD5 of the clear text email and anonymize_name is
	 * true; if false, the clear text email is restored. Live users are not touched.
	 */
	public void updateDeletedUsersUserEmail() {
		jdbcTemplate = new JdbcTemplate(insightsdb);
		jdbcTemplate.execute("	update dim_user\n"
				+ "	set user_email = concat('User: ', md5(clear_text_user_email)),\n"
				+ "	anonymize_name = true\n"
				+ "	where insights_account_id in (select insights_account_id from insights_accounts where anon_user_names = true) and deletion_date is not null;\n\n"
				+ "	update dim_user\n"
				+ "	set user_email = clear_text_user_email,\n"
				+ "	anonymize_name = false\n"
				+ "	where insights_account_id in (select insights_account_id from insights_accounts where anon_user_names = false) and deletion_date is not null;\n");

	}

	/**
	 * Loads the batch into a temporary table so a left join can find dim_user rows whose
	 * user_email is absent from the batch.
	 */
	private void markExistingUsersAsDeleted(List<Map<String, Object>> users) {
		jdbcTemplate = new JdbcTemplate(insightsdb);
		jdbcTemplateNamedParams = new NamedParameterJdbcTemplate(insightsdb);
		// Dropping first lets the create succeed even when temp_users is left over in the same
		// database session.
		jdbcTemplate.execute("drop table if exists temp_users;");
		jdbcTemplate.execute("create temporary TABLE temp_users ("
				+ "user_email varchar NOT NULL, "
				+ "department varchar NULL, "
				+ "subscription_date timestamp NOT NULL, "
				+ "insights_account_id int4 NOT NULL, "
				+ "anonymize_name boolean, "
				+ "clear_text_user_email varchar, "
				+ "team_id int"
				+ ");");
		jdbcTemplateNamedParams.batchUpdate("insert into temp_users (user_email, subscription_date, insights_account_id, anonymize_name, clear_text_user_email, team_id) values ( :userEmail, :startDate::timestamp, :accountID, :anonUsernames, :clearTextEmail, :teamID)", transformToArray(users));
		// Only rows whose deletion_date is still null are matched, so a user who was already
		// deleted keeps its first deletion time.
		jdbcTemplate.batchUpdate("update dim_user set deletion_date = now() where dim_user.user_email in (select dim_user.user_email from dim_user left join temp_users on dim_user.user_email = temp_users.user_email where (temp_users.user_email is null) and dim_user.deletion_date is null);");
		// Drops the temp table again so it does not linger for later statements on the same
		// connection.
		jdbcTemplate.execute("drop table if exists temp_users;");
	}

	/**
	 * Each map supplies the scan metrics together with lookup values for the date, scan type, scan
	 * source, user email, product, revision and five threshold ratings.
	 */
	@Transactional("insightsTransactionManager")
	public void storeReadabilityRecordToFactScan(List<Map<String, Object>> facts) {
		// Builds a one-row record from the parameters and resolves each dimension id by joining on
		// its lookup value. Every join is inner except the one on dim_revision, so if the date,
		// scan type, source, user, product or any rating is not found, no row is inserted and
		// nothing fails, while a missing revision just leaves revision_id null. If origin_scan_id
		// is already present, only revision_id is updated and the stored metrics stay as they are.
		String sql = "with fact_scan_record as (select :wordCount as word_count, :paraCount as para_count, :sentenceCount as sen_count, :avgSentLen as avg_sen_len, :passiveSentencePercent as passive_per,\n"
				+ ":fleschScore as flesch_score, :lixScore as lix_score, :gradeLevel as grade_level, :longSentencePercent as long_sent_per, :veryLongSentencePercent as very_long_sen_per, :totalWatchWordOccurences as ww_count, :wwJSON as ww_json, :scanTitle as scan_title, :scanId as origin_scan_id,\n"
				+ ":lang as lang, :scanTS as scan_ts, :teamId as team_id) \n"
				+ "INSERT INTO public.fact_scan (date_id, user_id, scan_type, product_type, word_count, paragraph_count, sentence_count, average_sentence_length, passive_voice_percent, \n"
				+ "reading_level, flesch_readability_score, lix_readability_score, long_sentence_percent, very_long_sentence_percent, \n"
				+ "long_sentence_threshold_rating, passive_sentence_threshold_rating, flesch_readability_score_threshold_rating, lix_readability_score_threshold_rating, reading_level_threshold_rating,\n"
				+ "watchword_count, watchword_words, language , scan_title, origin_scan_id, scan_timestamp, team_id, revision_id ,scan_source) \n"
				+ "select dim_date.date_dim_id, dim_user.id, dim_scan_type.id, dim_product.id, fact_scan_record.word_count, fact_scan_record.para_count, fact_scan_record.sen_count, \n"
				+ "fact_scan_record.avg_sen_len, fact_scan_record.passive_per, fact_scan_record.grade_level, fact_scan_record.flesch_score, fact_scan_record.lix_score, fact_scan_record.long_sent_per, \n"
				+ "fact_scan_record.very_long_sen_per, ls.id, ps.id, flesch.id, lix.id, grade.id, fact_scan_record.ww_count , fact_scan_record.ww_json::jsonb, \n"
				+ " fact_scan_record.lang, fact_scan_record.scan_title, fact_scan_record.origin_scan_id, fact_scan_record.scan_ts::timestamp, fact_scan_record.team_id, dim_revision.id, dim_scan_source.id \n"
				+ "from fact_scan_record \n"
				+ "join dim_date on :dateActual::timestamp::date = dim_date.date_actual \n"
				+ "join dim_scan_type on :scanType = dim_scan_type.description \n"
				+ "join dim_scan_source on :scanSource = dim_scan_source.description \n"
				+ "join dim_user on :username = dim_user.clear_text_user_email \n"
				+ "join dim_product on lower(:productType) = dim_product.product_name \n"
				+ "left join dim_revision on :originRevisionId = dim_revision.origin_revision_id \n"
				+ "join dim_threshold_rating as ls on :longSentKPI = ls.rating \n"
				+ "join dim_threshold_rating as ps on :passiveSentKPI = ps.rating \n"
				+ "join dim_threshold_rating as flesch on :fleschScoreKPI = flesch.rating \n"
				+ "join dim_threshold_rating as lix on :lixScoreKPI = lix.rating \n"
				+ "join dim_threshold_rating as grade on :gradeKPI = grade.rating \n"
				+ "ON CONFLICT (origin_scan_id) DO UPDATE SET revision_id = EXCLUDED.revision_id\n";
		@SuppressWarnings("unchecked")
		Map<String, Object>[] args = transformToArray(facts);
		jdbcTemplateNamedParams = new NamedParameterJdbcTemplate(insightsdb);
		jdbcTemplateNamedParams.batchUpdate(sql, args);

	}

	/**
	 * Recomputes all five threshold ratings for every fact_scan row whose user belongs to the
	 * account, using the thresholds JSON stored in insights_account_threshold_settings.
	 */
	public void updateKPIsInFactScanForAccount(long id) {
		// Each threshold is read from the JSON as text and cast to numeric in the new_kpi call.
		// Every call passes the bad value first, the good value second and the flag true, except
		// Flesch, which passes good first with false. The long sentence figure adds the long and
		// very long counts and divides by the sentence count, with greatest(1, ...) preventing a
		// divide by zero. Example: 10 sentences with 20% long and 10% very long gives (2 + 1) / 10
		// * 100 = 30.
		String sql = "	with new_thresholds_json as (select thresholds from insights_account_threshold_settings where insights_account_id = :accountID), \n"
				+ "	new_thresholds(\n"
				+ "	long_sentence_good,long_sentence_bad,\n"
				+ "	avg_sentence_good, avg_sentence_bad,\n"
				+ "	passive_good, passive_bad,\n"
				+ "	readability_bad, readability_good,\n"
				+ "	grade_level_good, grade_level_bad,\n"
				+ "	lix_good, lix_bad) as\n"
				+ "	(values (\n"
				+ "	(select * from new_thresholds_json) ->> 'long_sentence_good', (select * from new_thresholds_json) ->> 'long_sentence_bad',\n"
				+ "	(select * from new_thresholds_json) ->> 'avg_sentence_good', (select * from new_thresholds_json) ->> 'avg_sentence_bad',\n"
				+ "	(select * from new_thresholds_json) ->> 'passive_good', (select * from new_thresholds_json) ->> 'passive_bad',\n"
				+ "	(select * from new_thresholds_json) ->> 'readability_bad', (select * from new_thresholds_json) ->> 'readability_good',\n"
				+ "	(select * from new_thresholds_json) ->> 'grade_level_good', (select * from new_thresholds_json) ->> 'grade_level_bad',\n"
				+ "	(select * from new_thresholds_json) ->> 'lix_good', (select * from new_thresholds_json) ->> 'lix_bad'\n"
				+ "	)\n"
				+ "	) \n"
				+ "	update fact_scan set long_sentence_threshold_rating = new_kpi(new_thresholds.long_sentence_bad::numeric, new_thresholds.long_sentence_good::numeric, \n"
				+ "	 ((((fact_scan.long_sentence_percent/100) * fact_scan.sentence_count) + ((fact_scan.very_long_sentence_percent/100) * fact_scan.sentence_count))/ greatest(1,fact_scan.sentence_count)) * 100, true), \n"
				+ "	passive_sentence_threshold_rating = new_kpi(new_thresholds.passive_bad::numeric, new_thresholds.passive_good::numeric, fact_scan.passive_voice_percent, true), \n"
				+ "	flesch_readability_score_threshold_rating = new_kpi(new_thresholds.readability_good::numeric, new_thresholds.readability_bad::numeric, fact_scan.flesch_readability_score, false),\n"
				+ "	lix_readability_score_threshold_rating = new_kpi(new_thresholds.lix_bad::numeric, new_thresholds.lix_good::numeric, fact_scan.lix_readability_score, true),\n"
				+ "	reading_level_threshold_rating = new_kpi(new_thresholds.grade_level_bad::numeric, new_thresholds.grade_level_good::numeric, fact_scan.reading_level, true)\n"
				+ "	from new_thresholds \n"
				+ "	where fact_scan.user_id in (select dim_user.id from dim_user where insights_account_id = :accountID);\n";
		Map<String, Object> args = new HashMap<>();
		args.put("accountID", id);
		jdbcTemplateNamedParams = new NamedParameterJdbcTemplate(insightsdb);

		jdbcTemplateNamedParams.update(sql, args);
	}

	/**
	 * Gives every scan with no team the origin_team_id of the team named 'Default team' in its
	 * user's account. If the account has no such team the value stays null; if it has more than
	 * one, the scalar subquery fails.
	 */
	public void markHistoricalFactScansWithTeam() {
		jdbcTemplate = new JdbcTemplate(insightsdb);
		jdbcTemplate.update("update fact_scan fs " + 
				"set team_id = (select dt.origin_team_id " + 
				"from dim_user du " + 
				"inner join dim_team dt on dt.account_id=du.insights_account_id " + 
				"where fs.user_id = du.id and dt.team_name = 'Default team') " + 
				"where fs.team_id is null;");
	}

	/**
	 * Each map needs newTeamId, oldTeamId, accountId and userName. Only the user's scans that are
	 * currently in oldTeamId are moved, and the user is matched on user_email within the account.
	 */
	public void moveScansBetweenTeamsForUser(List<Map<String, Object>> moveOperations) {
		jdbcTemplateNamedParams = new NamedParameterJdbcTemplate(insightsdb);
		@SuppressWarnings("unchecked")
		Map<String, Object>[] args = transformToArray(moveOperations);
		jdbcTemplateNamedParams.batchUpdate(
				"update fact_scan fs "
						+ "set team_id = :newTeamId "
						+ "from dim_user du where fs.team_id = :oldTeamId and fs.user_id = du.id and du.insights_account_id = :accountId and du.user_email = :userName;", args);
	}


	/**
	 * Same as moveScansBetweenTeamsForUser except there is no oldTeamId filter, so all of the
	 * user's scans in the account move to newTeamId.
	 */
	public void moveAllScansForUserToNewTeam(List<Map<String, Object>> moveOperations) {
		jdbcTemplateNamedParams = new NamedParameterJdbcTemplate(insightsdb);
		Map<String, Object>[] args = transformToArray(moveOperations);
		jdbcTemplateNamedParams.batchUpdate(
				"update fact_scan fs "
						+ "set team_id = :newTeamId "
						+ "from dim_user du where fs.user_id = du.id and du.insights_account_id = :accountId and du.user_email = :userName;", args);
	}

	/**
	 * Gives batchUpdate one parameter map per statement. Every element must be a HashMap at
	 * runtime, because the array's component type is HashMap and toArray throws
	 * ArrayStoreException for any other Map.
	 */
	protected Map<String, Object>[] transformToArray(List<Map<String, Object>> args) {
		return args.toArray(new HashMap[0]);
	}

	/**
	 * Upserts on origin_revision_id. An existing revision keeps its revision_start_date, and only
	 * the last revised date and the original and latest scan ids are replaced.
	 */
	public void saveRevision(List<Map<String, Object>> revisons) {
		jdbcTemplateNamedParams = new NamedParameterJdbcTemplate(insightsdb);
		jdbcTemplateNamedParams.batchUpdate(
				"INSERT INTO public.dim_revision (revision_start_date, last_revised_date, original_scan_id, latest_scan_id, origin_revision_id) "
						+ "values( :revisionStartDate::timestamp, :lastRevisedDate::timestamp, :originalScanId, :latestScanId, :originRevisionId) "
						+ "on conflict(origin_revision_id) "
						+ "DO UPDATE SET last_revised_date = EXCLUDED.last_revised_date, original_scan_id = EXCLUDED.original_scan_id, latest_scan_id = EXCLUDED.latest_scan_id;",
				transformToArray(revisons));
	}

	/**
	 * Runs in two passes: scans pointing at each revision are unbound first, so no fact_scan row
	 * is left referring to a revision id that the second batch removes.
	 */
	public void deleteUnbindedRevision(List<Map<String, Object>> revisons) {
		jdbcTemplateNamedParams = new NamedParameterJdbcTemplate(insightsdb);
		// Only unbind the scans that point to the revision being deleted
		jdbcTemplateNamedParams.batchUpdate(
				"update fact_scan set revision_id = null "
						+ "from dim_revision dr "
						+ "where fact_scan.revision_id = dr.id and dr.origin_revision_id = :originRevisionId;", transformToArray(revisons));
		jdbcTemplateNamedParams.batchUpdate("Delete from public.dim_revision where origin_revision_id = :originRevisionId;", transformToArray(revisons));
	}

	/**
	 * Returns only the account's scans that are bound to a revision and whose team has a dim_team
	 * row, because those joins are inner. Each row is flagged as the latest or the original scan
	 * of its revision and ordered newest first by the revision's last revised date, falling back
	 * to the scan timestamp.
	 */
	public List<Map<String, Object>> exportRevisionHistory(Long accountId) {
		jdbcTemplateNamedParams = new NamedParameterJdbcTemplate(insightsdb);

		String selectSql = "	select fact.*, du.user_email, r.origin_revision_id, (case when fact.origin_scan_id = dr.latest_scan_id then true else false end) as is_latest_revision,\n"
				+ "	(case when fact.origin_scan_id = dr.original_scan_id then true else false end) as is_original,  dt.team_name \n"
				+ "	from fact_scan fact \n"
				+ "	left outer join dim_revision r on fact.revision_id = r.id \n"
				+ "	join dim_user du on fact.user_id  = du.id \n"
				+ "	join dim_team dt on fact.team_id  = dt.origin_team_id \n"
				+ "	join dim_revision dr on dr.id = fact.revision_id \n"
				+ "	where du.insights_account_id = :accountId and revision_id is not null \n"
				+ "	ORDER by coalesce(r.last_revised_date, fact.scan_timestamp ) desc, fact.scan_timestamp desc;\n";
		SqlParameterSource parameters = new MapSqlParameterSource().addValue("accountId", accountId);
		return jdbcTemplateNamedParams.queryForList(selectSql, parameters);
	}

}
