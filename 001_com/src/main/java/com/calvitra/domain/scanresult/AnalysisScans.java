/*
 * Wraps the list of scan results that arrives under the JSON key "scanList", one AnalysisResult
 * per entry. Any other keys are ignored on deserialization.
 */
package com.calvitra.domain.scanresult;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalysisScans {
    @JsonProperty("scanList")
    private List<AnalysisResult> scanList;

    @Override
    public String toString() {
        return "AnalysisScans(scanList=" + this.getScanList() + ")";
    }

    public AnalysisScans() {
    }

    /**
     * Keeps the caller's list itself rather than a copy, and getScanList returns that same list.
     */
    public AnalysisScans(final List<AnalysisResult> scanList) {
        this.scanList = scanList;
    }

    public List<AnalysisResult> getScanList() {
        return this.scanList;
    }

    @JsonProperty("scanList")
    public void setScanList(final List<AnalysisResult> scanList) {
        this.scanList = scanList;
    }
}
