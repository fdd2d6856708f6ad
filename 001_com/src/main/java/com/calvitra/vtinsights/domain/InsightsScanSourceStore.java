package com.calvitra.vtinsights.domain;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

/**
 * Spring Data repository for scan sources; findAll returns a List rather than CrudRepository's
 * Iterable.
 */
public interface InsightsScanSourceStore extends CrudRepository<InsightsScanSource, Long> {
    @Override
    List<InsightsScanSource> findAll();
    InsightsScanSource findByDescription(String description);
}
