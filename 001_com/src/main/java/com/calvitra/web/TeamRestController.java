/*
 * Returns the active teams of the caller's account as a JSON list of TeamDTO at GET /api/teams,
 * with the account taken from the authenticated principal.
 */
package com.calvitra.web;

import com.calvitra.domain.Team;
import com.calvitra.domain.TeamStore;
import com.calvitra.domain.User;
import com.calvitra.domain.dto.TeamDTO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api")
public class TeamRestController {

    private static final Logger log = LoggerFactory.getLogger(TeamRestController.class);

    private final TeamStore teamStore;

    @GetMapping("/teams")
    public ResponseEntity<List<TeamDTO>> getAllTeams(@AuthenticationPrincipal User user) {
        // Scoped to the principal's account id, so teams of other accounts are never read; with no
        // active teams the reply is an empty list with status 200.
        List<Team> teams = teamStore.findByAccountIdandTeamIsActive(user.getAccount().getId());

        List<TeamDTO> teamDTOs = teams.stream()
            .map(TeamDTO::fromTeam)
            .toList();

        return ResponseEntity.ok(teamDTOs);
    }

    /**
     * The store is injected through the constructor.
     */
    public TeamRestController(final TeamStore teamStore) {
        this.teamStore = teamStore;
    }
}
