/*
 * Typed form of a RemoveFromRevision operation. Jackson fills operationDetails from the operation
 * JSON and ignores unknown fields. The builder sets operationType through the OperationData
 * constructor and stores the details here.
 */
package com.calvitra.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * RemoveFromRevisionOperationData -
 * Subclass of OperationData to contain the operationDetails field to parse the RemoveFromRevision operation JSON
 * into an object
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class RemoveFromRevisionOperationData extends OperationData {

    /**
     * Bound to the JSON key operationDetails; it stays null when the key is absent.
     */
    @JsonProperty("operationDetails")
    public RemoveFromRevisionOperationDetails operationDetails;

    /**
     * Builder entry point, so that builder-made objects set the inherited operationType as well as
     * the details.
     */
    @Builder
    public RemoveFromRevisionOperationData(String operationType, RemoveFromRevisionOperationDetails operationDetails) {
        super(operationType);
        this.operationDetails = operationDetails;
    }
}
