/*
 * JPA entity for one grant of a collection to exactly one user or exactly one team, at a
 * permission level that defaults to READ_ONLY. validateShareTarget enforces the single target
 * before every insert and update. The two getShareTarget methods report which target is set.
 */
package com.calvitra.rag.domain;

import com.calvitra.domain.Team;
import com.calvitra.domain.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.CreationTimestamp;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "document_rag_collection_shares")
public class DocumentRagCollectionShare {

  /**
   * allocationSize 1 means each insert takes its id straight from the database sequence, with no
   * ids reserved ahead.
   */
  @Id
  @GeneratedValue(
      strategy = GenerationType.SEQUENCE,
      generator = "document_rag_collection_shares_id_seq")
  @SequenceGenerator(
      name = "document_rag_collection_shares_id_seq",
      sequenceName = "document_rag_collection_shares_id_seq",
      allocationSize = 1)
  private Long id;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "collection_id", nullable = false)
  private DocumentRagCollection collection;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "shared_with_user_id")
  private User sharedWithUser;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "shared_with_team_id")
  private Team sharedWithTeam;

  /**
   * The READ_ONLY default applies to objects made with the no-argument constructor or the builder.
   */
  @Builder.Default
  @Enumerated(EnumType.STRING)
  @Column(name = "permission_level", nullable = false)
  private PermissionLevel permissionLevel = PermissionLevel.READ_ONLY;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "shared_by_user_id")
  private User sharedByUser;

  /**
   * Hibernate fills this when the row is inserted.
   */
  @CreationTimestamp
  @Column(name = "shared_date")
  private LocalDateTime sharedDate;

  /**
   * Rejects both the case with no target and the case with both targets, even though the message
   * only mentions both. The exception aborts the persist or flush.
   */
  @PrePersist
  @PreUpdate
  private void validateShareTarget() {
    if ((sharedWithUser == null && sharedWithTeam == null)
        || (sharedWithUser != null && sharedWithTeam != null)) {
      throw new IllegalStateException("Share must be with either a user or a team, not both");
    }
  }

  /**
   * Checks the user before the team. Returns null only for an unsaved share with neither set,
   * since validation blocks that state from being stored.
   */
  public String getShareTargetName() {
    if (sharedWithUser != null) {
      return sharedWithUser.getUserName();
    }
    if (sharedWithTeam != null) {
      return sharedWithTeam.getTeamName();
    }
    return null;
  }

  /**
   * Uses the same order as getShareTargetName, so the type always matches the name returned there.
   */
  public String getShareTargetType() {
    if (sharedWithUser != null) {
      return "USER";
    }
    if (sharedWithTeam != null) {
      return "TEAM";
    }
    return null;
  }
}
