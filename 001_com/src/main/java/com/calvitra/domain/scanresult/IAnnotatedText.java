/*
 * Defines what each annotation exposes: character offsets, display settings, an issue type and a
 * hint each in plain and Locale form, an author tag and an ignored flag.
 */
package com.calvitra.domain.scanresult;

import java.util.Locale;

/*
All Annotations implement this interface.
 */
public interface IAnnotatedText {

    String getIssueType();
    String getIssueType(Locale locale);

    int getStart();
    void setStart(int start);

    int getEnd();
    void setEnd(int end);

    String getLegendClass();
    void setLegendClass(String legendClass);

    String getBackgroundColor();
    void setBackgroundColor(String backgroundColor);

    String getHint();
    String getHint(Locale locale);
    void setHint(String hint);

    String getHighlightClass();
    void setHighlightClass(String highlightClass);

    String getAnnotatedDocCommentAuthor();

    /**
     * Classes extending AbstractAnnotationType get this method and isIgnored from it.
     */
    void setIgnored(boolean ignore);

    boolean isIgnored();

}
