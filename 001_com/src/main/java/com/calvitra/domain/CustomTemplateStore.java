/*
 * Spring Data repository for CustomTemplate whose finder queries are derived from the method
 * names.
 */
package com.calvitra.domain;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface CustomTemplateStore extends CrudRepository<CustomTemplate, Long> {
    public List<CustomTemplate> findByAccountId(final Long accountId);

    /**
     * Matches on both columns and returns null when no row fits.
     */
    public CustomTemplate findByAccountIdAndTemplateKey(final Long accountId, final String templateKey);
}
