/*
 * One row of a teams import result posted back for CSV export: the team, its description, the
 * user and, for users not assigned, the reason.
 */
package com.calvitra.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TeamsUser {
    private String team;
    private String description;
    private String user;
    private String reason;
}
