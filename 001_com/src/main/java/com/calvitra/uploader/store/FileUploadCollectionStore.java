/*
 * Spring Data repository for FileUploadCollection rows, adding lookups by owning User and by
 * status, plus two ways to delete the collections tied to document RAG collection ids.
 */
package com.calvitra.uploader.store;

import com.calvitra.domain.User;
import com.calvitra.uploader.domain.FileUploadCollection;
import com.calvitra.uploader.domain.UploadCollectionStatus;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface FileUploadCollectionStore extends CrudRepository<FileUploadCollection, Long> {
	/**
	 * Derived query; Spring Data expects at most one matching collection per user here and fails
	 * if the query returns several.
	 */
	Optional<FileUploadCollection> findByUser(User user );

	@Query("SELECT f FROM FileUploadCollection f WHERE f.user = :user AND f.status IN (:statuses)")
	List<FileUploadCollection> findByUserAndStatus(@Param("user")User user, @Param("statuses") List<UploadCollectionStatus> statuses);

	@Query("SELECT f FROM FileUploadCollection f WHERE f.status IN (:statuses)")
	List<FileUploadCollection> findByStatusIn(@Param("statuses") List<UploadCollectionStatus> statuses);

	void deleteFileUploadCollectionByDocumentRagCollectionId(Long documentRagCollectionId);

	@Transactional
	@Modifying
	@Query(nativeQuery = true, value = "delete from file_upload_collection where document_rag_collection_id in :docCollectionIds")
	void deleteFileUploadCollectionByDocumentRagCollectionIds(@Param("docCollectionIds") List<Long> docCollectionIds);
}
