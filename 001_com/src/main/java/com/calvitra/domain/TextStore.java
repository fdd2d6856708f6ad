/*
 * Spring Data repository for TextFragment rows, with a lookup by name and a bulk delete by id
 * list.
 */
package com.calvitra.domain;

import jakarta.transaction.Transactional;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface TextStore extends CrudRepository<TextFragment, Long> {
  
  List<Document> findByTextName(String textName);

  /**
   * A single JPQL statement removes the rows directly, so TextFragment instances already loaded in
   * the persistence context are not updated.
   */
  @Transactional
  @Modifying
  @Query("DELETE FROM TextFragment tf where tf.id in :textIds")
  void deleteBulkTextPieces(@Param("textIds") List<Long> textIds);

}
