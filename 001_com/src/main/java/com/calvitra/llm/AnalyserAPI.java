/*
 * Declares two text analyses: one yields sentence statistics for a scan measured against
 * thresholds, the other yields paragraphs.
 */
package com.calvitra.llm;

import com.calvitra.domain.Paragraph;
import com.calvitra.domain.Thresholds;
import com.calvitra.domain.scanresult.SentenceStats;

import java.util.List;

public interface AnalyserAPI {
    SentenceStats analyseText(String prompt, Long scanID, Thresholds thresholds);
    List<Paragraph> analyseText(String prompt);
}
