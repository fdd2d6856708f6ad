/*
 * Team as answered by the REST team listing: id, name and descriptor only.
 */
package com.calvitra.domain.dto;

import com.calvitra.domain.Team;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TeamDTO {
    private Long id;
    private String teamName;
    private String teamDescriptor;

    public static TeamDTO fromTeam(Team team) {
        return new TeamDTO(team.getId(), team.getTeamName(), team.getTeamDescriptor());
    }
}
