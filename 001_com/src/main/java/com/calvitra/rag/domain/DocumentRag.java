/*
 * JPA entity for a stored document, tied to an owning user and/or account and linked many-to-many
 * to collections through a mapping table. Deletion is soft: a deletion timestamp and the deleting
 * user's id are set and the row stays. The id and creation date have no setters; the database
 * generates the id and onCreate stamps the creation date before the first insert. addCollection
 * keeps both sides of the collection link in step in memory.
 */
package com.calvitra.rag.domain;

import com.calvitra.domain.Account;
import com.calvitra.domain.User;
import com.calvitra.uploader.domain.FileSourceEnum;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Entity
@Table(name = "DOCUMENT_RAG")
public class DocumentRag implements Serializable {
  @Serial private static final long serialVersionUID = 2405172041950251807L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Setter(AccessLevel.NONE)
  private Long id;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "USER_ID")
  private User user;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "ACCOUNT_ID")
  private Account account;

  @Column(name = "DELETED_AT")
  private LocalDateTime deletedAt;

  @Column(name = "DELETED_BY_USER_ID")
  private Long deletedByUserId;

  @Column(name = "NAME", nullable = false)
  private String name;

  @Column(name = "HASH", nullable = false, length = 64)
  private String hash;

  @Enumerated(EnumType.STRING)
  @Column(name = "FILE_SOURCE", nullable = false)
  private FileSourceEnum fileSourceEnum;

  @Column(name = "PATH", nullable = false)
  private String path;

  @Column(name = "SHAREPOINT_HOST", nullable = false)
  private String sharepointSiteHost;

  @Column(name = "SHAREPOINT_PATH", nullable = false)
  private String sharepointSitePath;

  @Column(name = "CREATION_DATE", nullable = false, updatable = false)
  @Setter(AccessLevel.NONE)
  private LocalDateTime creationDate;

  @Column(name = "LAST_USED")
  private LocalDateTime lastUsed;

  /**
   * Because the field is transient, the column mapping has no effect and the bytes are held only
   * in memory, never saved.
   */
  @Transient
  @Column(name = "FILE_CONTENT")
  private byte[] fileContent;

  @ManyToMany(fetch = FetchType.LAZY)
  @JoinTable(
      name = "DOCUMENT_RAG_COLLECTION_MAPPING",
      joinColumns = @JoinColumn(name = "DOCUMENT_RAG_ID"),
      inverseJoinColumns = @JoinColumn(name = "DOCUMENT_RAG_COLLECTION_ID"))
  @Builder.Default
  private Set<DocumentRagCollection> collections = new HashSet<>();

  @PrePersist
  protected void onCreate() {
    // Runs once before insert; updatable = false stops later updates from rewriting the value.
    this.creationDate = LocalDateTime.now();
  }

  public void addCollection(DocumentRagCollection collection) {
    // The inverse side is updated too, so both in-memory views agree before flush; the
    // collection's document set must be non-null.
    collection.getDocuments().add(this);
    this.collections.add(collection);
  }

  public boolean isDeleted() {
    // Non-null deletedAt marks a soft-deleted record.
    return deletedAt != null;
  }

  public boolean isOwnedByAccount() {
    // True only when no user is set but an account is.
    return user == null && account != null;
  }

  public boolean isOwnedBy(User user) {
    // Matches on ids, not object identity; the argument must be non-null, and a stored user with a
    // null id would throw.
    return this.user != null && this.user.getId().equals(user.getId());
  }
}
