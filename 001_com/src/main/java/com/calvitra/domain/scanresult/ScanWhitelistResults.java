/*
 * Carries whitelist scan results read from JSON, and silently drops keys this class does not map.
 */
package com.calvitra.domain.scanresult;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ScanWhitelistResults {

    @JsonProperty("totalOccurrences")
    public int totalOccurrences;

    /**
     * The JSON key has a capital L ("WhiteList") while the field does not; the annotation joins
     * them.
     */
    @JsonProperty("statsWithoutWhiteList")
    public SentenceStats statsWithoutWhitelist;

    /**
     * Maps each whitelisted word found to its count; the setter below is bound to the same key.
     */
    @JsonProperty("wordsFound")
    public Map<String, Integer> wordsFound;

    @JsonProperty("wordsFound")
    public void setWordsFound(Map<String, Integer> wordsFound) {
        this.wordsFound = wordsFound;
    }
}
