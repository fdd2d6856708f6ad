/*
 * Holds the operationDetails part of a remove-from-revision operation: a delete flag and the
 * Revision it applies to.
 */
package com.calvitra.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/*
 * Class to represent the contents of the operationDetails field of a remove from revision operation.
 * It is used in conjunction with RemoveFromRevisionOperationData to parse the operation into an object
 */

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RemoveFromRevisionOperationDetails {

	/**
	 * Boxed Boolean, so a JSON document without this key leaves null rather than false.
	 */
	@JsonProperty("deleteRevisionObject")
	public Boolean deleteRevisionObject;
	
	/**
	 * Nested Revision, read from the JSON key revision.
	 */
	@JsonProperty("revision")
	public Revision revision;
}
