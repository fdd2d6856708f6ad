/*
 * Typed form of a RevisedScan operation. Jackson fills operationDetails from the operation JSON
 * and ignores unknown fields. The builder sets operationType through the OperationData constructor
 * and stores the details here.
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
 * RevisedScanOperationData -
 * Subclass of OperationData to contain the operationDetails field to parse the RevisedScan operation JSON
 * into an object
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class RevisedScanOperationData extends OperationData {

    /**
     * Bound to the JSON key operationDetails; it stays null when the key is absent.
     */
    @JsonProperty("operationDetails")
    public RevisedScanOperationDetails operationDetails;

    /**
     * Builder entry point, so that builder-made objects set the inherited operationType as well as
     * the details.
     */
    @Builder
    public RevisedScanOperationData(String operationType, RevisedScanOperationDetails operationDetails) {
        super(operationType);
        this.operationDetails = operationDetails;
    }
}
