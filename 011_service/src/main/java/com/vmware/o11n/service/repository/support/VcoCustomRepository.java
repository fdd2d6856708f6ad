package com.vmware.o11n.service.repository.support;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Base of the server's repositories: entities keyed by String id, with specification queries.
 */
@NoRepositoryBean
public interface VcoCustomRepository<T> extends JpaRepository<T, String>, JpaSpecificationExecutor<T> {
}
