/*
 * Contract for turning annotated text chunks into output strings: start and end markers, spacers
 * between adjacent chunks, hint text, optionally per Locale, and highlight class names.
 */
package com.calvitra.domain;

import com.calvitra.domain.scanresult.IAnnotatedText;

import java.util.List;
import java.util.Locale;

public interface ITextHighlightStrategy {
  public String markStartTerm(AnnotatedTextChunk term, List<String> hints);
  public String markEndTerm(AnnotatedTextChunk term);
  public String markInterTermSpacer(AnnotatedTextChunk prevTerm, AnnotatedTextChunk nextTerm);
  public String getTermHint(IAnnotatedText term);
  public String getTermHint(IAnnotatedText term, Locale locale);
  public String getTermHighlightClass(IAnnotatedText term);
}
