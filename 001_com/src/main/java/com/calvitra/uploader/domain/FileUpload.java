/*
 * JPA entity for one file upload, split into chunk rows and owned by a collection. Chunks are
 * attached with addChunk, saved along with the upload by the cascade, and counted to tell when the
 * whole file has arrived.
 */
package com.calvitra.uploader.domain;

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
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "FILE_UPLOAD")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileUpload implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Setter(AccessLevel.NONE)
    private Long id;

    @Column(name = "FILE_NAME", nullable = false)
    private String fileName;

    @Column(name = "FILE_SIZE", nullable = false)
    private long fileSize;

    @Column(name = "TOTAL_CHUNK", nullable = false)
    private int totalChunks;

    @Enumerated(EnumType.STRING)
    @Column(name = "FILE_HOST", nullable = false)
    private FileSourceEnum host;

    @Column(name = "FILE_PATH", nullable = false)
    private String filePath;

    @Enumerated(EnumType.STRING)
    @Column(name = "STATUS", nullable = false)
    private FileUploadStatus status;

    @Column(name = "CREATION_DATE", nullable = false)
    @Setter(AccessLevel.NONE)
    private LocalDateTime creationDate;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FILE_UPLOAD_COLLECTION_ID", nullable = false)
    private FileUploadCollection collection;

    /**
     * Builder.Default keeps builder-made instances from holding a null list; cascade ALL saves and
     * removes chunks with this upload.
     */
    @Builder.Default
    @OneToMany(mappedBy = "fileUpload", cascade = CascadeType.ALL)
    @Setter(AccessLevel.NONE)
    private List<FileUploadChunk> chunks = new ArrayList<>();

    /**
     * Sets creationDate before the first insert, since it has no setter and the column is not
     * null.
     */
    @PrePersist
    protected void onCreate() {
        this.creationDate = LocalDateTime.now();
    }

    public void addChunk(FileUploadChunk chunk) {
        // The chunk owns the FILE_UPLOAD_ID foreign key, so skipping this link would save it with
        // no parent and break the not-null column.
        chunk.setFileUpload(this);
        this.chunks.add(chunk);
    }

    /**
     * Only COMPLETED chunks count, and the lazily loaded list needs an open persistence context.
     */
    public int getCompletedChunks() {
        return (int) this.chunks.stream()
            .filter(chunk -> FileUploadChunkStatus.COMPLETED.equals(chunk.getStatus()))
            .count();
    }

    /**
     * Example: totalChunks 3 with two COMPLETED and one FAILED gives 2, so false; an extra
     * COMPLETED chunk past the total also gives false.
     */
    public boolean allChunksCompleted() {
        return getCompletedChunks() == this.totalChunks;
    }

}
