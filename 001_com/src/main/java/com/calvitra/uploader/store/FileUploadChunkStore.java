/*
 * Spring Data CRUD repository for FileUploadChunk entities keyed by Long ids.
 */
package com.calvitra.uploader.store;

import com.calvitra.uploader.domain.FileUploadChunk;

import org.springframework.data.repository.CrudRepository;

public interface FileUploadChunkStore extends CrudRepository<FileUploadChunk, Long> {
}
