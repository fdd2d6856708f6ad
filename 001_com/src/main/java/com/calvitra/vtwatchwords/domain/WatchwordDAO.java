/*
 * Spring Data repository for WatchwordData that inherits the standard CRUD operations and adds one
 * native insert, called by WatchwordService.
 */
package com.calvitra.vtwatchwords.domain;

import jakarta.transaction.Transactional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

/**
 * Interface that specifies the semantics for Data Access Operations exposed by the
 * {@link WatchwordData} entity
 */
public interface WatchwordDAO extends CrudRepository<WatchwordData, Long> {

    @Modifying
    @Transactional
    @Query(value = "insert into watchwords_data(replaced, replacement_text, sentence) values (:replaced, :replacement, :sentence)", nativeQuery = true)
    void storeWatchwordData(@Param("replaced") String replaced,
                                       @Param("replacement") String replacementText,
                                       @Param("sentence") String sentence);

}
