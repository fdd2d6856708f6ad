package com.calvitra.rag.store;

import com.calvitra.rag.domain.DocumentRagCollectionShare;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Repository interface for DocumentRagCollectionShare entities.
 *
 * Provides data access methods for querying and managing collection share relationships.
 */
@Repository
public interface DocumentRagCollectionShareStore extends CrudRepository<DocumentRagCollectionShare, Long> {

    /**
     * Find a share for a collection with a specific user.
     *
     * @param collectionId Collection ID
     * @param userId User ID
     * @return Optional containing the share if found
     */
    Optional<DocumentRagCollectionShare> findByCollectionIdAndSharedWithUserId(Long collectionId, Long userId);

    /**
     * Find a share for a collection with a specific team.
     *
     * @param collectionId Collection ID
     * @param teamId Team ID
     * @return Optional containing the share if found
     */
    Optional<DocumentRagCollectionShare> findByCollectionIdAndSharedWithTeamId(Long collectionId, Long teamId);

    /**
     * Find all shares for a collection.
     *
     * @param collectionId Collection ID
     * @return List of all shares for the collection
     */
    List<DocumentRagCollectionShare> findAllByCollectionId(Long collectionId);

    /**
     * Find all collections shared with a user (directly or via team).
     *
     * @param userId User ID
     * @param teamId Team ID (can be null)
     * @return List of shares where the user or their team is the recipient
     */
    @Query("SELECT s FROM DocumentRagCollectionShare s " +
           "JOIN FETCH s.collection " +
           "WHERE s.sharedWithUser.id = :userId " +
           "OR (:teamId IS NOT NULL AND s.sharedWithTeam.id = :teamId)")
    List<DocumentRagCollectionShare> findAllSharedWithUser(
        @Param("userId") Long userId,
        @Param("teamId") Long teamId
    );

    /**
     * Delete all shares for a collection.
     *
     * @param collectionId Collection ID
     */
    @Modifying
    @Query("DELETE FROM DocumentRagCollectionShare s WHERE s.collection.id = :collectionId")
    void deleteAllByCollectionId(@Param("collectionId") Long collectionId);

    /**
     * Delete shares for collections of the account that contain local documents.
     * Returns the number of deleted shares.
     */
    @Query("DELETE FROM DocumentRagCollectionShare s "
        + "WHERE s.collection.id IN ("
        + "    SELECT DISTINCT c.id "
        + "    FROM DocumentRagCollection c "
        + "    JOIN c.documents d "
        + "    WHERE d.fileSourceEnum = com.calvitra.uploader.domain.FileSourceEnum.LOCAL "
        + "    AND c.user.account.id = :accountId)")
    @Modifying
    @Transactional
    int deleteLocalShares(@Param("accountId") Long accountId);
}
