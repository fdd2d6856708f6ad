/*
 * A contract for entities whose locks are released for one user or all at once.
 */
package com.calvitra.domain;

public interface LockableEntity {
    void releaseLock(Long userId);
    void releaseAllLocks();
}
