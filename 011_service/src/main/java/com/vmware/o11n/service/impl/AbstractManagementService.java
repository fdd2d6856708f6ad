/*
 * Provides the helpers shared by services that manage versioned server objects. Version histories
 * are found by dunes object id through one injected entity manager. A history is created when
 * absent and otherwise updated in place on the managed row, so the change is written when the
 * persistence context flushes. Content signing hashes the content bytes and stores the hash with
 * its hex checksum under the content id. It can also write that hash into the element's history
 * XML. Access rights are removed row by row through the overridable delete, and writeInLog records
 * an informational event tagged with the element and the current user.
 */
package com.vmware.o11n.service.impl;

import ch.dunes.model.URIGenerator;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementContent;
import ch.dunes.workflow.engine.mbean.notification.jms.DunesObjectJMSNotificationHelper;

import com.vmware.o11n.security.ServerSecurityContext;
import com.vmware.o11n.security.support.SecurityContextHolder;
import com.vmware.o11n.service.domain.VmoAccessrights;
import com.vmware.o11n.service.domain.VmoContentsignature;
import com.vmware.o11n.service.domain.VmoVersionhistory;
import com.vmware.o11n.service.logging.ILoggingService;
import com.vmware.o11n.service.repository.AccessRightsRepository;
import com.vmware.o11n.service.repository.ContentSignatureRepository;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * What the management services of versioned objects share: access rights, version histories,
 * content signatures, change notifications and log events.
 */
public abstract class AbstractManagementService {
    /**
     * getClass() names the logger after the concrete subclass, so entries show which service wrote
     * them.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /** severity of informational log events */
    private static final int LOG_INFO = 0;

    @Autowired
    protected DunesObjectJMSNotificationHelper jmsHelper;

    @Autowired
    private AccessRightsRepository accessRightsRepository;

    @Autowired
    private ContentSignatureRepository contentSignatureRepository;

    @Autowired
    private ILoggingService loggingService;

    /**
     * A container-managed entity manager; version history rows go through it directly rather than
     * through a repository.
     */
    @PersistenceContext
    private EntityManager entityManager;

    protected Collection<VmoAccessrights> findAccessRightsByOnwerId(String ownerId) {
        return accessRightsRepository.findByDunesObjectId(ownerId);
    }

    protected void deleteAccessRights(String ownerId) {
        // Each right passes through delete(), so an override of delete sees every row removed. An
        // owner with no rights does nothing.
        for (VmoAccessrights ar : findAccessRightsByOnwerId(ownerId)) {
            delete(ar);
        }
    }

    protected void delete(VmoAccessrights ar) {
        accessRightsRepository.delete(ar);
    }

    /**
     * Starts an empty version history for a new object.
     */
    protected void insertVersionHistory(String dunesObjectId) {
        VersionHistory vh = new VersionHistory();
        vh.setDunesObjectId(dunesObjectId);
        // If a row already exists for this id, its XML is overwritten rather than a second row
        // being added.
        storeVersionHistory(dunesObjectId, vh);
    }

    protected void insertNewVersionHistory(String dunesObjectId, VersionHistory vh) {
        // The given history is modified: it is rebound to this id before being stored, so a
        // history taken from another object is saved under this one.
        vh.setDunesObjectId(dunesObjectId);
        storeVersionHistory(dunesObjectId, vh);
    }

    /**
     * Replaces the object's history by the imported one.
     */
    protected void importVersionHistory(String dunesObjectId, VersionHistory vh) {
        vh.setDunesObjectId(dunesObjectId);
        storeVersionHistory(dunesObjectId, vh);
    }

    protected void deleteVersionHistoryForDunesObject(String dunesObjectId, String dunesObjectType, String deletedBy) {
        // A missing history is not an error; nothing is removed or logged.
        VmoVersionhistory row = findVersionHistory(dunesObjectId);
        if (row != null) {
            entityManager.remove(row);
            // Without deletedBy the message simply ends after the id.
            log.debug("Version history of {} '{}' deleted{}", dunesObjectType, dunesObjectId, deletedBy != null ? " by " + deletedBy : "");
        }
    }

    /**
     * Signs the content (SHA-256 of its data); with updateHistory the signature also becomes the
     * last content signature of the element's version history.
     */
    protected void signContent(ResourceElementContent content, boolean updateHistory) {
        // Null content is hashed as zero bytes, so such content still gets a signature instead of
        // failing.
        byte[] data = content.getContent() != null ? content.getContent() : new byte[0];
        // SHA-256 yields 32 bytes, so the checksum stored below is 64 hex characters.
        byte[] signature = DigestUtils.sha256(data);
        // The signature is keyed by the content row's id, while the history below is keyed by the
        // resource element's id.
        createOrUpdateContentSignature(new ContentSignature(signature), content.getId());
        if (updateHistory) {
            // If the element has no history row, the signature is still stored but no history is
            // touched.
            VmoVersionhistory row = findVersionHistory(content.getResourceElementId());
            if (row != null) {
                // Existing XML is parsed so the rest of the history is kept and only the last
                // signature changes. An empty column starts a fresh history.
                VersionHistory vh = row.getXmlContent() != null ? VersionHistory.newWithXmlContent(row.getXmlContent()) : new VersionHistory();
                vh.setDunesObjectId(content.getResourceElementId());
                vh.setLastContentSignature(signature);
                // There is no explicit save: the row came from the entity manager, so the new XML
                // is written at flush.
                row.setXmlContent(vh.getXmlContent());
            }
        }
    }

    /**
     * Stores the signature of a content row; an absent or empty signature stores nothing.
     */
    protected void createOrUpdateContentSignature(ContentSignature sig, String contentId) {
        if (sig == null || sig.getSignature() == null || sig.getSignature().length == 0) {
            return;
        }
        // At most one signature row is used per content id; an existing one is updated, otherwise
        // a new row is created.
        VmoContentsignature row = contentSignatureRepository.findByDunesObjectId(contentId);
        if (row == null) {
            row = new VmoContentsignature();
            row.setDunesObjectId(contentId);
        }
        row.setSignature(sig.getSignature());
        // Lowercase hex of the same bytes; for example, bytes 0x0A 0xFF give "0aff".
        row.setChecksum(Hex.encodeHexString(sig.getSignature()));
        contentSignatureRepository.save(row);
    }

    /**
     * An informational log event on the element, by the user of the current call.
     */
    protected void writeInLog(ResourceElement resElt, String shortDescription, String longDescription) {
        ServerSecurityContext context = SecurityContextHolder.currentSecurityConext();
        // The user name is null when there is no security context or no user token. Otherwise the
        // principal is turned into text with String.valueOf.
        String userName = context != null && context.getUserToken() != null ? String.valueOf(context.getUserToken().getPrincipal()) : null;
        // Severity 0 marks the event informational. The element's URI and id are stored as
        // originator, so the event can later be found or purged by that originator id.
        loggingService.insertLogEvent(LOG_INFO, shortDescription, longDescription, URIGenerator.toUri(resElt).toString(), userName,
                resElt.getId());
    }

    /**
     * Creates or updates the history row for the id. Only a new row needs persist; an existing
     * managed row is changed in place.
     */
    private void storeVersionHistory(String dunesObjectId, VersionHistory vh) {
        VmoVersionhistory row = findVersionHistory(dunesObjectId);
        if (row == null) {
            row = new VmoVersionhistory();
            row.setDunesObjectId(dunesObjectId);
            row.setXmlContent(vh.getXmlContent());
            entityManager.persist(row);
        } else {
            row.setXmlContent(vh.getXmlContent());
        }
    }

    /**
     * The query has no ordering. When several rows share the id, the first one returned is used;
     * with none, the result is null.
     */
    private VmoVersionhistory findVersionHistory(String dunesObjectId) {
        List<VmoVersionhistory> rows = entityManager
                .createQuery("from VmoVersionhistory v where v.dunesObjectId = :id", VmoVersionhistory.class)
                .setParameter("id", dunesObjectId).getResultList();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
