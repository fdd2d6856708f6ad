/*
 * Holds the revision carried in the operationDetails of a revised-scan or unbind operation, read
 * from JSON while ignoring the revision's other keys. Converted back to a map, its keys match the
 * named parameters of the dim_revision statements: the revision id is sent as originRevisionId,
 * and the two dates are written as date text so the SQL can cast them to timestamp.
 */
package com.calvitra.vtinsights.pulloperatons;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.sql.Timestamp;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PullOperationDimRevision {

  public Long id;
  public Long originalScanId;
  public Long latestScanId;
  @JsonFormat(shape = JsonFormat.Shape.STRING)
  public Timestamp revisionStartDate;
  @JsonFormat(shape = JsonFormat.Shape.STRING)
  public Timestamp lastRevisedDate;

	public Long getId() {
		return id;
	}

	public Long getOriginRevisionId() {
		return id;
	}

	public Long getOriginalScanId() {
		return originalScanId;
	}

	public Long getLatestScanId() {
		return latestScanId;
	}
}
