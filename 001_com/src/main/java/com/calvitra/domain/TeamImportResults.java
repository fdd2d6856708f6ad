/*
 * Carries the outcome of a team import as four lists of TeamImportPreview entries: created and
 * uncreated teams, and assigned and unassigned users. It also holds three fixed reason messages,
 * which static getters expose. Instances come either from the Lombok builder, which calls the
 * protected all-field constructor, or from the empty constructor.
 */
package com.calvitra.domain;

import java.util.ArrayList;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@ToString
public class TeamImportResults {

  @Getter @Setter ArrayList<TeamImportPreview> createdTeams;
  @Getter @Setter ArrayList<TeamImportPreview> uncreatedTeams;
  @Getter @Setter ArrayList<TeamImportPreview> assignedUsers;
  @Getter @Setter ArrayList<TeamImportPreview> unassignedUsers;

  /**
   * These package-visible constants are the only source of the reason texts, and the static
   * getters return the same strings to callers in other packages.
   */
  static final String userDoesntExist = "User does not exist";
  static final String userAssignedMultipleTimes = "User was assigned to multiple teams";
  static final String teamColumnEmpty = "User was not assigned a team";

  protected TeamImportResults(ArrayList<TeamImportPreview> createdTeams, ArrayList<TeamImportPreview> uncreatedTeams, ArrayList<TeamImportPreview> assignedUsers, ArrayList<TeamImportPreview> unassignedUsers) {
    this.createdTeams = createdTeams;
    this.uncreatedTeams = uncreatedTeams;
    this.assignedUsers = assignedUsers;
    this.unassignedUsers = unassignedUsers;
  }

  /**
   * Leaves all four lists null, so the getters return null until the setters fill them.
   */
  public TeamImportResults() {}

  public static String getUserDoesntExist() {
    return userDoesntExist;
  }

  public static String getUserAssignedMultipleTimes() {
    return userAssignedMultipleTimes;
  }

  public static String getTeamColumnEmpty() {
    return teamColumnEmpty;
  }
}
