/*
 * Application event published when a collection is shared or unshared; the listener writes it to
 * the share audit. For UNSHARED the target id and permission are null.
 */
package com.calvitra.rag.dto;

import com.calvitra.rag.domain.PermissionLevel;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CollectionSharedEvent {
    private final Long id;
    private final String name;
    private final Long userId;
    private final Long sharedWithId;
    private final PermissionLevel permission;
    private final CollectionSharedType type;
}
