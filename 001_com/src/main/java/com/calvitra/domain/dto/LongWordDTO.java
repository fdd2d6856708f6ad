/*
 * Copies a LongWord scan finding into a mutable annotation, so its issue type and offsets can be
 * changed later without touching the source object. It satisfies IAnnotatedText, but both
 * locale-taking methods ignore the locale and return the copied hint and issue type unchanged.
 */
package com.calvitra.domain.dto;

import com.calvitra.domain.scanresult.AbstractAnnotationType;
import com.calvitra.domain.scanresult.IAnnotatedText;
import com.calvitra.domain.scanresult.LongWord;

import java.util.Locale;

public class LongWordDTO extends AbstractAnnotationType implements IAnnotatedText {

    private int start;
    private int end;
    private String issueType;
    private String hint;
    private String legendClass;
    private String backgroundColor;
    private String highlightClass;
    private String annotatedDocCommentAuthor;
    private String text;

    /**
     * Snapshots every field of the given LongWord at construction, so later changes to that
     * LongWord are not seen here.
     */
    public LongWordDTO(LongWord longWord)
    {
        this.start = longWord.getStart();
        this.end = longWord.getEnd();
        this.text = longWord.getText();
        this.issueType = longWord.getIssueType();
        this.legendClass = longWord.getLegendClass();
        this.backgroundColor = longWord.getBackgroundColor();
        this.hint = longWord.getHint();
        this.highlightClass = longWord.getHighlightClass();
        this.annotatedDocCommentAuthor = longWord.getAnnotatedDocCommentAuthor();
    }

    /**
     * Renders as the hint alone, so string output of a list of these shows only hints.
     */
    @Override
    public String toString() {
        return hint;
    }

    /**
     * The locale is unused: the hint copied at construction is returned whatever language is asked
     * for.
     */
    @Override
    public String getHint(Locale locale) {
        return getHint();
    }

    @Override
    public String getIssueType(Locale locale) {
        return issueType;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public String getIssueType() {
        return issueType;
    }

    /**
     * ParagraphStatsDTO.getIssues overwrites this with an underlined label when the word's span
     * matches a watch word or lies inside one.
     */
    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getLegendClass() {
        return legendClass;
    }

    public void setLegendClass(String legendClass) {
        this.legendClass = legendClass;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getHighlightClass() {
        return highlightClass;
    }

    public void setHighlightClass(String highlightClass) {
        this.highlightClass = highlightClass;
    }

    /**
     * Has no setter, so the author can only come from the LongWord copied in the constructor.
     */
    public String getAnnotatedDocCommentAuthor() {
        return annotatedDocCommentAuthor;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
