/*
 * Spring Data repository for per-user Thresholds, offering a lookup by user id and a native bulk
 * update that writes one set of threshold values to every user of an account.
 */
package com.calvitra.domain;

import jakarta.transaction.Transactional;

import java.io.Serializable;
import java.sql.Timestamp;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface ThresholdsStore extends CrudRepository<Thresholds, Long>, Serializable {

  /**
   * Returns null when the user has no threshold row.
   */
  Thresholds findByUserId(Long userId);

  /**
   * PostgreSQL UPDATE ... FROM joins users, so every user_threshold_settings row whose user has
   * the given account_id gets the same values and timestamp. The return value counts the updated
   * rows: an account with three users who each have a settings row gives 3. Users without a row
   * get none inserted.
   */
  @Modifying
  @Transactional
  @Query(nativeQuery = true, value = "UPDATE user_threshold_settings SET long_sentence_good = :longSentenceGood,\n" + 
  "long_sentence_bad = :longSentenceBad,\n" + 
  "avg_sentence_good = :avgSentenceGood,\n" +
  "avg_sentence_bad = :avgSentenceBad,\n" +
  "passive_good = :passiveGood,\n" + 
  "passive_bad = :passiveBad,\n" + 
  "readability_good = :readabilityGood,\n" +
  "readability_bad = :readabilityBad,\n" + 
  "lix_good = :lixGood,\n" + 
  "lix_bad = :lixBad,\n" + 
  "grade_level_good = :gradeLevelGood,\n" + 
  "grade_level_Bad = :gradeLevelBad,\n" +
  "long_sentence_cutoff = :longSentenceCutoff,\n" + 
  "very_long_sentence_cutoff = :veryLongSentenceCutoff,\n" + 
  "last_modified = :lastModified\n" + 
  "FROM users\n" + 
  "WHERE users.id = user_threshold_settings.user_id AND users.account_id = :accountId\n")
  int saveAsRootUser(
    @Param("accountId") Long accountId,
    @Param("longSentenceGood") int longSentenceGood,
    @Param("longSentenceBad") int longSentenceBad,
    @Param("avgSentenceGood") int avgSentenceGood,
    @Param("avgSentenceBad") int avgSentenceBad,
    @Param("passiveGood") int passiveGood,
    @Param("passiveBad") int passiveBad,
    @Param("readabilityGood") int readabilityGood,
    @Param("readabilityBad") int readabilityBad,
    @Param("lixGood") int lixGood,
    @Param("lixBad") int lixBad,
    @Param("gradeLevelGood") int gradeLevelGood,
    @Param("gradeLevelBad") int gradeLevelBad,
    @Param("longSentenceCutoff") int longSentenceCutoff,
    @Param("veryLongSentenceCutoff") int veryLongSentenceCutoff,
    @Param("lastModified") Timestamp lastModified
  );
}
