/*
 * Jackson deserializer that turns an API AnalysisResult into a Scan. It copies the sentence stats,
 * whitelist and watchword results, title, language and URL, then builds one Paragraph per
 * ParagraphStats entry and links each back to the new Scan. The paragraph list starts empty, so a
 * result without paragraphs still yields a Scan with an empty list.
 */
package com.calvitra.service.vtapi;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.calvitra.domain.Paragraph;
import com.calvitra.domain.Scan;
import com.calvitra.domain.scanresult.AnalysisResult;
import com.calvitra.domain.scanresult.ParagraphStats;

import java.io.IOException;
import java.util.ArrayList;

public class ScanDeserializer extends JsonDeserializer<Scan> {

    @Override
    public Scan deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        AnalysisResult ar = p.readValueAs(AnalysisResult.class);
        Scan s = new Scan();
        s.setScanParagraphs(new ArrayList<>());
        s.setScanStats(ar.getSentenceStats());
        s.setWhitelistResults(ar.getWhitelistResults());
        s.setWatchWordsResults(ar.getWatchwordResults());
        s.setTitle(ar.getTitle());
        s.setLanguage(ar.getLanguage());

        // A null or empty title falls back to the analysed URL, so a page without a title is named
        // by its URL.
        if(s.getTitle() == null || s.getTitle().isEmpty())
            s.setTitle(ar.getUrl());

        s.setScanUrl(ar.getUrl());

        if( ar.getParagraphs()!= null){
            for(ParagraphStats ps: ar.getParagraphs()){
                Paragraph para = new Paragraph();
                para.setParagraphStats(ps);
                para.setParagraphIndex(ps.getParagraphIndex());
                para.setParagraphCounter(ps.getParagraphCounter());
                // Word count is copied only when sentence stats exist; otherwise the Paragraph
                // keeps its default.
                if (ps.getSentenceStats()!=null)
                    para.setWordCount(ps.getSentenceStats().getWordCount());
                // Both sides of the scan–paragraph relation are set here.
                para.setScan(s);
                s.addScanParagraph(para);
            }
        }

        return s;
    }
}
