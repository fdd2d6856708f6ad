/*
 * Writes and reads per-account rows in the insights database through JDBC: account upserts,
 * threshold JSON upserts, and the stored threshold hash, which is read and rewritten separately.
 * Each write method puts a fresh NamedParameterJdbcTemplate into the shared field before using it,
 * so none depends on another having run first.
 */
package com.calvitra.vtinsights;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class InsightsAccountStore {

    @Qualifier("insightsdb")
    @Autowired
    private DataSource insightsdb;

    private NamedParameterJdbcTemplate namedJdbcTemplate;

    public void saveNewAccounts(List<Map<String, Object>> accounts) {
        namedJdbcTemplate = new NamedParameterJdbcTemplate(insightsdb);
        // This is a batch upsert keyed on insights_account_id, where an existing account keeps its
        // row and only anon_user_names is replaced. Each map must carry accountID and
        // anonimiseUserNames keys.
        namedJdbcTemplate.batchUpdate("insert into insights_accounts(insights_account_id, anon_user_names) " +
                        "values (:accountID, :anonimiseUserNames) on conflict (insights_account_id) do update set " +
                "anon_user_names = Excluded.anon_user_names;",
                transformToArray(accounts));
    }

    public void saveAccountThresholds(long accountId, String json, String hash) {
        final Map<String, Object> map = new HashMap<>();
        map.put("accountID", accountId);
        map.put("thresholds", json);
        map.put("threshHash", hash);
        namedJdbcTemplate = new NamedParameterJdbcTemplate(insightsdb);
        // The thresholds text is cast to jsonb, so it must be valid JSON. On conflict only
        // thresholds is replaced and the stored hash stays as it was;
        // updateMd5HashForThresholdsById is the method here that rewrites it.
        final String sql = "insert into insights_account_threshold_settings(insights_account_id, thresholds, " +
                "threshold_md5_hash) values (:accountID, :thresholds::jsonb, :threshHash) on conflict " +
                "(insights_account_id) do UPDATE SET thresholds = EXCLUDED.thresholds;";
        namedJdbcTemplate.update(sql, map);
    }

    public String getStoredThresholdHashForAccountId(long id) {
        final JdbcTemplate jdbcTemplate = new JdbcTemplate(this.insightsdb);
        // queryForObject expects exactly one row, so an account without threshold settings throws
        // instead of returning null.
        return jdbcTemplate.queryForObject("select threshold_md5_hash from insights_account_threshold_settings where insights_account_id = ?;",
                String.class, id);
    }

    public void updateMd5HashForThresholdsById(String hash, long id) {
        final Map<String, Object> map = new HashMap<>();
        map.put("accountID", id);
        map.put("threshHash", hash);
        namedJdbcTemplate = new NamedParameterJdbcTemplate(insightsdb);
        namedJdbcTemplate.update("update insights_account_threshold_settings set threshold_md5_hash = :threshHash " +
                "where insights_account_id = :accountID;", map);
    }

    protected Map<String, Object>[] transformToArray(List<Map<String, Object>> args) {
        // Every list element must be a HashMap, since storing any other Map in the HashMap array
        // throws ArrayStoreException.
        return args.toArray(new HashMap[0]);
    }

}
