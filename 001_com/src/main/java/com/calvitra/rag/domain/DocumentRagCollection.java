/*
 * JPA entity for a named, soft-deletable group of documents, owned by a user or by an account
 * alone, that can be shared with users and teams. canAccess, canEdit and getUserPermissionLevel
 * all check isOwnedBy first and then scan the share rows, matching a share by user id or by the
 * user's team id. Creation and update times are set only by the persistence lifecycle callbacks.
 * The document lookups scan the loaded documents set and throw NoSuchElementException when nothing
 * matches.
 */
package com.calvitra.rag.domain;

import com.calvitra.domain.Account;
import com.calvitra.domain.User;
import com.calvitra.uploader.domain.FileSourceEnum;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "DOCUMENT_RAG_COLLECTION")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DocumentRagCollection implements Serializable {

  @Serial private static final long serialVersionUID = 1905122041950251207L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "NAME", nullable = false)
  private String name;

  /**
   * Inverse side of the many-to-many (mappedBy "collections"), so the join rows follow
   * DocumentRag's collections set, not this one. Builder.Default keeps the set non-null for
   * builder-made objects too.
   */
  @ManyToMany(mappedBy = "collections", fetch = FetchType.LAZY)
  @Builder.Default private Set<DocumentRag> documents = new HashSet<>();

  /**
   * No setter, so onCreate is the only code that assigns this.
   */
  @Setter(AccessLevel.NONE)
  @Column(name = "CREATION_DATE", nullable = false)
  private LocalDateTime creationDate;

  @Column(name = "LAST_UPDATE_DATE", nullable = false)
  private LocalDateTime lastUpdateDate;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "USER_ID")
  private User user;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "ACCOUNT_ID")
  private Account account;

  /**
   * A non-null value marks the collection as soft-deleted (see isDeleted).
   */
  @Column(name = "DELETED_AT")
  private LocalDateTime deletedAt;

  @Column(name = "DELETED_BY_USER_ID")
  private Long deletedByUserId;

  @Enumerated(EnumType.STRING)
  @Column(name = "STATUS", nullable = false)
  private DocumentRagCollectionStatus status;

  @Enumerated(EnumType.STRING)
  @Column(name = "visibility", nullable = false)
  @Builder.Default private CollectionVisibility visibility = CollectionVisibility.PRIVATE;

  /**
   * Cascade ALL with orphanRemoval means shares are saved and deleted along with the collection,
   * and a share removed from this set has its row deleted. There is no setter, so the managed set
   * instance is kept and changed in place.
   */
  @Setter(AccessLevel.NONE)
  @OneToMany(
      mappedBy = "collection",
      cascade = CascadeType.ALL,
      orphanRemoval = true,
      fetch = FetchType.LAZY)
  @Builder.Default private Set<DocumentRagCollectionShare> shares = new java.util.HashSet<>();

  /**
   * An account-owned collection has no user, so this is false for everyone. The argument must be
   * non-null, and ids are compared by value with equals.
   */
  public boolean isOwnedBy(User user) {
    return this.user != null && this.user.getId().equals(user.getId());
  }

  public boolean isDeleted() {
    return deletedAt != null;
  }

  public boolean isOwnedByAccount() {
    return user == null && account != null;
  }

  /**
   * Any matching share grants access whatever its permission level. Direct user shares are checked
   * before team shares.
   */
  public boolean canAccess(User user) {
    if (isOwnedBy(user)) {
      return true;
    }

    if (shares != null) {
      if (checkUserShares(user)) {
        return true;
      }
      return checkTeamShares(user);
    }

    return false;
  }

  private boolean checkUserShares(User user) {
    for (DocumentRagCollectionShare share : shares) {
      if (share.getSharedWithUser() != null
          && share.getSharedWithUser().getId().equals(user.getId())) {
        return true;
      }
    }
    return false;
  }

  /**
   * A user with no team never matches, because Long.equals(null) is false.
   */
  private boolean checkTeamShares(User user) {
    for (DocumentRagCollectionShare share : shares) {
      if (share.getSharedWithTeam() != null
          && share.getSharedWithTeam().getId().equals(user.getTeamId())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Write access needs ownership or a READ_WRITE share that matches the user directly or through
   * their team.
   */
  public boolean canEdit(User user) {
    if (isOwnedBy(user)) {
      return true;
    }

    return hasReadWritePermission(user);
  }

  private boolean hasReadWritePermission(User user) {
    if (shares == null) {
      return false;
    }

    return shares.stream()
        .anyMatch(share -> isReadWriteShare(share) && userCanAccessShare(user, share));
  }

  private boolean isReadWriteShare(DocumentRagCollectionShare share) {
    return share.getPermissionLevel() == PermissionLevel.READ_WRITE;
  }

  private boolean userCanAccessShare(User user, DocumentRagCollectionShare share) {
    return isSharedWithUser(user, share) || isSharedWithUserTeam(user, share);
  }

  private boolean isSharedWithUser(User user, DocumentRagCollectionShare share) {
    return share.getSharedWithUser() != null
        && share.getSharedWithUser().getId().equals(user.getId());
  }

  private boolean isSharedWithUserTeam(User user, DocumentRagCollectionShare share) {
    return share.getSharedWithTeam() != null
        && user.getTeamId() != null
        && share.getSharedWithTeam().getId().equals(user.getTeamId());
  }

  /**
   * Returns OWNER for the owner and READ_WRITE as soon as any matching share has it. Otherwise it
   * returns the level of the last matching share in set iteration order, or null when nothing
   * matches. For example, a READ_ONLY team share plus a READ_WRITE user share gives READ_WRITE in
   * either order.
   */
  public PermissionLevel getUserPermissionLevel(User user) {
    if (isOwnedBy(user)) {
      return PermissionLevel.OWNER;
    }

    PermissionLevel highestPermission = null;

    if (shares != null) {
      for (DocumentRagCollectionShare share : shares) {
        if ((share.getSharedWithUser() != null
                && share.getSharedWithUser().getId().equals(user.getId()))
            || (share.getSharedWithTeam() != null
                && user.getTeamId() != null
                && share.getSharedWithTeam().getId().equals(user.getTeamId()))) {
          if (share.getPermissionLevel() == PermissionLevel.READ_WRITE) {
            return PermissionLevel.READ_WRITE;
          }
          highestPermission = share.getPermissionLevel();
        }
      }
    }

    return highestPermission;
  }

  /**
   * Runs once before the first insert, so both dates start at creation time.
   */
  @PrePersist
  protected void onCreate() {
    creationDate = LocalDateTime.now();
    lastUpdateDate = LocalDateTime.now();
  }

  /**
   * Runs before each update that flushes a change, keeping lastUpdateDate current.
   */
  @PreUpdate
  protected void onUpdate() {
    lastUpdateDate = LocalDateTime.now();
  }

  /**
   * Goes through the getter, so reading it loads the lazy documents set.
   */
  public DocumentRag getDocumentById(Long documentId) {
    return getDocuments().stream()
        .filter(doc -> Objects.equals(doc.getId(), documentId))
        .findFirst()
        .orElseThrow();
  }

  public DocumentRag getDocumentByFileName(String fileName) {
    return getDocuments().stream()
        .filter(doc -> Objects.equals(doc.getName(), fileName))
        .findFirst()
        .orElseThrow();
  }

  /**
   * Names are compared with Objects.equals, so a null fileName matches documents with a null name.
   * The source must also be equal.
   */
  public DocumentRag getDocumentByFileNameAndSource(String fileName, FileSourceEnum source) {
    return getDocuments().stream()
        .filter(
            doc ->
                Objects.equals(doc.getName(), fileName) && doc.getFileSourceEnum().equals(source))
        .findFirst()
        .orElseThrow();
  }

  /**
   * Changes only this inverse-side set; removing the join row also needs the document's
   * collections set to be changed.
   */
  public void removeDocument(DocumentRag documentRag) {
    documents.remove(documentRag);
  }
}
