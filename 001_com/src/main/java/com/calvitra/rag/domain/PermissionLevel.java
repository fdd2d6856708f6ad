/*
 * Access levels that a collection share can grant.
 */
package com.calvitra.rag.domain;

public enum PermissionLevel {
    READ_ONLY,
    READ_WRITE,
    OWNER
}
