/*
 * Whether a collection is shared with a user, a team, or nobody.
 */
package com.calvitra.rag.dto;

public enum CollectionSharedType {
    SHARED_WITH_USER,
    SHARED_WITH_TEAM,
    UNSHARED
}
