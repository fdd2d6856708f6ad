/*
 * Turns collection sharing changes into CollectionSharedEvent objects and hands them to Spring's
 * ApplicationEventPublisher, so listeners react without the sharing code calling them directly.
 * Each method copies the collection's id, name and owning user's id. It then fills the target id
 * and permission level according to the kind of change and tags the event with a
 * CollectionSharedType. Apart from the injected publisher the class holds no state, so the methods
 * can be called in any order.
 */
package com.calvitra.rag.publisher;

import com.calvitra.domain.Team;
import com.calvitra.domain.User;
import com.calvitra.rag.domain.DocumentRagCollection;
import com.calvitra.rag.domain.PermissionLevel;
import com.calvitra.rag.dto.CollectionSharedEvent;
import com.calvitra.rag.dto.CollectionSharedType;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class DocumentRagEventPublisher {

    private final ApplicationEventPublisher eventPublisher;

    /**
     * Publish a collection share event when a collection is shared with a user
     * 
     * @param collection The collection being shared
     * @param sharedWithUser The user the collection is shared with
     * @param permissionLevel The permission level granted
     */
    public void publishCollectionSharedEvent(DocumentRagCollection collection, User sharedWithUser, PermissionLevel permissionLevel) {
        // The owner's id is read through collection.getUser(), so the collection must have a
        // non-null user; the recipient user's id fills the target slot.
        CollectionSharedEvent event = new CollectionSharedEvent(
                collection.getId(),
                collection.getName(),
                collection.getUser().getId(),
                sharedWithUser.getId(),
                permissionLevel,
                CollectionSharedType.SHARED_WITH_USER
        );
        
        eventPublisher.publishEvent(event);
    }
    
    /**
     * Publish a collection unshared event when a collection is no longer shared
     * 
     * @param collection The collection being unshared
     */
    public void publishCollectionUnsharedEvent(DocumentRagCollection collection) {
        // Both the target id and the permission level are null here, so listeners must check for
        // the UNSHARED type before reading either field.
        CollectionSharedEvent event = new CollectionSharedEvent(
                collection.getId(),
                collection.getName(),
                collection.getUser().getId(),
                null, // No user ID when unshared
                null, // No permission level when unshared
                CollectionSharedType.UNSHARED
        );
        
        eventPublisher.publishEvent(event);
    }
    
    /**
     * Publish a collection shared with team event when a collection is shared with a team
     * 
     * @param collection The collection being shared
     * @param team The team the collection is shared with
     * @param permissionLevel The permission level granted
     */
    public void publishCollectionSharedWithTeamEvent(DocumentRagCollection collection, Team team, PermissionLevel permissionLevel) {
        // The team's id goes into the same slot that holds a user's id for user shares, so only
        // the SHARED_WITH_TEAM type tells listeners which kind of id it is.
        CollectionSharedEvent event = new CollectionSharedEvent(
                collection.getId(),
                collection.getName(),
                collection.getUser().getId(),
                team.getId(),
                permissionLevel,
                CollectionSharedType.SHARED_WITH_TEAM
        );
        
        eventPublisher.publishEvent(event);
    }
    
}
