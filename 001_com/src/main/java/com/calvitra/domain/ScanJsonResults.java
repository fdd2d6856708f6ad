/*
 * Wraps one SentenceStats object so it can be returned as scan results, either through the builder
 * or through the one-argument constructor.
 */
package com.calvitra.domain;

import com.calvitra.domain.scanresult.SentenceStats;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class ScanJsonResults {

    private SentenceStats scanStats;

    public ScanJsonResults(SentenceStats scanStats){
        this.scanStats = scanStats;
    }

    /**
     * Ignores this instance's own stats and builds a fresh object from the argument, so any
     * instance, even an empty one, can act as the factory.
     */
    public ScanJsonResults getScanResults(SentenceStats scanStats){
       return ScanJsonResults.builder().scanStats(scanStats).build();
    }
}
