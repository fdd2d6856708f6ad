/*
 * Carries the team change for a scan move. OperationData maps both "MoveScansBetweenTeams" and
 * "MoveAllUserScansToTeam" to this class, so only operationType tells the two apart once the JSON
 * has been read.
 */
package com.calvitra.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MoveUserOperationData extends OperationData {
    @JsonProperty("operationDetails")
    public MoveUserOperationDetails operationDetails;

    @Builder
    public MoveUserOperationData(String operationType, MoveUserOperationDetails operationDetails) {
        super(operationType);
        this.operationDetails = operationDetails;
    }

    public MoveUserOperationData() {
    }

    /**
     * Unlike the builder constructor, this one leaves operationType null.
     */
    public MoveUserOperationData(final MoveUserOperationDetails operationDetails) {
        this.operationDetails = operationDetails;
    }

    public MoveUserOperationDetails getOperationDetails() {
        return operationDetails;
    }

    @JsonProperty("operationDetails")
    public void setOperationDetails(final MoveUserOperationDetails operationDetails) {
        this.operationDetails = operationDetails;
    }
}
