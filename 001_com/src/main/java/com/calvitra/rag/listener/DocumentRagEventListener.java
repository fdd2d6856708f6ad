/*
 * Turns each CollectionSharedEvent published through Spring's application events into one saved
 * audit record. The record copies the collection, target, permission and acting user from the
 * event.
 */
package com.calvitra.rag.listener;

import com.calvitra.rag.domain.DocumentRagCollectionShareAudit;
import com.calvitra.rag.dto.CollectionSharedEvent;
import com.calvitra.rag.dto.CollectionSharedType;
import com.calvitra.rag.repository.DocumentRagCollectionShareAuditRepository;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class DocumentRagEventListener {
    private static final Logger log = LoggerFactory.getLogger(DocumentRagEventListener.class);
    private final DocumentRagCollectionShareAuditRepository auditRepository;

    /**
     * For an UNSHARED event, shareTargetType is stored as null while eventType still holds
     * UNSHARED, so a removal record carries no target type; every other type is written to both
     * fields.
     */
    @EventListener
    public void handleCollectionShared(final CollectionSharedEvent event) {

        // Create audit log
        final DocumentRagCollectionShareAudit audit = DocumentRagCollectionShareAudit.builder()
                .collectionId(event.getId())
                .collectionName(event.getName())
                .sharedWithId(event.getSharedWithId())
                .shareTargetType(event.getType() == CollectionSharedType.UNSHARED ? null : event.getType())
                .permissionLevel(event.getPermission())
                .sharedByUserId(event.getUserId())
                .eventType(event.getType())
                .build();

        // Nothing is caught here, so a failed save propagates out of the listener and the debug
        // line is not logged.
        this.auditRepository.save(audit);
        log.debug("Saved audit record for collection share event: {}", event.getType());
    }
}
