/*
 * Per-document states, covering transfer, queueing and processing, ending in the terminal
 * outcomes.
 */
package com.calvitra.rag.domain;

public enum DocumentRagProcessingStatus
{
	UPLOADING,
	DOWNLOADING,
	REPLACING,
	QUEUED,
	PROCESSING,
	COMPLETED,
	FAILED,
	NOT_INDEXED
}
