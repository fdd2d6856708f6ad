/*
 * Spring Data repository for UserPinnedSite that derives its lookup, delete and host filter from
 * the method names over userId, siteId and siteHost.
 */
package com.calvitra.domain;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserPinnedSiteStore extends JpaRepository<UserPinnedSite, Long> {

    Optional<UserPinnedSite> findByUserIdAndSiteId(String userId, String siteId);

    void deleteByUserIdAndSiteId(String userId, String siteId);

    List<UserPinnedSite> findByUserIdAndSiteHost(String userId, String siteHost);
}
