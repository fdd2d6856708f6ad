package com.calvitra.vtinsights.domain;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

/**
 * Repository for scan types; Spring Data derives findByDescription as an exact description match.
 */
public interface InsightsScanTypeStore extends CrudRepository<InsightsScanType, Long> {
    @Override
    List<InsightsScanType> findAll();
    InsightsScanType findByDescription(String description);
}
