/*
 * Repository for RAG documents and their stored file bytes. Name lookups ignore soft-deleted
 * documents. Native statements read and write the file_content blob and the hash column directly
 * on the document_rag table, without loading the entity. needsUpload treats a live row with a null
 * file_content as unfinished, so the bytes and hash are written to an existing row separately from
 * creating it. Orphaned soft-deleted documents of an account are found by the account queries and
 * then restored to a new owner one at a time through transferDocumentOwnership.
 */
package com.calvitra.rag.store;

import com.calvitra.domain.User;
import com.calvitra.rag.domain.DocumentRag;
import com.calvitra.uploader.domain.FileSourceEnum;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * deleteFailedLocalUploads uses the PostgreSQL DELETE ... USING join form. A document is removed
 * when it is mapped to the collection, its file_source is LOCAL, and at least one of its status
 * rows reads FAILED. needsUpload works through its cases in order. If no live row matches the
 * user, name and source, it returns true. If a live match has null content, it returns true.
 * Otherwise it returns false. Because deleted rows are ignored, a file whose earlier copy was
 * soft-deleted counts as needing upload. transferDocumentOwnership returns 0 when the document ID
 * does not exist.
 */
public interface DocumentRagStore extends CrudRepository<DocumentRag, Long> {

    /**
     * Matches on name and owner only, so documents with the same name from different file sources
     * all qualify. If more than one live match exists, the call cannot return a single Optional
     * and fails. findByNameAndUserAndFileSourceEnum narrows the match by source.
     */
    @Query("SELECT d FROM DocumentRag d WHERE d.name = :name AND d.user = :user AND d.deletedAt IS NULL")
    Optional<DocumentRag> findByNameAndUser(
        @Param("name") String name,
        @Param("user") User user
    );

    /**
     * Adding the file source separates same-named documents uploaded from different sources for
     * one user. Soft-deleted rows are skipped, so a deleted document never blocks a fresh upload
     * with the same name and source.
     */
    @Query("SELECT d FROM DocumentRag d WHERE d.name = :name AND d.user = :user AND d.fileSourceEnum = :fileSource AND d.deletedAt IS NULL")
    Optional<DocumentRag> findByNameAndUserAndFileSourceEnum(
        @Param("name") String name,
        @Param("user") User user,
        @Param("fileSource") FileSourceEnum fileSource
    );

    /**
     * Deletes failed local uploads for the given collection.
     *
     * @param docCollectionId
     *            Document collection ID
     */
    @Transactional
    @Modifying
    @Query(nativeQuery = true, value = """
        delete from document_rag dr
        using document_rag_status as drs, document_rag_collection_mapping as drmp
        where drmp.document_rag_id=dr.id and drs.document_rag_id=dr.id and
        status = 'FAILED' and file_source = 'LOCAL' and drmp.document_rag_collection_id=:docCollectionId
        """)
    void deleteFailedLocalUploads(@Param("docCollectionId") Long docCollectionId);

    /**
     * Updates binary file contents for the specified RAG document.
     *
     * @param id
     *            document id
     * @param fileContent
     *            new file content
     */
    @Transactional
    @Modifying
    @Query(value = "UPDATE document_rag SET file_content = :fileContent WHERE id = :id", nativeQuery = true)
    void updateFileContentById(Long id, byte[] fileContent);

    /**
     * Updates the file hash for the specified RAG document.
     *
     * @param id   Document ID
     * @param hash New file hash
     */
    @Transactional
    @Modifying
    @Query(value = "UPDATE document_rag SET hash = :hash WHERE id = :id", nativeQuery = true)
    void updateFileHashById(Long id, String hash);

    /**
     * Returns the binary file contents for the specified RAG document.
     *
     * @param id
     *            document id
     * @return fileContent
     */
    @Query(value = "SELECT file_content FROM document_rag WHERE id = :id", nativeQuery = true)
    byte[] getFileContentById(Long id);

    /**
     * Streams the binary file content for the specified document, avoiding loading the entire blob into memory.
     *
     * @param id document ID
     * @return InputStream of the file content
     */
    @Query(value = "SELECT file_content FROM document_rag WHERE id = :id", nativeQuery = true)
    InputStream getFileContentStream(Long id);

    /**
     * Checks if an upload must be performed for a specific source file.
     * An upload is needed when:
     * - no matching row exists (new file)
     * - the existing row has file_content = NULL (failed or incomplete upload)
     *
     * @param userId     user ID
     * @param fileName   original file name
     * @param fileSource source of the file (e.g. LOCAL)
     * @return true if upload must be performed
     */
    @Query(value = """
        SELECT CASE
            WHEN NOT EXISTS(SELECT 1 FROM document_rag WHERE user_id = :userId AND name = :fileName AND file_source = :fileSource AND deleted_at IS NULL) THEN true
            WHEN EXISTS(SELECT 1 FROM document_rag WHERE user_id = :userId AND name = :fileName AND file_source = :fileSource AND file_content IS NULL AND deleted_at IS NULL) THEN true
            ELSE false
        END
        """, nativeQuery = true)
    boolean needsUpload(@Param("userId") Long userId, @Param("fileName") String fileName, @Param("fileSource") String fileSource);

    /**
     * Finds all soft-deleted documents without an owner (user.id = NULL) for a given account.
     */
    @Query("SELECT d FROM DocumentRag d WHERE d.account.id = :accountId "
        + "AND d.user IS NULL AND d.deletedAt IS NOT NULL")
    List<DocumentRag> findSoftDeletedByAccountId(@Param("accountId") Long accountId);

    /**
     * Transfers document ownership to a new user and restores the document.
     * Sets the user, clears the deleted_at timestamp, and clears deleted_by_user_id.
     *
     * @param documentId  Document ID
     * @param newUserId   New owner user ID
     * @return number of updated rows
     */
    @Modifying
    @Transactional
    @Query("UPDATE DocumentRag d SET d.user.id = :newUserId, "
        + "d.deletedAt = NULL, d.deletedByUserId = NULL WHERE d.id = :documentId")
    int transferDocumentOwnership(
        @Param("documentId") Long documentId,
        @Param("newUserId") Long newUserId);

    /**
     * Finds all transferable documents for an account.
     * Includes documents without an owner (user IS NULL AND deletedAt IS NOT NULL)
     * and documents where the excluded user is the owner.
     *
     * @param accountId     Account ID
     * @param excludeUserId User ID whose owned documents are also included
     * @return list of transferable documents
     */
    @Query("SELECT d FROM DocumentRag d WHERE d.account.id = :accountId "
        + "AND ((d.user IS NULL AND d.deletedAt IS NOT NULL) OR d.user.id = :excludeUserId)")
    List<DocumentRag> findTransferableDocuments(
        @Param("accountId") Long accountId,
        @Param("excludeUserId") Long excludeUserId);

}
