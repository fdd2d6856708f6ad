/*
 * Manages sharing of a RAG document collection with individual users and teams of the owner's own
 * account, and keeps the collection's visibility in step with its shares. In a batch flow the
 * caller creates the successful and errors lists. It passes them to shareWithMultipleUsers,
 * shareWithMultipleTeams and removeShares, which each append one entry per processed id. It then
 * wraps both lists with createSuccessResponse or createValidationErrorResponse. The first new
 * share moves a PRIVATE collection to SHARED, and a batch that names no targets sets it back to
 * PRIVATE. Separate checks cover the right to share, collection name clashes within an account,
 * and account-wide removal of sharing for collections that hold LOCAL documents.
 */
package com.calvitra.rag.service;

import com.calvitra.domain.Team;
import com.calvitra.domain.TeamStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserStore;
import com.calvitra.exceptions.DocumentRagCollectionShareException;
import com.calvitra.exceptions.ForbiddenException;
import com.calvitra.rag.domain.CollectionVisibility;
import com.calvitra.rag.domain.DocumentRagCollection;
import com.calvitra.rag.domain.DocumentRagCollectionShare;
import com.calvitra.rag.domain.PermissionLevel;
import com.calvitra.rag.dto.BatchShareRequestDTO;
import com.calvitra.rag.dto.BatchShareResponseDTO;
import com.calvitra.rag.dto.DocumentRagCollectionShareDTO;
import com.calvitra.rag.dto.ShareErrorDTO;
import com.calvitra.rag.publisher.DocumentRagEventPublisher;
import com.calvitra.rag.store.DocumentRagCollectionShareStore;
import com.calvitra.rag.store.DocumentRagCollectionStore;
import com.calvitra.service.UserRoleService;
import com.calvitra.uploader.domain.FileSourceEnum;

import io.intercom.api.NotFoundException;

import jakarta.transaction.Transactional;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
@Transactional
public class DocumentRagCollectionSharingService {

    private static final Logger log = LoggerFactory.getLogger(DocumentRagCollectionSharingService.class);

    /**
     * Message carried by the DocumentRagCollectionShareException thrown from
     * validateCollectionName when the name clashes.
     */
    public static final String COLLECTION_NAME_VALIDATION_ERROR = "Failed - The collection name entered is already in use. Please enter a unique name for the collection";
    /**
     * Visibility value passed as a string to updateCollectionVisibility; removeShares passes the
     * literal PRIVATE the same way.
     */
    public static final String SHARED = "SHARED";

    private final DocumentRagCollectionStore collectionRepository;
    private final DocumentRagCollectionShareStore shareRepository;
    private final UserStore userStore;
    private final TeamStore teamStore;
    private final DocumentRagEventPublisher eventPublisher;
    private final UserRoleService userRoleService;
    /**
     * This field has the same type as shareRepository, and the next one has the same type as
     * collectionRepository; these two are read only by updateLocalFileCollectionsAndRemoveShares.
     */
    private final DocumentRagCollectionShareStore documentRagCollectionSharesStore;
    private final DocumentRagCollectionStore documentRagCollectionStore;

    /**
     * Remove shares that are not in the batch request
     */
    public void removeShares(BatchShareRequestDTO batchRequest, DocumentRagCollection collection,
                                                              List<ShareErrorDTO> errors) {
        // Loads every current share of the collection and deletes each one whose user or team id
        // is absent from the request. A failure on one share is recorded in errors and the loop
        // goes on with the rest.
        List<DocumentRagCollectionShare> shares = shareRepository.findAllByCollectionId(collection.getId());

        for (DocumentRagCollectionShare share : shares) {
            try {
                if (!shouldKeepShare(batchRequest, share)) {
                    shareRepository.delete(share);
                    log.info("Removed share {} from collection {}", share.getId(), collection.getId());
                }
            } catch (Exception e) {
                // The error is reported against the target user or team id rather than the share
                // id, so it matches the kind of ids the caller sent in the request.
                String shareType = share.getSharedWithUser() != null ? "USER" : "TEAM";
                Long shareId = share.getSharedWithUser() != null ?
                        share.getSharedWithUser().getId() :
                        share.getSharedWithTeam().getId();
                errors.add(new ShareErrorDTO(shareType, shareId, e.getMessage()));
                log.error("Error removing share {}: {}", share.getId(), e.getMessage(), e);
            }
        }

        // Update collection visibility if no shares remain
        if (!shares.isEmpty() &&
            batchRequest.getUserIds().isEmpty() &&
            batchRequest.getTeamIds().isEmpty() &&
            collection.getVisibility() != CollectionVisibility.PRIVATE) {
            // Reached only when the collection had shares before this call and the request names
            // no users and no teams, i.e. everyone is unshared; an already PRIVATE collection is
            // left alone. Only the stored row changes, so the in-memory collection keeps its old
            // visibility.
            collectionRepository.updateCollectionVisibility(collection.getId(), "PRIVATE");
            log.info("Collection {} set back to PRIVATE as no more shares exist", collection.getId());
        }
    }

    /**
     * A user share is judged only against the request's user ids and a team share only against its
     * team ids. For example, a share with team 7 stays when teamIds is [7], even if userIds is
     * empty. A share with neither target returns false, so removeShares deletes it.
     */
    public boolean shouldKeepShare(BatchShareRequestDTO batchRequest, DocumentRagCollectionShare share) {
        if (share.getSharedWithUser() != null) {
            Long userId = share.getSharedWithUser().getId();
            return batchRequest.getUserIds().contains(userId);
        }

        if (share.getSharedWithTeam() != null) {
            Long teamId = share.getSharedWithTeam().getId();
            return batchRequest.getTeamIds().contains(teamId);
        }

        return false;
    }

    /**
     * Share a collection with multiple users
     */
    public void shareWithMultipleUsers(BatchShareRequestDTO batchRequest,
                                                                    DocumentRagCollection collection,
                                                                    User user,
                                                                    List<DocumentRagCollectionShareDTO> successful,
                                                                    List<ShareErrorDTO> errors) {
        // Each user is shared on its own, and all get the request's single permission level. An
        // exception for one id becomes a USER error entry carrying the exception message, and the
        // remaining ids still run.
        for (Long userId : batchRequest.getUserIds()) {
            try {
                DocumentRagCollectionShareDTO share = shareWithUser(collection, userId, batchRequest.getPermission(), user);
                successful.add(share);
            } catch (Exception e) {
                errors.add(new ShareErrorDTO("USER", userId, e.getMessage()));
            }
        }
    }

    /**
     * Share a collection with multiple teams
     */
    public void shareWithMultipleTeams(BatchShareRequestDTO batchRequest,
                                                                    DocumentRagCollection collection,
                                                                    User user,
                                                                    List<DocumentRagCollectionShareDTO> successful,
                                                                    List<ShareErrorDTO> errors) {
        // Same per-item handling as for users: a failing team id becomes a TEAM error entry and
        // the loop continues.
        for (Long teamId : batchRequest.getTeamIds()) {
            try {
                DocumentRagCollectionShareDTO share = shareWithTeam(collection, teamId, batchRequest.getPermission(), user);
                successful.add(share);
            } catch (Exception e) {
                errors.add(new ShareErrorDTO("TEAM", teamId, e.getMessage()));
            }
        }
    }

    /**
     * Share a collection with a user
     */
    public DocumentRagCollectionShareDTO shareWithUser(DocumentRagCollection collection,
                                                       Long targetUserId,
                                                       PermissionLevel permission,
                                                       User currentUser) {
        // The checks run in a fixed order. Ownership comes first, so a non-owner gets
        // ForbiddenException before the target is even looked up. Next comes existence
        // (NotFoundException), then the self and account checks (ValidationException). Nothing is
        // saved until all of them pass.
        log.info("Sharing collection {} with user {} by {}",
                collection.getId(), targetUserId, currentUser.getUserName());

        // Verify collection ownership
        if (!collection.isOwnedBy(currentUser)) {
            throw new ForbiddenException("Only the owner can share this collection");
        }

        // Find target user
        User targetUser = userStore.findById(targetUserId)
                .orElseThrow(() -> new NotFoundException("User not found: " + targetUserId));

        // Verify target user is not the owner
        if (targetUser.getId().equals(currentUser.getId())) {
            throw new ValidationException("Cannot share collection with yourself");
        }

        // Verify target user is from the same account
        if (!targetUser.getAccount().getId().equals(currentUser.getAccount().getId())) {
            // Sharing across accounts is refused even for the owner; both users' account ids are
            // compared with equals.
            throw new ValidationException("Cannot share collection with users outside your organization");
        }

        // Check if share already exists
        Optional<DocumentRagCollectionShare> existingShare =
                shareRepository.findByCollectionIdAndSharedWithUserId(collection.getId(), targetUserId);

        DocumentRagCollectionShare share;

        // At most one share per collection and user is looked up. Sharing again with the same user
        // overwrites its permission and refreshes the shared date instead of adding a second row,
        // and leaves visibility unchanged.
        if (existingShare.isPresent()) {
            // Update existing share
            share = existingShare.get();
            PermissionLevel oldPermission = share.getPermissionLevel();
            share.setPermissionLevel(permission);
            share.setSharedDate(LocalDateTime.now());
            share = shareRepository.save(share);
            log.info("Updated share permission for user {} from {} to {}",
                    targetUserId, oldPermission, permission);
        } else {
            // Create new share
            share = DocumentRagCollectionShare.builder()
                    .collection(collection)
                    .sharedWithUser(targetUser)
                    .permissionLevel(permission)
                    .sharedByUser(currentUser)
                    .sharedDate(LocalDateTime.now())
                    .build();

            share = shareRepository.save(share);

            // Update collection visibility to SHARED if it was PRIVATE
            if (collection.getVisibility() == CollectionVisibility.PRIVATE) {
                // Both the in-memory object and the stored row are updated, so later new user
                // shares in the same batch see SHARED and skip this write.
                collection.setVisibility(CollectionVisibility.SHARED);
                collectionRepository.updateCollectionVisibility(collection.getId(), SHARED);
            }

            log.info("Created new share for user {} with permission {}", targetUserId, permission);
        }

        // Publish collection shared event
        eventPublisher.publishCollectionSharedEvent(collection, targetUser, permission);

        return toShareDTO(share);
    }

    /**
     * Share a collection with a team
     */
    public DocumentRagCollectionShareDTO shareWithTeam(DocumentRagCollection collection,
                                                       Long teamId,
                                                       PermissionLevel permission,
                                                       User currentUser) {
        log.info("Sharing collection {} with team {} by {}",
                collection.getId(), teamId, currentUser.getUserName());

        // Verify collection ownership
        if (!collection.isOwnedBy(currentUser)) {
            throw new ForbiddenException("Only the owner can share this collection");
        }

        // Find team
        Team team = teamStore.findById(teamId)
                .orElseThrow(() -> new NotFoundException("Team not found: " + teamId));

        // Verify team is from the same account
        if (!team.getAccountId().equals(currentUser.getAccount().getId())) {
            throw new ValidationException("Cannot share collection with teams outside your organization");
        }

        // Check if share already exists
        Optional<DocumentRagCollectionShare> existingShare =
                shareRepository.findByCollectionIdAndSharedWithTeamId(collection.getId(), teamId);

        // As with users, an existing team share is updated in place and otherwise a new one is
        // created. There is no self check here because the target is a team, and a team's account
        // is read straight from its account id.
        DocumentRagCollectionShare share;

        if (existingShare.isPresent()) {
            // Update existing share
            share = existingShare.get();
            PermissionLevel oldPermission = share.getPermissionLevel();
            share.setPermissionLevel(permission);
            share.setSharedDate(LocalDateTime.now());
            share = shareRepository.save(share);
            log.info("Updated share permission for team {} from {} to {}",
                    teamId, oldPermission, permission);
        } else {
            // Create new share
            share = DocumentRagCollectionShare.builder()
                    .collection(collection)
                    .sharedWithTeam(team)
                    .permissionLevel(permission)
                    .sharedByUser(currentUser)
                    .sharedDate(LocalDateTime.now())
                    .build();

            share = shareRepository.save(share);

            // Update collection visibility to SHARED if it was PRIVATE
            if (collection.getVisibility() == CollectionVisibility.PRIVATE) {
                // Only the stored row changes here; the in-memory collection still reports
                // PRIVATE. Each further new team share for this collection object therefore
                // repeats this update.
                collectionRepository.updateCollectionVisibility(collection.getId(), SHARED);
            }

            log.info("Created new share for team {} with permission {}", teamId, permission);
        }

        // Publish collection shared with team event
        eventPublisher.publishCollectionSharedWithTeamEvent(collection, team, permission);

        return toShareDTO(share);
    }

    /**
     * Convert share entity to DTO
     */
    private DocumentRagCollectionShareDTO toShareDTO(DocumentRagCollectionShare share) {
        // sharedWithId falls back to the team id whenever no user is set, and the permission is
        // exported as the enum constant's name.
        return DocumentRagCollectionShareDTO.builder()
                .id(share.getId())
                .collectionId(share.getCollection().getId())
                .sharedWith(share.getShareTargetName())
                .sharedWithType(share.getShareTargetType())
                .sharedWithId(share.getSharedWithUser() != null
                    ? share.getSharedWithUser().getId()
                    : share.getSharedWithTeam().getId())
                .permissionLevel(share.getPermissionLevel().name())
                .sharedBy(share.getSharedByUser().getUserName())
                .sharedDate(share.getSharedDate())
                .build();
    }

    /**
     * Throws if another user of the same account already has a collection with the name of the collection to share.
     */
    public void validateCollectionName(DocumentRagCollection collectionToShare, User user) throws DocumentRagCollectionShareException {
        // The query receives the collection's name, the user's account id and the user's own id. A
        // true result means the name clashes with a collection of another user in the account, and
        // this method signals that by throwing.
        if (collectionRepository.existsByNameAndUserIdsExcludingOwner(collectionToShare.getName(),
                    user.getAccount().getId(), user.getId())
        ) {
            throw new DocumentRagCollectionShareException(COLLECTION_NAME_VALIDATION_ERROR);
        }

    }

    /**
     * Runs the same query as validateCollectionName but returns true when there is no clash
     * instead of throwing.
     */
    public boolean isCollectionNameValid(String collectionName, User user) {
        return !collectionRepository.existsByNameAndUserIdsExcludingOwner(collectionName,
                user.getAccount().getId(), user.getId());
    }

    public boolean validateUserPermissions(DocumentRagCollection collection, User user) {

        // Three gates apply in order: the SHARE_COLLECTIONS role, then the account's local-file
        // setting when any document is LOCAL, and finally ownership compared by user id.
        if (!userRoleService.isUserThisRole(user.getId(), UserRole.Role.SHARE_COLLECTIONS)) {
            return false;
        }

        // user must be creator of the collection &&
        // if the collection contains LOCAL documents then
        // user must have permission for local file sharing
        boolean collectionContainsLocalFiles = collection.getDocuments()
                                                    .stream()
                                                    .anyMatch(documentRag -> documentRag.getFileSourceEnum().equals(FileSourceEnum.LOCAL));

        // Boolean.FALSE.equals treats a null setting as enabled, so only an explicit false blocks
        // collections that contain LOCAL documents.
        if (collectionContainsLocalFiles && Boolean.FALSE.equals(user.getAccount()
                                                                     .getAccountSettings()
                                                                     .getLocalFileShareEnabled())) {
            return false;
        }

        return collection.getUser().getId().equals(user.getId());
    }

    /**
     * Make the account's collections with LOCAL documents private and remove their shares
     */
    @Transactional
    public void updateLocalFileCollectionsAndRemoveShares(Long accountId) {
        // Two bulk store calls scoped to the account run in order: visibility is set to PRIVATE
        // first, then the shares are deleted. The returned counts are only logged.
        log.info("Updating collections with LOCAL documents to have PRIVATE visibility and removing shares");

        // Update collections that have LOCAL documents to have PRIVATE visibility
        int updatedCollections = documentRagCollectionStore.updateLocalCollectionsToPrivate(accountId);
        log.info("Updated {} collections to PRIVATE visibility", updatedCollections);

        // Delete all shares associated with collections that contain LOCAL documents
        int deletedShares = documentRagCollectionSharesStore.deleteLocalShares(accountId);
        log.info("Deleted {} shares for collections with LOCAL documents", deletedShares);
    }




    /**
     * Returns 200 even when errors is non-empty, so partial failures of a batch are reported in
     * the body rather than through the status code.
     */
    public ResponseEntity<BatchShareResponseDTO> createSuccessResponse(List<DocumentRagCollectionShareDTO> successful,
                                                                        List<ShareErrorDTO> errors) {
        BatchShareResponseDTO response = BatchShareResponseDTO.builder()
                .successful(successful)
                .errors(errors)
                .build();

        return ResponseEntity.ok(response);
    }



    /**
     * Same body as the success response plus the message, sent with 409 Conflict.
     */
    public ResponseEntity<BatchShareResponseDTO> createValidationErrorResponse(List<DocumentRagCollectionShareDTO> successful,
                                                                                List<ShareErrorDTO> errors,
                                                                                String validationMessage){
        BatchShareResponseDTO response = BatchShareResponseDTO.builder()
                .successful(successful)
                .errors(errors)
                .validationMessage(validationMessage)
                .build();

        return ResponseEntity.status(HttpStatus.CONFLICT).body(response);
    }

    public DocumentRagCollectionSharingService(final DocumentRagCollectionStore collectionRepository,
                                                final DocumentRagCollectionShareStore shareRepository,
                                                final UserStore userStore,
                                                final TeamStore teamStore,
                                                final DocumentRagEventPublisher eventPublisher,
                                                final UserRoleService userRoleService,
                                                final DocumentRagCollectionShareStore documentRagCollectionSharesStore,
                                                final DocumentRagCollectionStore documentRagCollectionStore) {
        this.collectionRepository = collectionRepository;
        this.shareRepository = shareRepository;
        this.userStore = userStore;
        this.teamStore = teamStore;
        this.eventPublisher = eventPublisher;
        this.userRoleService = userRoleService;
        this.documentRagCollectionSharesStore = documentRagCollectionSharesStore;
        this.documentRagCollectionStore = documentRagCollectionStore;
    }
}
