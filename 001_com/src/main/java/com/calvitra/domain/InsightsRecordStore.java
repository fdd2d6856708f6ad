/*
 * Spring Data repository for InsightsRecord. It adds two PostgreSQL native queries that export
 * rows as one JSON array string.
 */
package com.calvitra.domain;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface InsightsRecordStore extends CrudRepository<InsightsRecord, Long> {

    /**
     * Each row becomes a JSON object through row_to_json, and the objects are collected in
     * record_id order into one array, returned as text. The JSON-typed columns are cast so they
     * nest as objects. With no rows, array_agg yields NULL and the method returns null.
     */
    @Query(value = "select cast(array_to_json(pg_catalog.array_agg(pg_catalog.row_to_json(t))) as text)\n" +
            "from ( select record_id, account_id, account_name, user_name, scan_id, scan_title, scan_type, doc_type, date,\n" +
            "cast(statistics as json), cast(watch_word_results as json), language, team_id, is_data_operation, cast(operation_data as json), scan_source from insights_records\n" +
            "order by record_id asc) t\n", nativeQuery = true)
    String extractAllRecordsAsJson();

    /**
     * Same export, but only for rows with record_id strictly greater than the argument. For
     * example, passing 100 returns 101 and later, so the last exported id resumes an incremental
     * export.
     */
    @Query(value = "select cast(array_to_json(pg_catalog.array_agg(pg_catalog.row_to_json(t))) as text)\n" +
            "from ( select record_id, account_id, account_name, user_name, scan_id, scan_title, scan_type, doc_type, date,\n" +
            "cast(statistics as json), cast(watch_word_results as json), language, team_id, is_data_operation, cast(operation_data as json), scan_source from insights_records where record_id > ?\n" +
            "order by record_id asc) t\n", nativeQuery = true)
    String extractrecordsToJsonFromId(long recordId);
}
