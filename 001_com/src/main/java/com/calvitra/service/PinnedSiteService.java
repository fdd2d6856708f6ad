/*
 * Keeps a per-user list of pinned sites in the store. Saving is idempotent per user and site pair,
 * removal deletes by that pair, and listing filters by a host stripped of its scheme. The
 * class-level transaction wraps each public method, so the existence check and the insert in
 * savePinnedSite run in one transaction.
 */
package com.calvitra.service;

import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.domain.UserPinnedSite;
import com.calvitra.domain.UserPinnedSiteStore;

import java.time.Instant;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional
@Slf4j
public class PinnedSiteService {
    private final UserPinnedSiteStore pinnedSiteStore;

    public void savePinnedSite(String userId, Site site) {
        // A pin already present for this user and site id is left untouched and keeps its original
        // pinnedAt; only a missing pair produces a new row.
        pinnedSiteStore.findByUserIdAndSiteId(userId, site.getId()).ifPresentOrElse(
            existingPin -> log.debug("Site {} already pinned for user {}", site.getId(), userId),
            () -> {
                UserPinnedSite newPinnedSite = buildUserPinnedSite(userId, site);
                pinnedSiteStore.save(newPinnedSite);
                log.info("Site {} pinned successfully for user {}", site.getId(), userId);
            }
        );
    }

    /**
     * Takes the site id first and the user id second, while the store call takes them the other
     * way round.
     */
    public void unpinSite(String siteId, String userId) {
        pinnedSiteStore.deleteByUserIdAndSiteId(userId, siteId);
        log.info("Site {} unpinned successfully for user {}", siteId, userId);
    }

    /**
     * A null host throws IllegalArgumentException before any query runs.
     */
    public List<UserPinnedSite> getUserPinnedSites(String userId, String siteHost) {
        return pinnedSiteStore.findByUserIdAndSiteHost(userId, normalizeSiteHost(siteHost));
    }

    private UserPinnedSite buildUserPinnedSite(String userId, Site site) {
        return UserPinnedSite.builder()
            .userId(userId)
            .siteId(site.getId())
            .sitePath(site.getPath())
            .siteHost(site.getHost())
            .siteName(site.getName())
            .lastModified(site.getLastModified())
            .pinnedAt(Instant.now())
            .build();
    }

    private String normalizeSiteHost(String siteHost) {
        if (siteHost == null) {
            throw new IllegalArgumentException("Site host cannot be null");
        }
        return siteHost.replaceFirst("^(http://|https://)", "");
    }
}
