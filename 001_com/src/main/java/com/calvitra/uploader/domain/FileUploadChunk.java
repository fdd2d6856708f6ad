/*
 * JPA entity for one stored piece of a file upload, recording its position, where its data sits
 * and whether it completed. It holds the foreign key to its FileUpload, so FileUpload.addChunk
 * must set that link before saving.
 */
package com.calvitra.uploader.domain;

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
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "FILE_UPLOAD_CHUNK")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class FileUploadChunk implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Setter(AccessLevel.NONE)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FILE_UPLOAD_ID", nullable = false)
    private FileUpload fileUpload;

    /**
     * Position of this piece within the file; nothing here checks it against totalChunks or for
     * repeats.
     */
    @Column(name = "CHUNK_INDEX", nullable = false)
    private Integer chunkIndex;

    /**
     * May be null; paths longer than 1024 characters will not fit the column.
     */
    @Column(name = "CHUNK_DATA_PATH", length = 1024)
    private String chunkDataPath;

    @Enumerated(EnumType.STRING)
    @Column(name = "STATUS", nullable = false)
    private FileUploadChunkStatus status;

    @Column(name = "CREATION_DATE", nullable = false)
    private LocalDateTime creationDate;

    /**
     * Overwrites any creationDate given through the builder or setter with the insert time.
     */
    @PrePersist
    protected void onCreate() {
        this.creationDate = LocalDateTime.now();
    }
}
