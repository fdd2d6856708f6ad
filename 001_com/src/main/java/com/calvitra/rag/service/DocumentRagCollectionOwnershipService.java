/*
 * When a user is deleted, this code loads every collection that user owns and splits the
 * collections by visibility. Shared collections are detached from the user and moved to the user's
 * account, stamped with a deletion time and the admin's id. Only the documents in them that the
 * user owns get the same treatment. Every other collection is hard-deleted along with those of its
 * documents that have an owning user. Shared handling runs before private handling over the same
 * fetched list, and documents outside collections are only logged. The two stores are the only
 * state the service holds.
 */
package com.calvitra.rag.service;

import com.calvitra.domain.User;
import com.calvitra.rag.domain.CollectionVisibility;
import com.calvitra.rag.domain.DocumentRag;
import com.calvitra.rag.domain.DocumentRagCollection;
import com.calvitra.rag.store.DocumentRagCollectionStore;
import com.calvitra.rag.store.DocumentRagStore;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for managing collection and document ownership during user deletion.
 * Handles the preservation or deletion of collections and their associated
 * documents.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class DocumentRagCollectionOwnershipService {

    /**
     * Used to find collections by owner id, and to save soft-deleted collections or bulk-delete
     * private ones.
     */
    private final DocumentRagCollectionStore collectionStore;
    private final DocumentRagStore documentStore;

    /**
     * Handle ownership and lifecycle of collections and documents during user
     * deletion. - Shared collections: Soft-delete and transfer to account
     * ownership. - Private collections: Delete entirely along with their
     * documents. - Documents not in collections: Let cascade delete handle them.
     *
     * @param user    The user being deleted
     * @param adminId The admin performing the deletion
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public void handleUserDeletion(User user, Long adminId) {
        // REQUIRED makes Spring join any caller transaction, so this work commits or rolls back
        // together with the surrounding user deletion.
        log.info("Handling collection and document ownership for user deletion: userId={}", user.getId());

        // Get all collections owned by this user
        List<DocumentRagCollection> userCollections = collectionStore.findAllByUserId(user.getId());

        // Handle shared collections - soft-delete them and transfer to the account
        handleSharedCollections(userCollections, user, adminId);

        // Handle private collections - delete them and their documents
        handlePrivateCollections(userCollections);

        // Documents not associated with any collection are left to cascade deletion
        handleOrphanedDocuments(user);
    }

    /**
     * Soft-delete a single collection by transferring it to account ownership.
     *
     * @param collection  The collection to soft-delete
     * @param deletedUser The user being deleted
     * @param adminId     The admin performing the deletion
     */
    private void softDeleteCollection(DocumentRagCollection collection, User deletedUser, Long adminId) {
        // Clearing the user and setting the account is what moves ownership; a non-null deletedAt
        // marks the row as soft-deleted rather than removed. The two now() calls are separate, so
        // deletedAt and lastUpdateDate may differ by a moment.
        collection.setUser(null);
        collection.setAccount(deletedUser.getAccount());
        collection.setDeletedAt(LocalDateTime.now());
        collection.setDeletedByUserId(adminId);
        collection.setLastUpdateDate(LocalDateTime.now());
        collectionStore.save(collection);
    }

    /**
     * Soft-delete all documents within a collection that belong to the user being
     * deleted. Only documents owned by the deleted user are modified; other users'
     * documents remain untouched.
     *
     * @param collection  The collection whose documents should be soft-deleted
     * @param deletedUser The user being deleted
     * @param adminId     The admin performing the deletion
     */
    private void softDeleteDocumentsInCollection(DocumentRagCollection collection, User deletedUser, Long adminId) {
        // Ownership is matched by comparing ids with equals, not entity identity. For example,
        // deleting user 7 from a collection holding documents owned by 7, by 9 and by nobody
        // changes only the first. Unlike the collection, no lastUpdateDate is set here.
        for (DocumentRag document : collection.getDocuments()) {
            // The null check comes first so documents with no owner are skipped without
            // dereferencing getUser().
            if (document.getUser() != null && document.getUser().getId().equals(deletedUser.getId())) {
                document.setUser(null);
                document.setAccount(deletedUser.getAccount());
                document.setDeletedAt(LocalDateTime.now());
                document.setDeletedByUserId(adminId);
                documentStore.save(document);
                log.info("Soft-deleted document: documentId={}, name={}", document.getId(), document.getName());
            }
        }
    }

    /**
     * Handle shared collections during user deletion.
     *
     * @param userCollections List of all collections owned by the user
     * @param user            The user being deleted
     * @param adminId         The admin performing the deletion
     */
    private void handleSharedCollections(List<DocumentRagCollection> userCollections, User user, Long adminId) {
        List<DocumentRagCollection> sharedCollections = getSharedCollections(userCollections);

        // Each shared collection is saved before its documents are changed, and each entity gets
        // its own save call.
        for (DocumentRagCollection collection : sharedCollections) {
            softDeleteCollection(collection, user, adminId);
            softDeleteDocumentsInCollection(collection, user, adminId);
            log.info("Soft-deleted shared collection and its documents: collectionId={}, name={}", collection.getId(),
                    collection.getName());
        }
    }

    /**
     * Handle private collections during user deletion. Private collections: -
     * Delete all documents in the collection that have an owning user - Delete
     * the collection entity itself
     */
    private void handlePrivateCollections(List<DocumentRagCollection> userCollections) {
        List<DocumentRagCollection> privateCollections = getPrivateCollections(userCollections);

        // Returning early skips walking documents and avoids calling deleteAll when every
        // collection was shared.
        if (privateCollections.isEmpty()) {
            return;
        }

        // Collect all documents that need deletion
        List<DocumentRag> documentsForDeletion = collectPrivateDocuments(privateCollections);

        // Delete documents and collections
        deletePrivateDocumentsAndCollections(documentsForDeletion, privateCollections);
    }

    /**
     * Get all shared collections from the list of user collections.
     *
     * @param userCollections List of all collections owned by the user
     * @return List of shared collections
     */
    private List<DocumentRagCollection> getSharedCollections(List<DocumentRagCollection> userCollections) {
        // Exact match on SHARED; this test and the one in getPrivateCollections are exact
        // opposites, so together they cover every visibility value.
        return userCollections.stream().filter(c -> c.getVisibility() == CollectionVisibility.SHARED).toList();
    }

    /**
     * Get all private collections from the list of user collections.
     *
     * @param userCollections List of all collections owned by the user
     * @return List of private collections
     */
    private List<DocumentRagCollection> getPrivateCollections(List<DocumentRagCollection> userCollections) {
        // Uses != so any visibility other than SHARED, including null, counts as private and leads
        // to a hard delete.
        return userCollections.stream().filter(c -> c.getVisibility() != CollectionVisibility.SHARED).toList();
    }

    /**
     * Collect all user-owned documents from private collections.
     *
     * @param privateCollections List of private collections
     * @return List of documents that need to be deleted
     */
    private List<DocumentRag> collectPrivateDocuments(List<DocumentRagCollection> privateCollections) {
        // Flattens the documents of all private collections into one list so they can be removed
        // in a single deleteAll call.
        List<DocumentRag> documentsForDeletion = new ArrayList<>();

        for (DocumentRagCollection collection : privateCollections) {
            for (DocumentRag document : collection.getDocuments()) {
                // Documents with a null user are not collected, so they are never passed to the
                // document store here even though their collection is deleted.
                if (document.getUser() != null) {
                    documentsForDeletion.add(document);
                }
            }
        }

        return documentsForDeletion;
    }

    /**
     * Delete the collected documents and private collections.
     *
     * @param documents   List of documents to delete
     * @param collections List of collections to delete
     */
    private void deletePrivateDocumentsAndCollections(List<DocumentRag> documents,
            List<DocumentRagCollection> collections) {
        // Documents are removed before their collections, and the empty check avoids a deleteAll
        // call when no private collection held an owned document.
        if (!documents.isEmpty()) {
            documentStore.deleteAll(documents);
            log.info("Deleted private documents: count={}", documents.size());
        }

        // The collection list is non-empty here, because handlePrivateCollections returns early
        // when there are no private collections.
        collectionStore.deleteAll(collections);
        log.info("Deleted private collections: count={}", collections.size());
    }

    /**
     * Handle documents that are not associated with any collection.
     *
     * @param deletedUser The user being deleted
     */
    private void handleOrphanedDocuments(User deletedUser) {
        // Log for audit trail
        log.info("Orphaned documents (not in shared collections) will be cascade deleted for user: {}",
                deletedUser.getId());
    }

}
