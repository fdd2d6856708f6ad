/*
 * Gives each account a per-entity exclusive lock, held under a user's email. lockEntity looks up
 * the row for the account and entity, then either creates it with the caller as owner or passes it
 * to updateLockEntry. That step claims a free row, does nothing if the caller already holds it,
 * and throws LockEntityException if someone else does. unlockEntity clears the owner and timestamp
 * only for the holder, while addLockInfoIntoJson and the getters report lock state to callers.
 */
package com.calvitra.locksystem.service;

import com.calvitra.domain.User;
import com.calvitra.exceptions.LockEntityException;
import com.calvitra.locksystem.domain.AccountLockEntity;
import com.calvitra.locksystem.domain.AccountLockEntityDAO;
import com.calvitra.locksystem.domain.AccountLockEntityId;

import java.sql.Timestamp;
import java.util.Optional;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AccountLockEntityService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccountLockEntityService.class);

    private final AccountLockEntityDAO accountLockEntityDAO;

    /**
     * Runs a single bulk update keyed by the user's account id and email, so other users and
     * accounts are unaffected; sessionUser and its account must be non-null.
     */
    public void releaseAllLocksForTheCurrentUser(final User sessionUser) {
        LOGGER.info("Releasing all locks for the current user");
        accountLockEntityDAO.releaseAllLocksForTheCurrentUser(sessionUser.getAccount().getId(),
                sessionUser.getUserEmail());
    }

    /**
     * Writes three lock-status keys into the given JSON object, overwriting any values already
     * stored under those names.
     */
    public void addLockInfoIntoJson(final JSONObject json,
                                    final Long accountId,
                                    final String entity,
                                    final String sessionUserEmail) {

        // These defaults cover both a missing row and a released row with a null owner, so callers
        // always see all three keys.
        json.put("isLockedByDifferentUser", false);
        json.put("isCurrentUserLockOwner", false);
        json.put("lockedByUser", "");

        Optional<AccountLockEntity> accountLockEntity =
                accountLockEntityDAO.findByIdAccountIdAndIdEntity(accountId, entity);
        if (accountLockEntity.isPresent()) {
            AccountLockEntity lockEntity = accountLockEntity.get();
            if (lockEntity.getLockOwner() != null) {

                // Once an owner exists the two flags are always opposites; for example, owner a@x
                // with session b@x gives true, false and lockedByUser a@x. A null sessionUserEmail
                // counts as a different user.
                boolean isLockedByDifferentUser = !lockEntity.getLockOwner().equals(sessionUserEmail);
                boolean isCurrentUserLockOwner = lockEntity.getLockOwner().equals(sessionUserEmail);

                json.put("isLockedByDifferentUser", isLockedByDifferentUser);
                json.put("isCurrentUserLockOwner", isCurrentUserLockOwner);
                json.put("lockedByUser", lockEntity.getLockOwner());
            }
        }
    }

    /**
     * Takes the lock for the session user's account, or keeps it if the user already holds it;
     * throws LockEntityException when another user holds it.
     */
    public void lockEntity(final User sessionUser, final String entity)
            throws LockEntityException {

        Long accountId = sessionUser.getAccount().getId();
        String sessionUserEmail = sessionUser.getUserEmail();

        LOGGER.info("Locking entity {} for account {} and user {}", entity, accountId, sessionUserEmail);

        Optional<AccountLockEntity> data = accountLockEntityDAO.findByIdAccountIdAndIdEntity(accountId, entity);
        if (data.isPresent()) {
            AccountLockEntity accountLockEntity = data.get();
            updateLockEntry(accountLockEntity, sessionUserEmail);
        } else {
            createLockEntry(entity, accountId, sessionUserEmail);
        }
    }

    /**
     * Handles an existing row: claims it when free, returns silently when the caller already owns
     * it, and otherwise throws without changing the row.
     */
    private void updateLockEntry(AccountLockEntity accountLockEntity, String sessionUserEmail)
            throws LockEntityException {

        String entity = accountLockEntity.getId().getEntity();
        String lockOwner = accountLockEntity.getLockOwner();
        // A null owner marks a released lock, since unlocking and both bulk release queries set it
        // back to null.
        boolean lockIsAvailable = lockOwner == null;

        if (lockIsAvailable) {
            // The row is claimed only while it is still free, so of two requests that both read it
            // free just one gets it; lastLockOwner is set too and never cleared on unlock, so it
            // names whoever held the entity most recently.
            Long accountId = accountLockEntity.getId().getAccountId();
            int claimed = accountLockEntityDAO.claimFreeLock(accountId, entity, sessionUserEmail,
                    new Timestamp(System.currentTimeMillis()));
            if (claimed == 0) {
                lockOwner = accountLockEntityDAO.findLockOwner(accountId, entity).orElse(null);
                if (!sessionUserEmail.equals(lockOwner)) {
                    String errorMessage = String.format("Entity %s is locked by another user %s", entity, lockOwner);
                    LOGGER.error(errorMessage);
                    throw new LockEntityException(errorMessage, lockOwner);
                }
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.info("Entity {} was locked by user {}", entity, sessionUserEmail);
            }
        } else if (!lockOwner.equals(sessionUserEmail)) {
            String errorMessage = String.format("Entity %s is locked by another user %s", entity, lockOwner);
            LOGGER.error(errorMessage);
            throw new LockEntityException(errorMessage, lockOwner);
        }
    }

    /**
     * Inserts the first row for this account and entity, with the caller as both current and last
     * owner.
     */
    private void createLockEntry(String entity, Long accountId, String sessionUserEmail) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.info("Creating lock entry for entity {} and account {}", entity, accountId);
        }
        AccountLockEntity lockEntry = AccountLockEntity.builder()
                .id(
                        AccountLockEntityId.builder()
                                .accountId(accountId)
                                .entity(entity).build()
                )
                .lockOwner(sessionUserEmail)
                .lastLockOwner(sessionUserEmail)
                .lockCreated(new Timestamp(System.currentTimeMillis()))
                .build();

        accountLockEntityDAO.save(lockEntry);
    }

    /**
     * Releases the caller's lock. A missing row or an already free lock returns quietly; only a
     * lock held by another user throws.
     */
    public void unlockEntity(final User sessionUser, final String entity)
            throws LockEntityException {

        Long accountId = sessionUser.getAccount().getId();
        String sessionUserEmail = sessionUser.getUserEmail();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.info("Unlocking entity {} for account {} and user {}", entity, accountId, sessionUserEmail);
        }

        Optional<AccountLockEntity> data = accountLockEntityDAO.findByIdAccountIdAndIdEntity(accountId, entity);
        if (data.isPresent()) {

            AccountLockEntity accountLockEntity = data.get();
            String lockOwner = accountLockEntity.getLockOwner();

            // Only the owner and timestamp are cleared; the row and lastLockOwner remain, so the
            // next lockEntity call goes through updateLockEntry.
            if (lockOwner != null && lockOwner.equals(sessionUserEmail)) {
                accountLockEntity.setLockOwner(null);
                accountLockEntity.setLockCreated(null);
                accountLockEntityDAO.save(accountLockEntity);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.info("Entity {} was unlocked by user {}", entity, sessionUserEmail);
                }
            } else if (lockOwner != null) {
                String errorMessage = String.format("Entity %s could not be unlocked as the lock owner is " +
                        "different of the current user. Current user %s - Lock owner %s", entity, sessionUserEmail, lockOwner);
                LOGGER.error(errorMessage);
                throw new LockEntityException(errorMessage, lockOwner);
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.info("Entity {} could not be unlocked as the lock was never created", entity);
                }
            }
        }
    }

    /**
     * Returns the entity name the user holds in their account, or null when sessionUser is null or
     * the user holds no lock.
     */
    public String getCurrentLockForTheUser(final User sessionUser) {

        if (sessionUser != null) {
            Long accountId = sessionUser.getAccount().getId();
            String sessionUserEmail = sessionUser.getUserEmail();

            // The lookup is by owner rather than entity, so whichever entity of this account the
            // email holds is the one returned.
            Optional<AccountLockEntity> data =
                    accountLockEntityDAO.findByLockOwnerAndAccountId(sessionUserEmail, accountId);
            if (data.isPresent()) {
                AccountLockEntity accountLockEntity = data.get();
                return accountLockEntity.getId().getEntity();
            }
        }
        return null;
    }

    /**
     * Returns the raw row, which may exist with a null owner if the lock was released.
     */
    public Optional<AccountLockEntity> getCurrentLockForAccount(Long accountId, String entity) {
        return accountLockEntityDAO.findByIdAccountIdAndIdEntity(accountId, entity);
    }

    /**
     * Spring supplies the repository through this constructor, since it is the only one declared.
     */
    public AccountLockEntityService(final AccountLockEntityDAO accountLockEntityDAO) {
        this.accountLockEntityDAO = accountLockEntityDAO;
    }
}
