/*
 * Spring Data repository for UsageTier, adding lookups for the default tier, a case-insensitive
 * name match and non-legacy tiers.
 */
package com.calvitra.domain;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface UsageTierStore extends CrudRepository<UsageTier, Long> {
  /**
   * Yields null when no tier is flagged default.
   */
  @Query("SELECT u FROM UsageTier u " +
      "WHERE u.flagDefault is TRUE")
  UsageTier findDefaultUsageTier();

  UsageTier findOneByNameIgnoreCase(String tierName);

  @Override
  List<UsageTier> findAll();

  @Query("SELECT u FROM UsageTier u " +
      "WHERE u.isLegacy is FALSE")
  List<UsageTier> findInUseUsageTiers();
}
