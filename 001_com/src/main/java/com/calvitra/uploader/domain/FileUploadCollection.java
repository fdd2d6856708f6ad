/*
 * JPA entity that groups one user's uploaded files into a batch with a status and an optional link
 * to a RAG document collection; saving or deleting the batch cascades to both.
 */
package com.calvitra.uploader.domain;

import com.calvitra.domain.User;
import com.calvitra.rag.domain.DocumentRagCollection;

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
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

@Entity(name = "FileUploadCollection")
@Table(name = "FILE_UPLOAD_COLLECTION")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileUploadCollection implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Assigned by the database identity column, so it stays null until the row is inserted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Setter
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "USER_ID", nullable = false)
  private User user;

  /**
   * Stored as the constant's name, so renaming a constant strands existing rows.
   */
  @Setter
  @Enumerated(EnumType.STRING)
  @Column(name = "STATUS", nullable = false)
  private UploadCollectionStatus status;

  @Column(name = "CREATION_DATE", nullable = false)
  private LocalDateTime creationDate;

  /**
   * Mapped by FileUpload.collection; files dropped from this list are deleted, not just unlinked.
   */
  @Setter
  @OneToMany(mappedBy = "collection", cascade = CascadeType.ALL, orphanRemoval = true)
  private List<FileUpload> files;

  /**
   * Owning side of the link; replacing or clearing it deletes the old collection.
   */
  @Setter
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "DOCUMENT_RAG_COLLECTION_ID")
  private DocumentRagCollection documentRagCollection;


  /**
   * Runs only before the first insert and overwrites any creation date given through the builder.
   */
  @PrePersist
  protected void onCreate() {
    this.creationDate = LocalDateTime.now();
  }
}
