/*
 * Spring Data JPA repository giving standard CRUD, paging and sorting for
 * DocumentRagCollectionShareAudit rows keyed by Long ids.
 */
package com.calvitra.rag.repository;

import com.calvitra.rag.domain.DocumentRagCollectionShareAudit;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DocumentRagCollectionShareAuditRepository extends JpaRepository<DocumentRagCollectionShareAudit, Long> {

}
