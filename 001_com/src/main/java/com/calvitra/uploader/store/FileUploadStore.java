/*
 * Spring Data CRUD repository for FileUpload entities, with an optional lookup by exact file name.
 */
package com.calvitra.uploader.store;

import com.calvitra.uploader.domain.FileUpload;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;

public interface FileUploadStore extends CrudRepository<FileUpload, Long> {
    Optional<FileUpload> findByFileName(String fileName);
}
