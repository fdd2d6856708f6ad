/*
 * Reads the status history kept for RAG documents, where each document gathers many status rows
 * and its current state is the newest one. Three queries define "newest" as the largest status
 * timestamp: one for a single document, one per document in a collection, and one for documents
 * whose latest state is PROCESSING. The poller's single-row lookup instead treats the highest row
 * ID as newest. The native queries use the physical table and column names directly.
 */
package com.calvitra.rag.store;

import com.calvitra.rag.domain.DocumentRagStatus;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

/**
 * The timestamp-based queries compare timestamps for equality. When two rows of one document share
 * the maximum timestamp, the collection query and the processing query return both rows.
 */
public interface DocumentRagStatusStore extends CrudRepository<DocumentRagStatus, Long> {

    /**
     * Sorting one document's rows by timestamp, newest first, and keeping the first gives its
     * current status. If the document has no status rows, the result is an empty Optional. Among
     * rows with equal timestamps, which one is returned is not determined.
     */
    @Query(nativeQuery = true, value =
        """
            SELECT ds.*
            FROM DOCUMENT_RAG_STATUS ds
            WHERE ds.DOCUMENT_RAG_ID = :documentRagId
            ORDER BY ds.STATUS_TIMESTAMP DESC
            LIMIT 1
        """)
    Optional<DocumentRagStatus> findLatestStatusOfDocumentRagById(Long documentRagId);

    /**
     * The innermost subquery collects the IDs of documents mapped to the collection. The grouped
     * subquery finds each document's maximum timestamp. Joining back on both the document ID and
     * that timestamp recovers the full row. For example, a document with PROCESSING at t1 and a
     * later status at t2 contributes only its t2 row. Documents with no status rows are absent
     * from the result.
     */
    @Query(nativeQuery = true, value =
        """
            SELECT ds.*
            FROM DOCUMENT_RAG_STATUS ds
            INNER JOIN (
                SELECT DOCUMENT_RAG_ID, MAX(STATUS_TIMESTAMP) AS LATEST_TIMESTAMP
                FROM DOCUMENT_RAG_STATUS
                WHERE DOCUMENT_RAG_ID IN (
                    SELECT DOCUMENT_RAG_ID
                    FROM DOCUMENT_RAG_COLLECTION_MAPPING
                    WHERE DOCUMENT_RAG_COLLECTION_ID = :collectionId
                )
                GROUP BY DOCUMENT_RAG_ID
            ) latest ON ds.DOCUMENT_RAG_ID = latest.DOCUMENT_RAG_ID
                AND ds.STATUS_TIMESTAMP = latest.LATEST_TIMESTAMP
            ORDER BY ds.STATUS_TIMESTAMP DESC
        """)
    List<DocumentRagStatus> findLatestStatusOfDocumentsInCollection(@Param("collectionId") Long collectionId);

    /**
     * Used by the document processing poller to find the latest status of every document currently being processed.
     * <p>
     * The condition selects rows that are in {@link DocumentRagProcessingStatus#PROCESSING} and for which no
     * later status entry exists for the same RAG document, so previously completed or failed runs are not returned
     * again.
     * Results are ordered ascending by {@code statusTimestamp} so older in-flight jobs are polled first.
     *
     * @return list of in-flight {@link DocumentRagStatus} entries with DocumentRag and its owner
     *          {@link com.calvitra.domain.User} eagerly fetched to avoid N+1 queries in the poller loop.
     */
    @Query("""
            SELECT ds
                FROM DocumentRagStatus ds
                    JOIN FETCH ds.documentRag d
                    JOIN FETCH d.user u
            WHERE ds.status = com.calvitra.rag.domain.DocumentRagProcessingStatus.PROCESSING
                AND ds.statusTimestamp = (
                    SELECT MAX(ds2.statusTimestamp)
                    FROM DocumentRagStatus ds2
                    WHERE ds2.documentRag.id = d.id
                )
            ORDER BY ds.statusTimestamp ASC
        """)
    List<DocumentRagStatus> findLatestProcessingStatuses();

    /**
     * Used by the poller to check the current progress of a single document.
     * <p>
     * Fetches the status record identified by {@code statusId} only if it is the
     * last status entry (highest ID) for that document.
     * Both {@link DocumentRag} and its owner {@link com.calvitra.domain.User} are eagerly fetched so no additional
     * queries are needed to use them.
     * <p>
     * Returns an empty {@link Optional} when a newer status entry exists for the same document
     * or when no such status exists.
     *
     * @param statusId the primary key of the {@link DocumentRagStatus} entry to poll.
     * @return the status entry with {@link DocumentRag} and its {@link com.calvitra.domain.User} owner eagerly
     *         fetched, or {@link Optional#empty()} when it is no longer the latest status.
     */
    @Query("""
            SELECT ds
            FROM DocumentRagStatus ds
            JOIN FETCH ds.documentRag d
            JOIN FETCH d.user u
            WHERE ds.id = :statusId
            AND ds.id = (
                SELECT MAX(ds2.id)
                FROM DocumentRagStatus ds2
                WHERE ds2.documentRag.id = d.id
            )
        """)
    Optional<DocumentRagStatus> findLatestByIdForPoller(@Param("statusId") Long statusId);
}
