/*
 * Spring Data repository for Document that mixes derived finders with JPQL queries, which check
 * ownership through Scan and delete in bulk.
 */
package com.calvitra.domain;

import jakarta.transaction.Transactional;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface DocumentStore extends CrudRepository<Document, Long> {

    List<Document> findByDocName(final String docName);

    /**
     * Returns the document only when a Scan joins it to the given user, so a document id alone is
     * not enough; otherwise the result is null.
     */
    @Query("SELECT scan.document " +
            "FROM Scan AS scan INNER JOIN scan.document AS doc " +
            "INNER JOIN scan.user as user " +
            "WHERE doc.id = ?1 AND user.id = ?2")
    Document findOne(final Long docId, final Long userId);

    @Query("SELECT d.docName FROM Document d WHERE d.id = ?1")
    String findDocNameById(final Long id);
    
    @Transactional
    @Modifying
    @Query("DELETE FROM Document d where d.id in :docIds")
    void deleteBulkDocuments(@Param("docIds") final List<Long> docIds);
}
