/*
 * Spring Data repository for Team entities, with lookups scoped to an account and with soft
 * deletion. Most finders filter on a null deletionDate so that they see only active teams, while
 * the plain account and name lookups also return deleted ones. Name comparisons lower-case both
 * sides and so ignore case. The single-Team methods return null when nothing matches, and Spring
 * Data throws when more than one row matches.
 */
package com.calvitra.domain;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface TeamStore extends CrudRepository<Team, Long> {

  public Team findByIdAndDeletionDateIsNull(Long id);

  @Query("SELECT t FROM Team t WHERE t.accountId = ?1 and t.deletionDate is null")
  public List<Team> findByAccountIdandTeamIsActive(Long accountId);

  /**
   * Unlike findByAccountIdandTeamIsActive, this also returns soft-deleted teams.
   */
  @Query("SELECT t FROM Team t WHERE t.accountId = ?1")
  public List<Team> findAllTeamsByAccountId(Long accountId);

  @Query("SELECT t FROM Team t WHERE t.accountId = ?1 AND LOWER(t.teamName) = LOWER(?2)")
  Team findByAccountIdAndTeamName(Long accountId, String teamName);

  @Query("SELECT t FROM Team t WHERE t.accountId = ?1 AND LOWER(t.teamName) = LOWER(?2) AND t.deletionDate is null")
  Team findActiveByAccountIdAndTeamName(Long accountId, String teamName);

  @Query("SELECT t FROM Team t WHERE t.accountId = ?1 AND LOWER(t.teamName) = LOWER(?2)")
  Team findAllByAccountIdAndTeamName(Long accountId, String teamName);

  @Query("SELECT t FROM Team t WHERE t.accountId = ?1 AND LOWER(t.teamName) = LOWER(?2)")
  Team searchAllHistoricalTeams(Long accountId, String teamName);

  /**
   * Matches the exact, case-sensitive name 'Default team' and ignores deletionDate, so a deleted
   * default team is still returned; findAllButGeneral excludes the same literal.
   */
  @Query("SELECT t FROM Team t WHERE t.accountId = ?1 AND t.teamName = 'Default team'")
  Team findGeneralTeamForAccountId(Long accountId);

  @Query("SELECT t FROM Team t WHERE t.accountId = ?1 AND t.teamName <> 'Default team' AND t.deletionDate is null")
  List<Team> findAllButGeneral(Long accountId);

  /**
   * This native query runs only on PostgreSQL and covers every account's teams. Rows are ordered
   * by id, each is turned into a JSON object, and they are aggregated into one JSON array returned
   * as text; with no rows, array_agg yields null, so the result is null.
   */
  @Query(value = "select cast(array_to_json(pg_catalog.array_agg(pg_catalog.row_to_json(t))) as text) \n" + 
  " from (select id, account_id, team_name, team_descriptor, creation_date, deletion_date from teams order by id asc ) t", 
  nativeQuery = true)
  String extractAllTeamsAsJSON();

  @Query("SELECT t FROM Team t WHERE t.accountId = ?1")
  List<Team> getAllTeamsForAccount(Long accountId);

  /*
   * Teams are soft deleted: the finders below skip teams with a deletion date, and the delete
   * methods set the deletion date instead of removing rows.
   */
  @Override
  @Query("SELECT t FROM Team t WHERE t.deletionDate is null")
  Iterable<Team> findAll();

  /**
   * Ids that don't exist or belong to deleted teams are silently left out of the result.
   */
  @Query("SELECT t FROM Team t WHERE t.deletionDate is null AND t.id in ?1")
  Iterable<Team> findAll(Iterable<Long> ids);

  @Query("SELECT t FROM Team t WHERE t.deletionDate is null AND t.id = ?1")
  Team findOne(Long id);

  @Modifying
  @Query(value = "update teams set deletion_date = now() where id = ?1", nativeQuery = true)
  void delete(Long id);

  @Override
  @Modifying
  @Query("update Team t set t.deletionDate = CURRENT_TIMESTAMP where t = ?1")
  void delete(Team entity);

  /**
   * Marks every team in the table deleted across all accounts, and overwrites the deletion date of
   * teams already deleted.
   */
  @Override
  @Modifying
  @Query("update Team t set t.deletionDate = CURRENT_TIMESTAMP")
  void deleteAll();
}
