/*
 * Carries watch-word scan results: a total count, sentence statistics computed without watch
 * words, and the matched dictionary entries, with Lombok generating accessors, equals and
 * hashCode.
 */
package com.calvitra.domain.scanresult;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ScanWatchWordsResults {

    /**
     * When reading, the misspelled key "totalOccurences" is also accepted; output always uses
     * "totalOccurrences".
     */
    @JsonAlias("totalOccurences")
    @JsonProperty("totalOccurrences")
    public int totalOccurrences;

    @JsonProperty("statsWithoutWatchWords")
    public SentenceStats statsWithoutWatchWords;

    @JsonProperty("dictionaryEntries")
    public WatchWordEntry[] dictionaryEntries;
}
