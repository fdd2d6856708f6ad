/*
 * Holds the operationDetails part of a revised-scan operation: a setOriginalScan flag and the
 * Revision it refers to.
 */
package com.calvitra.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/*
 * Class to represent the contents of the operationDetails field of a revised scan operation.
 * It is used in conjunction with RevisedScanOperationData to parse the revision into an object
 */

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RevisedScanOperationDetails {

	/**
	 * Boxed Boolean, so a JSON document without this key leaves null rather than false.
	 */
	@JsonProperty("setOriginalScan")
	public Boolean setOriginalScan;

	/**
	 * Nested Revision, read from the JSON key revision.
	 */
	@JsonProperty("revision")
	public Revision revision;

}
