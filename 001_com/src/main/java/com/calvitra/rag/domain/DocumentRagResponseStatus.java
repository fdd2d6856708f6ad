/*
 * A status reply read from JSON, where unknown fields are ignored. Its helpers classify the raw
 * status string without regard to case.
 */
package com.calvitra.rag.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record DocumentRagResponseStatus(String id, String status, String errorMessage)
{
	public boolean isCompleted()
	{
		// Both COMPLETED and INDEXED count as success.
		return "COMPLETED".equalsIgnoreCase(status) || "INDEXED".equalsIgnoreCase(status);
	}

	public boolean isFailed()
	{
		return "FAILED".equalsIgnoreCase(status);
	}

	/**
	 * A null status, or one outside every list such as "UNKNOWN", makes all three checks return
	 * false.
	 */
	public boolean isStillProcessing()
	{
		return "ACCEPTED".equalsIgnoreCase(this.status)
				|| "QUEUED".equalsIgnoreCase(this.status)
				|| "PROCESSING".equalsIgnoreCase(this.status)
				|| "INDEXING".equalsIgnoreCase(this.status)
				|| "PENDING".equalsIgnoreCase(this.status);
	}
}
