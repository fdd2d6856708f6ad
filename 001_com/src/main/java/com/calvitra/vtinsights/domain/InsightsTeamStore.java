/*
 * Spring Data queries over InsightsTeam, mostly scoped by accountId. Single-result methods return
 * null when no row matches and throw when more than one does.
 */
package com.calvitra.vtinsights.domain;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface InsightsTeamStore extends CrudRepository<InsightsTeam, Long> {

    @SuppressWarnings("SpringJpaMethodInconsistencyInspection")
    InsightsTeam findByOriginTeamId(Long originTeamId);

    /**
     * Picks the account's team whose name is exactly 'Default team'; if that team is renamed or
     * missing, the result is null.
     */
    @SuppressWarnings("SpringJpaMethodInconsistencyInspection")
    @Query("SELECT t FROM InsightsTeam t WHERE t.accountId = ?1 AND t.teamName = 'Default team'")
    InsightsTeam findGeneralTeamForAccountId(Long originAccountId);

    @SuppressWarnings("SpringJpaMethodInconsistencyInspection")
    @Query("SELECT t FROM InsightsTeam t WHERE t.accountId = ?1")
    List<InsightsTeam> findAllTeamsForAccountId(Long originAccountId);

    @SuppressWarnings("SpringJpaMethodInconsistencyInspection")
    @Query("SELECT t FROM InsightsTeam t WHERE t.accountId = ?1 AND t.teamName = ?2")
    InsightsTeam findByAccountIdAndTeamName(Long originAccountId, String teamName);

    /**
     * Counts teams across every account; the method below adds the accountId filter.
     */
    @SuppressWarnings("SpringJpaMethodInconsistencyInspection")
    @Query(value = "select count(*) from InsightsTeam")
    Integer findCountAllTeams();

    @SuppressWarnings("SpringJpaMethodInconsistencyInspection")
    @Query(value = "select count(*) from InsightsTeam t where t.accountId = ?1")
    Integer findCountAllTeamsForAccount(Long accountId);

    @Query(value = "SELECT t FROM InsightsTeam t")
    List<InsightsTeam> findAllTeams();

}
