/*
 * Bundles a scan with two sentence-length cutoffs, one for long and one for very long sentences,
 * as a Lombok bean with a builder.
 */
package com.calvitra.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ScanConfig {
    Scan theScan;
    int longSentenceCutoff;
    int veryLongSentenceCutoff;
}
