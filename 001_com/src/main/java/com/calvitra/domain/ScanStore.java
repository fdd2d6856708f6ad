/*
 * Spring Data JPA repository for Scan entities keyed by a Long id, mixing derived finders, JPQL
 * and native SQL over the scans, documents, revisions and users tables. Status filters compare
 * against literal strings such as 'Complete', 'Queued' and 'Cancelled', so only that exact
 * spelling matches. Several queries limit results to one account by selecting the ids of that
 * account's users. Revision queries find the scans a scan may be bound to, and the first, last or
 * indexed scan of a revision.
 */
package com.calvitra.domain;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ScanStore extends JpaRepository<Scan, Long> {

    /**
     * This is a derived single-result lookup, and Spring Data throws when more than one scan
     * shares the document id; findScanByDocumentId returns them all.
     */
    Scan findOneByDocumentId(Long documentId);

    /**
     * Counts only the user's completed scans of that type, so queued and cancelled scans are left
     * out.
     */
    @Query("SELECT count(s.id) FROM Scan s WHERE s.user.id = ?1 AND s.scanType = ?2 AND s.status = 'Complete'")
    int countByUserIdScanType(Long userId, Integer scanType);

    /**
     * True only when a scan with this email message id exists and is Cancelled; a queued or
     * completed scan with the same id gives false.
     */
    @Query("SELECT count(s.id) > 0 FROM Scan s WHERE s.scanByEmailId = ?1 AND s.status = 'Cancelled'")
    boolean hasMessageIdAlready(String messageId);

    @Query("SELECT s FROM Scan s WHERE s.scanByEmailId = ?1")
    Scan finByMessageId(String messageId);
	
	/**
	 * Returns false both for a scan in another status and for an id that does not exist.
	 */
	@Query("SELECT count(s.id) > 0 FROM Scan s WHERE s.id = ?1 AND s.status = 'Cancelled'")
	boolean isScanCancelled(Long scanId);

    /**
     * Matches the scan only when it belongs to the given user, so another user's scan id yields
     * null; the scan id comes first in the arguments.
     */
    @Query("SELECT s FROM Scan s WHERE s.id = ?1 AND s.user.id = ?2")
    Scan findOneByUserIdScanId(Long scanId, Long UserId);

    /**
     * Sorting by start date puts the oldest queued email scans first, so they are handled in
     * arrival order.
     */
    @Query("SELECT s FROM Scan s WHERE s.status='Queued' AND s.scanByEmailId IS NOT NULL ORDER BY s.startedDate")
    List<Scan> findAllQueuedEmailScanOrderByStartedDate();

    List<Scan> findByUserId ( Long id );

    List<Scan> findByUserIdAndStatus(Long userId, String status);

    List<Scan> findByUserIdOrderByCompletedDateDesc ( Long id );

    List<Scan> findByUserIdAndStatusAndScanHashAndTitleOrderByCompletedDateDesc (Long id, String status, String scanHash, String title);

    List<Scan> findAllByUserIdAndStatus(Long id, String status);

    /**
     * Picks completed non-email scans that are in no revision, belong to a user of the account and
     * finished strictly before the cutoff, so a scan completed exactly at the cutoff is left out.
     */
    @Query("Select s from Scan s where s.status = 'Complete' AND s.completedDate < ?1 and s.scanByEmailId is NULL and s.revision is NULL and s.user.id IN (select id from User u where u.account.id = ?2)")
    List<Scan> findNonRevisedScansOlderThanDate ( Timestamp completedBefore, Long accountId);

    /**
     * Same rules as the query above, but only scans that have an email message id.
     */
    @Query("Select s from Scan s where s.status = 'Complete' AND  s.completedDate < ?1 and s.scanByEmailId is NOT NULL and s.revision is NULL and s.user.id IN (select id from User u where u.account.id = ?2)")
    List<Scan> findNonRevisedEmailScansOlderThanDate ( Timestamp completedBefore, Long accountId);

    /**
     * Rows come from the database function ANALYSIS_HISTORY for this user, so its columns must map
     * onto Scan.
     */
    @Query(value = "select * from ANALYSIS_HISTORY(?1)", nativeQuery = true)
    Page<Scan> findQueuedAndCompleteByUserId(Long userId, Pageable pageable);

    @Query(value = "select * from ANALYSIS_HISTORY(?1)", nativeQuery = true)
    List<Scan> findQueuedAndCompleteByUserIdForExport(Long userId);

    Scan findOneByUserIdAndId(Long userId, Long scanId);

    @Query("SELECT s.title FROM Scan s WHERE s.id = ?1")
    String findScanTitleById(Long scanId);
    
    /**
     * Removes every Queued scan of every user in one bulk JPQL statement; Scan objects already
     * loaded in the persistence context are not updated by it.
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM Scan s WHERE s.status = 'Queued'")
    void deleteQueuedScans();
    
    List<Scan> findByStatus(String status);
    
    @Query("SELECT s FROM Scan s WHERE s.id IN :scanIds") 
    List<Scan> getScansToDelete ( @Param("scanIds") List<Long> scanIds);
    
    List<Scan> findScanByDocumentId(Long documentId);

    Scan findScanById(Long scanId);

    /**
     * Bulk delete of all of one user's scans in any status, with the same persistence-context
     * effect as deleteQueuedScans.
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM Scan s WHERE s.user.id = ?1")
    void deleteAllByUserId(long currentUserId);

    List<Scan> findByRevisionId(Long revisionId);

    Long countByRevisionId(Long revisionId);

    List<Scan> findByUserIdAndLanguageAndScanType(Long userId, String language, int scanType);

    /**
     * Returns only id and title projections. BETWEEN includes both end dates, and a row whose
     * completed_date is null never matches, so a queued scan counts only if it has a completion
     * date.
     */
    @Query(value = "SELECT s.id, s.title from scans s\n" +
            "join documents d on s.doc_id = d.id\n" +
            "WHERE (s.user_id = ?1 AND s.scan_type = ?2 AND s.completed_date BETWEEN ?3 AND ?4) AND (s.status = 'Complete' OR s.status = 'Queued') and\n" +
            "(d.doc_type = ?5)\n" +
            "ORDER BY s.completed_date DESC\n",
            nativeQuery = true)
    List<Scan.ScanIdAndTitle> findScansEligibleForRevision(final Long userId, final int scanType, final Date startDate, final Date endDate, final String docType);

    /*
don't bind to myself
must match document type and language
If bound to other scan(s) aside from the most recent scan in a revision, can't bind to that scan
*/
    @Query(value = "select s.* from scans s left join revisions r on s.revision_id = r.id\n" +
            "join documents d on s.doc_id = d.id\n" +
            "where s.id != :scanID and scan_type = :scanType and language = :lang and user_id = :userId and status = 'Complete'\n" +
            "and (s.id = r.latest_scan_id or s.revision_id is null) and d.doc_type = :docType and ( s.completed_date between :completedDateRangeStart and :completedDateRangeEnd )\n" +
            "ORDER by coalesce(r.last_revised_date, s.completed_date) desc, s.completed_date desc\n", nativeQuery = true)
    List<Scan> findScansToBindTo(
            @Param("userId") Long userId,
            @Param("lang") String lang,
            @Param("scanType") int scanType,
            @Param("scanID") Long scanId,
            @Param("docType") String documentType,
            @Param("completedDateRangeStart") Date completedDateTruncRangeStart,
            @Param("completedDateRangeEnd") Date completedDateTruncRangeEnd
    );

    /**
     * Lists every scan in a revision, earliest completion first; the next two finders return the
     * earliest and the latest scan of that revision.
     */
    List<Scan> findByRevisionIdOrderByCompletedDateAsc(Long revisionId);

    Scan findFirstByRevisionIdOrderByCompletedDateAsc(Long revisionId);

    Scan findFirstByRevisionIdOrderByCompletedDateDesc(Long revisionId);

    /**
     * Returns the ids of revisions last revised before the cutoff that hold completed non-email
     * scans by the account's users; GROUP BY lists each revision once however many scans it holds.
     */
    @Query(value = "select s.revision_id from scans s join revisions r on s.revision_id = r.id where s.status = 'Complete' and s.scan_by_email_id is null\n" +
            "and s.scan_by_email_id is NULL and r.last_revised_date < ?1 and s.user_id IN (select u.id from users u where u.account_id = ?2) group by s.revision_id\n", nativeQuery = true)
    List<Integer> getRevisionWithLatestScanOlderThanGivenDateNoEmail(Timestamp lastRevisedBefore, Long accountId);

    /**
     * The email counterpart of the query above, limited to completed scans that have an email
     * message id.
     */
    @Query(value = "select s.revision_id from scans s join revisions r on s.revision_id = r.id where s.status = 'Complete'\n" +
            "and s.scan_by_email_id is NOT NULL and r.last_revised_date < ?1 and s.user_id IN (select u.id from users u where u.account_id = ?2) group by s.revision_id\n", nativeQuery = true)
    List<Integer> getRevisionWithLatestScanOlderThanGivenDateEmail(Timestamp lastRevisedBefore, Long accountId);

    /**
     * Lists every revisioned scan of the account's users, newest revision activity first: the
     * revision's last revised date, or the scan's completion date when that is null, with
     * completion date breaking ties.
     */
    @Query(value = "SELECT s.* FROM Scans s left outer join revisions r on s.revision_id = r.id\n" +
            "join users u on s.user_id = u.id\n" +
            "WHERE u.account_id = :accountId and s.revision_id is not null\n" +
            "ORDER by coalesce(r.last_revised_date, s.completed_date) desc, s.completed_date desc\n",
            nativeQuery = true)
    List<Scan> exportRevisionInfo(@Param("accountId") Long accountId);

    /**
     * Finds the scan at a given position inside a revision, or null when no scan holds that index.
     */
    @Query("SELECT s FROM Scan s WHERE s.revision.id = ?1 AND s.revisionIndex = ?2")
    Scan findRevisionByIndex(Long revision, Long index);
}
