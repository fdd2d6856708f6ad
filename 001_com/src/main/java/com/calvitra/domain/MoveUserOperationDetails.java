/*
 * Holds the source and target team ids of a move operation, read from and written to the JSON keys
 * oldTeamId and newTeamId.
 */
package com.calvitra.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;

@Builder
public class MoveUserOperationDetails {
    @JsonProperty("oldTeamId")
    public Long oldTeamId;
    @JsonProperty("newTeamId")
    public Long newTeamId;

    public MoveUserOperationDetails(final Long oldTeamId, final Long newTeamId) {
        this.oldTeamId = oldTeamId;
        this.newTeamId = newTeamId;
    }

    /**
     * Jackson needs this constructor to create the object before filling the ids through the
     * annotated setters; an id stays null when its key is absent.
     */
    public MoveUserOperationDetails() {
    }

    public Long getOldTeamId() {
        return oldTeamId;
    }

    @JsonProperty("oldTeamId")
    public void setOldTeamId(final Long oldTeamId) {
        this.oldTeamId = oldTeamId;
    }

    public Long getNewTeamId() {
        return newTeamId;
    }

    @JsonProperty("newTeamId")
    public void setNewTeamId(final Long newTeamId) {
        this.newTeamId = newTeamId;
    }
}
