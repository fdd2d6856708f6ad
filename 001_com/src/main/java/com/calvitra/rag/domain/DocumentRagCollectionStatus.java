/*
 * Lifecycle states of a whole collection: still being built, finished, or ended in error.
 */
package com.calvitra.rag.domain;

public enum DocumentRagCollectionStatus
{
	IN_PROGRESS,
	COMPLETED,
	FAILED
}
