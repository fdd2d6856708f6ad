package com.calvitra.vtinsights.domain;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Data store for per-language scan summaries
 */
public interface InsightsLanguageStore extends JpaRepository<InsightsLanguage, Long> {

    /**
     * Sum scan counts and word counts per language for an account within a date range
     */
    @Query(value = "	select\n" +
            "	max(scan_id) as id,\n" +
            "	sum(cast(is_doc as Integer)) as docs_scanned,\n" +
            "	sum(cast(is_text as Integer)) as text_scanned,\n" +
            "	sum(cast(is_url as Integer)) as urls_scanned,\n" +
            "	sum(cast(is_doc as Integer) + cast(is_text as Integer) + cast(is_url as Integer)) as total_scans,\n" +
            "	sum(word_count) as words,\n" +
            "	language\n" +
            "from vw_insights_record\n" +
            "where date_actual between :fromdate and :todate\n" +
            "	and insights_account_id = :accountid\n" +
            "group by language\n", nativeQuery = true)
    List<InsightsLanguage> findByLanguage(@Param("fromdate") Date fromDate,
                                          @Param("todate") Date toDate,
                                          @Param("accountid") long accountId,
                                          Pageable pageable);
}
