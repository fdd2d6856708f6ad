/*
 * Plain CRUD persistence for Revision entities keyed by Long ids, with no custom queries.
 */
package com.calvitra.domain;

import org.springframework.data.repository.CrudRepository;

public interface RevisionStore extends CrudRepository<Revision, Long> {
}
