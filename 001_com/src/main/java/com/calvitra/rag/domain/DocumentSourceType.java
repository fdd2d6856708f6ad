/*
 * Kinds of place that a document can be taken from.
 */
package com.calvitra.rag.domain;

public enum DocumentSourceType {
    FILE_SYSTEM,
    SHAREPOINT_SITE
}
