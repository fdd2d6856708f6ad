/*
 * Spring Data repository for Paragraph entities keyed by Long. It counts, lists and deletes
 * paragraphs by scan, and offers paged and unpaged queries that match both a scan id and the id of
 * the scan's owning user, so paragraphs of another user's scan never come back. Results are
 * ordered by ascending paragraphCounter. One native PostgreSQL query joins scans and
 * user_threshold_settings and reads fields out of the paragraph_stats JSON column.
 */
package com.calvitra.domain;

import jakarta.transaction.Transactional;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;

/**
 * Extends both repository types so that callers get paging and sorting lookups as well as the
 * plain save, find and delete methods.
 */
public interface ParagraphStore extends PagingAndSortingRepository<Paragraph, Long>, CrudRepository<Paragraph, Long> {

    /**
     * Derived query that counts the rows whose scan.id equals id; a scan with no paragraphs gives
     * 0.
     */
    Long countByScanId(Long id);

    /**
     * Derived query that filters on scan.id and sorts by paragraphCounter ascending; it returns an
     * empty list when nothing matches.
     */
    List<Paragraph> findByScanIdOrderByParagraphCounterAsc(final Long id);

    @Transactional
    @Modifying
    @Query("DELETE FROM Paragraph p where p.scan.id in :scanIds")
    void deleteBulkParagraphs(@Param("scanIds") List<Long> scanIds);

    /**
     * Delete the Paragraph objects associated with the Scan specified by the scanId parameter
     * @param scanId
     */
    @Transactional
    @Modifying
    void deleteByScanId(long scanId);

    /**
     * Keeps only paragraphs with wordCount >= limit. With limit 5, a 5-word paragraph is kept and
     * a 4-word one is dropped. If userId is not the owner of the scan, the page is empty. The
     * Pageable supplies offset and size, and Spring Data derives a count query for the total.
     */
    @Query("SELECT p FROM Paragraph p WHERE p.scan.id = :id AND p.scan.user.id = :userId AND p.wordCount >= :limit order by p.paragraphCounter asc")
    Page<Paragraph> findAllParagraphStatsByScanIdLimit(@Param("id") Long id, @Param("userId") Long userId, @Param("limit") Integer limit, Pageable pageable);

    /**
     * Same filter as the paged query, but it returns every match as a list. Spring Data applies
     * the Sort argument to the query in addition to the fixed paragraphCounter order.
     */
    @Query("SELECT p FROM Paragraph p WHERE p.scan.id = :id AND p.scan.user.id = :userId and p.wordCount >= :limit order by p.paragraphCounter asc")
    List<Paragraph> findAllParagraphsByScanIdLimit(@Param("id") Long id, @Param("userId") Long userId, @Param("limit") Integer limit, Sort sort);

    /**
     * No word-count filter: returns all paragraphs of the scan, or an empty list when the scan
     * does not belong to userId.
     */
    @Query("SELECT p FROM Paragraph p WHERE p.scan.id = :id AND p.scan.user.id = :userId order by p.paragraphCounter asc")
    List<Paragraph> findAllParagraphsByScanId(@Param("id") Long id, @Param("userId") Long userId);


    /*
     * Paragraphs of the scan that have any issue stored in their JSONB stats, or whose grade level
     * is above the user's threshold (Flesch-Kincaid for English, LIX for other languages).
     */
    @Query(nativeQuery = true,
    value = "SELECT\n" +
            "    p.*\n" +
            "FROM\n" +
            "    paragraphs p\n" +
            "JOIN scans s\n" +
            "ON s.id = p.scan_id\n" +
            "JOIN user_threshold_settings uts\n" +
            "ON uts.user_id = s.user_id\n" +
            "WHERE\n" +
            "    p.scan_id = :id\n" +
            "    AND\n" +
            "    s.user_id = :userId\n" +
            "    AND\n" +
            "    CASE WHEN s.language = 'EN'" +
                "THEN(\n" +
                    "        p.paragraph_stats->> 'adverbs' IS NOT NULL\n" +
                    "        OR\n" +
                    "        p.paragraph_stats->> 'watchwords' IS NOT null\n" +
                    "        OR\n" +
                    "        p.paragraph_stats->> 'passives' IS NOT NULL\n" +
                    "        OR\n" +
                    "        p.paragraph_stats->> 'hiddenVerbs' IS NOT NULL\n" +
                    "        OR\n" +
                    "        p.paragraph_stats->> 'grammarIssues' IS NOT NULL\n" +
                    "        OR\n" +
                    "        p.paragraph_stats->> 'longSentences' IS NOT NULL\n" +
                    "        OR\n" +
                    "        p.paragraph_stats->> 'veryLongSentences' IS NOT NULL\n" +
                    "        OR\n" +
                    "        CAST(p.paragraph_stats-> 'stats'->>'fleschKincaidGradeLevel' AS FLOAT) > uts.grade_level_good)\n" +
                    "    ELSE (\n" +
                    "        p.paragraph_stats->> 'adverbs' IS NOT NULL\n" +
                    "        OR\n" +
                    "        p.paragraph_stats->> 'watchwords' IS NOT NULL\n" +
                    "        OR\n" +
                    "        p.paragraph_stats->> 'passives' IS NOT null\n" +
                    "        or\n" +
                    "        p.paragraph_stats->> 'hiddenVerbs' IS NOT NULL\n" +
                    "        OR\n" +
                    "        p.paragraph_stats->> 'grammarIssues' IS NOT NULL\n" +
                    "        OR\n" +
                    "        p.paragraph_stats->> 'longSentences' IS NOT NULL\n" +
                    "        OR\n" +
                    "        p.paragraph_stats->> 'veryLongSentences' IS NOT NULL\n" +
                    "        OR\n" +
                    "        CAST(p.paragraph_stats-> 'stats'->>'lixGradeLevel' AS FLOAT) > uts.grade_level_good) END\n"
    )
    Page<Paragraph> findAllParagraphsWithIssues(@Param("id") Long id, @Param("userId") Long userId, Pageable pageable);

}
