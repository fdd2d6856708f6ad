/*
 * Stores one site a user has pinned, under a database-generated id, with the site's id, path, host
 * and display name plus two timestamps. Lombok generates the getters, a builder backed by the
 * protected all-arguments constructor, and the no-argument constructor JPA needs. There are no
 * setters, so values come only from the builder or from JPA.
 */
package com.calvitra.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.Instant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@NoArgsConstructor
@ToString(callSuper = true)
@Entity
@Table(name = "user_pinned_sites")
public class UserPinnedSite implements Serializable {

    /**
     * IDENTITY leaves id null until the row is inserted, so a built but unsaved instance has no
     * id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private String userId;

    @Column(nullable = false)
    private String siteId;

    @Column(nullable = false)
    private String sitePath; // e.g., "/sites/TestSite"

    @Column(nullable = false)
    private String siteHost; // base host, e.g., "tenant.sharepoint.example"

    @Column(nullable = false)
    private String siteName; // site's human-friendly name

    /**
     * Both timestamps are non-null columns, and the builder supplies no defaults, so callers must
     * set them before saving.
     */
    @Column(nullable = false)
    private Instant lastModified;

    @Column(nullable = false)
    private Instant pinnedAt;

}
