/*
 * Holds the details of a move-scans operation read from JSON, ignoring unknown keys. Each team id
 * accepts both a snake_case and a camelCase key through paired setters, and whichever key comes
 * later in the input wins. The service overwrites accountId and userName after parsing.
 */
package com.calvitra.vtinsights.pulloperatons;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MoveScansBetweenTeams {

  public Long accountId;
  public String userName;
  /**
   * These are primitive ints, so an absent team id reads as 0. The service takes an oldTeamId of 0
   * to mean that all of the user's scans move.
   */
  public int oldTeamId;
  public int newTeamId;

  @JsonProperty("old_team_id")
  public void set_old_team_id_old(int old) {
      this.oldTeamId = old;
  }

  @JsonProperty("oldTeamId")
  public void set_old_team_id(int old) {
    this.oldTeamId = old;
  }

  @JsonProperty("new_team_id")
  public void set_new_team_id_old(int newId) {
    this.newTeamId = newId;
  }

  @JsonProperty("newTeamId")
  public void set_new_team_id(int newId) {
    this.newTeamId = newId;
  }

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(final Long accountId) {
		this.accountId = accountId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(final String userName) {
		this.userName = userName;
	}

	public int getOldTeamId() {
		return oldTeamId;
	}

	public int getNewTeamId() {
		return newTeamId;
	}
}
