/*
 * Spring Data repository for RAG document collections, covering lookups, name-clash checks, access
 * checks and bulk visibility or status changes. Every read excludes soft-deleted collections by
 * requiring deletedAt to be null. Access is granted in three ways: the caller owns the collection,
 * the collection has a share row naming the caller, or it has a share row naming the caller's
 * team. The bulk updates run in their own transaction and return the number of affected rows. Like
 * all JPA bulk statements, they do not refresh entities already loaded in the current persistence
 * context, so callers should reload a collection after changing it this way.
 */
package com.calvitra.rag.store;

import com.calvitra.domain.User;
import com.calvitra.rag.domain.DocumentRagCollection;
import com.calvitra.rag.domain.DocumentRagCollectionStatus;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

/**
 * The access queries LEFT JOIN the shares, so a collection with several shares yields one joined
 * row per share. Collections with no shares still yield one row and stay reachable by their owner.
 * The team test is guarded by a null check, so a null team ID never matches a team share. For
 * example, with user 7 and team null, a collection owned by user 3 and shared with user 7 and with
 * team 2 produces two joined rows. Only the user-share row passes, findAllAccessibleByUser's
 * DISTINCT returns the collection once, and userHasAccess counts 1, which is greater than 0, so it
 * returns true.
 */
public interface DocumentRagCollectionStore extends CrudRepository<DocumentRagCollection, Long> {

    /**
     * Find a not deleted collection by its user and status.
     *
     * @param user Configured user.
     * @param status Collection status.
     * @return Collection matching the user and status, if it exists.
     */
    @Query("SELECT c FROM DocumentRagCollection c WHERE c.user = :user AND c.status = :status AND c.deletedAt IS NULL")
    Optional<DocumentRagCollection> findDocumentByUserAndStatus(
        @Param("user") User user,
        @Param("status") DocumentRagCollectionStatus status);

    /**
     * Find all not deleted collections with the provided status.
     *
     * @param status Filters of collection status.
     * @return List of collections matching the status.
     */
    @Query("SELECT c FROM DocumentRagCollection c WHERE c.status = :status AND c.deletedAt IS NULL")
    List<DocumentRagCollection> findAllByStatus(
        @Param("status") DocumentRagCollectionStatus status);

    /**
     * Find all not deleted collections of the associated user id.
     *
     * @param userId - Associated user id.
     * @return List of collections with the provided user id.
     */
    @Query("SELECT c FROM DocumentRagCollection c WHERE c.user.id = :userId AND c.deletedAt IS NULL")
    List<DocumentRagCollection> findAllByUserId(@Param("userId") long userId);

    /**
     * Find one not-deleted collection by ID that the user owns or that is shared with the user or their team.
     *
     * @param user The user accessing the collection.
     * @param id The ID of the collection to find.
     * @return Optional of the found collection.
     */
    @Query("SELECT c FROM DocumentRagCollection c "
        + "LEFT JOIN c.shares s "
        + "WHERE c.id = :id AND c.deletedAt IS NULL "
        + "AND ("
        + "(c.user IS NOT NULL AND c.user.id = :#{#user.id}) "
        + "OR s.sharedWithUser.id = :#{#user.id} "
        + "OR (:#{#user.teamId} IS NOT NULL AND s.sharedWithTeam.id = :#{#user.teamId})"
        + ")")
    Optional<DocumentRagCollection> findByUserAndId(@Param("user") User user, @Param("id") Long id);

    /**
     * Returns true when at least one live collection owned by userId has exactly this name. A
     * soft-deleted collection with the same name does not count, so its name can be reused. A null
     * name or userId makes the equality unknown in SQL, so no row matches and the result is false.
     * This checks only the caller's own collections. existsByNameAndUserIdsExcludingOwner covers
     * other users in the same account, so a full uniqueness check needs both calls.
     */
    @Query("SELECT COUNT(c) > 0 FROM DocumentRagCollection c " +
           "WHERE c.name = :name AND c.user.id = :userId AND c.deletedAt IS NULL")
    boolean existsByNameAndUserId(
        @Param("name") String name,
        @Param("userId") Long userId
    );

    /**
     * Check if a collection name exists for any user in a given account, excluding the specified user ID.
     *
     * @param collectionName Collection name to check
     * @param accountId Account ID to search for collections
     * @param userId User ID to exclude from the check
     * @return true if a collection with the same name exists for another user in the same account, false otherwise
     */
    @Query("SELECT COUNT(c) > 0 FROM DocumentRagCollection c " +
           "WHERE c.user.account.id = :accountId AND c.name = :collectionName AND c.user.id != :userId AND c.deletedAt IS NULL")
    boolean existsByNameAndUserIdsExcludingOwner(
        @Param("collectionName") String collectionName,
        @Param("accountId") Long accountId,
        @Param("userId") Long userId
    );

    /**
     * Find all collections accessible by a user (owned, shared directly, or shared via team).
     *
     * A collection is accessible if:
     * - The user owns the collection (collection.user = userId), OR
     * - The collection is explicitly shared with the user (share.sharedWithUser = userId), OR
     * - The collection is shared with a team the user belongs to (share.sharedWithTeam = teamId)
     *
     * @param userId User ID to check access for
     * @param teamId Team ID (can be null)
     * @return List of all collections accessible by the user, ordered by last update date descending
     */
    @Query("SELECT DISTINCT c FROM DocumentRagCollection c " +
           "LEFT JOIN c.shares s " +
           "WHERE c.deletedAt IS NULL " +
           "AND ("
           + "(c.user IS NOT NULL AND c.user.id = :userId) "
           + "OR (s.sharedWithUser.id = :userId) "
           + "OR (:teamId IS NOT NULL AND s.sharedWithTeam.id = :teamId)"
           + ") "
           + "ORDER BY c.lastUpdateDate DESC")
    List<DocumentRagCollection> findAllAccessibleByUser(
        @Param("userId") Long userId,
        @Param("teamId") Long teamId
    );

    /**
     * Get a collection with its shares eagerly fetched, avoiding N+1 queries when accessing shares.
     *
     * @param collectionId Collection ID
     * @return Optional containing the collection with shares if found
     */
    @Query("SELECT c FROM DocumentRagCollection c " +
           "LEFT JOIN FETCH c.shares s " +
           "LEFT JOIN FETCH s.sharedWithUser " +
           "LEFT JOIN FETCH s.sharedWithTeam " +
           "WHERE c.id = :collectionId AND c.deletedAt IS NULL")
    Optional<DocumentRagCollection> findByIdWithShares(@Param("collectionId") Long collectionId);

    /**
     * Check if a user has access to a collection (owner, shared with user, or shared with user's team).
     *
     * @param collectionId Collection ID
     * @param userId User ID
     * @param teamId Team ID (can be null)
     * @return true if user has access (owner or share), false otherwise
     */
    @Query("SELECT COUNT(c) > 0 FROM DocumentRagCollection c " +
           "LEFT JOIN c.shares s " +
           "WHERE c.id = :collectionId AND c.deletedAt IS NULL " +
           "AND ("
           + "(c.user IS NOT NULL AND c.user.id = :userId) "
           + "OR s.sharedWithUser.id = :userId "
           + "OR (:teamId IS NOT NULL AND s.sharedWithTeam.id = :teamId)"
           + ")")
    boolean userHasAccess(
        @Param("collectionId") Long collectionId,
        @Param("userId") Long userId,
        @Param("teamId") Long teamId
    );

    /**
     * Update visibility to PRIVATE for shared collections of the account that contain local documents.
     * Returns the number of updated collections.
     */
    @Query("UPDATE DocumentRagCollection c "
        + "SET c.visibility = com.calvitra.rag.domain.CollectionVisibility.PRIVATE "
        + "WHERE c.id IN ("
        + "    SELECT DISTINCT c2.id "
        + "    FROM DocumentRagCollection c2 "
        + "    JOIN c2.documents d "
        + "    WHERE d.fileSourceEnum = com.calvitra.uploader.domain.FileSourceEnum.LOCAL "
        + "    AND c2.visibility = com.calvitra.rag.domain.CollectionVisibility.SHARED "
        + "    AND c2.user.account.id = :accountId)")
    @Modifying
    @Transactional
    int updateLocalCollectionsToPrivate(@Param("accountId") Long accountId);

    /**
     * Update collection visibility using native SQL.
     * Returns the number of rows updated.
     */
    @Modifying
    @Transactional
    @Query(value = "UPDATE document_rag_collection SET visibility = :visibility WHERE id = :collectionId", nativeQuery = true)
    int updateCollectionVisibility(@Param("collectionId") Long collectionId, @Param("visibility") String visibility);

    /**
     * Update collection status using native SQL.
     * Returns the number of rows updated.
     */
    @Modifying
    @Transactional
    @Query(value = "UPDATE document_rag_collection SET status = :status WHERE id = :collectionId", nativeQuery = true)
    int updateCollectionStatus(@Param("collectionId") Long collectionId, @Param("status") String status);

    /**
     * Finds the document collection that the document belongs to.
     *
     * @param documentId
     *            Document ID
     * @return The document collection that the document is part of.
     */
    @Query("""
            SELECT DISTINCT c
            FROM DocumentRagCollection c
                JOIN c.documents d
            WHERE d.id = :documentId AND c.deletedAt IS NULL
                AND c.id = (SELECT MIN(c2.id) FROM DocumentRagCollection c2 JOIN c2.documents d2
                            WHERE d2.id = :documentId AND c2.deletedAt IS NULL)
        """)
    Optional<DocumentRagCollection> findByDocumentId(@Param("documentId") Long documentId);

    /**
     * Finds all collections where the document is included, fetching the collection owner.
     *
     * @param documentId
     *            Document ID
     * @return All collections that contain the document, each with its owner
     *         loaded to avoid lazy initialization failures.
     */
    @Query("""
            SELECT DISTINCT c
            FROM DocumentRagCollection c
              JOIN FETCH c.user owner
              JOIN c.documents d
            WHERE d.id = :documentId AND c.deletedAt IS NULL
        """)
    List<DocumentRagCollection> findAllByDocumentIdWithOwner(@Param("documentId") Long documentId);
}
