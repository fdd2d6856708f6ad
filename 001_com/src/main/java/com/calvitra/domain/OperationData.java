/*
 * Base type for JSON operation payloads. Jackson reads the existing operationType property and
 * picks the subclass registered under that name, for example RevisedScanOperationData for
 * "RevisedScan". Because the property already exists on the object, no separate type field is
 * added when writing.
 */
package com.calvitra.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "operationType")
@JsonSubTypes(value = {
    @JsonSubTypes.Type(name = "MoveScansBetweenTeams", value = MoveUserOperationData.class),
    @JsonSubTypes.Type(name = "MoveAllUserScansToTeam",  value = MoveUserOperationData.class),
    @JsonSubTypes.Type(name = "RevisedScan", value = RevisedScanOperationData.class),
    @JsonSubTypes.Type(name = "UnbindFromRevision", value = RemoveFromRevisionOperationData.class)
})
public abstract class OperationData {

    /**
     * Type name that selects the concrete subclass during JSON deserialization.
     */
    @JsonProperty("operationType")
    public String operationType;

    public OperationData(final String operationType) {
        this.operationType = operationType;
    }

    // Subclass no-argument constructors chain here so that Jackson can create them before setting
    // fields.
    public OperationData() {
    }
}
