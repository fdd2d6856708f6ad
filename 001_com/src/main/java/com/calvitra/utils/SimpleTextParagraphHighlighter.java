/*
 * Plain highlight strategy: every chunk is wrapped in fixed <Tag> and </Tag> markers with no class
 * or spacer, and hint text comes straight from the issue itself.
 */
package com.calvitra.utils;

import com.calvitra.domain.AnnotatedTextChunk;
import com.calvitra.domain.ITextHighlightStrategy;
import com.calvitra.domain.scanresult.IAnnotatedText;

import java.util.List;
import java.util.Locale;

public class SimpleTextParagraphHighlighter implements ITextHighlightStrategy {

    @Override
    public String markStartTerm(AnnotatedTextChunk chunk, List<String> hint) {
        return "<Tag>";
    }

    @Override
    public String markEndTerm(AnnotatedTextChunk mapEntry) {
        return "</Tag>";
    }

    /**
     * With an empty spacer, two terms one character apart get nothing extra inserted between them.
     */
    @Override
    public String markInterTermSpacer(AnnotatedTextChunk mapEntry, AnnotatedTextChunk previousEntry) {
        return "";
    }

    @Override
    public String getTermHint(IAnnotatedText p) {
        return p.getHint();
    }

    @Override
    public String getTermHighlightClass(IAnnotatedText p) {
        // Every chunk and every collected hint gets an empty highlight class.
        return "";
    }

    @Override
    public String getTermHint(IAnnotatedText p, Locale locale) {
        return p.getHint(locale);
    }
}
