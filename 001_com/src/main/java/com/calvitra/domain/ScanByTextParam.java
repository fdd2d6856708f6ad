package com.calvitra.domain;

/**
 * Parameters set up for scan by text request
 * isRevision if true, this scan should be put into revision table
 */
public record ScanByTextParam(String textToAnalyze, boolean isRevision, Long scanId) {

}
