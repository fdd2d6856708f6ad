/*
 * Holds one adverb annotation read from JSON. The start and end offsets and the matched text come
 * from the payload, while the constructor fixes the display settings and the "(AV)" author tag.
 * getHint builds its English message from text on each call. Both Locale overloads ignore the
 * locale and return the same English values.
 */
package com.calvitra.domain.scanresult;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;

public class Adverb extends AbstractAnnotationType implements com.calvitra.domain.scanresult.IAnnotatedText
{
    @JsonProperty("start")
    private int start;
    @JsonProperty("end")
    private int end;
    @JsonProperty("text")
    private String text;

    private String issueType;
    private String legendClass;
    private String backgroundColor;
    private String hint;
    private String highlightClass;

    /**
     * Fixed at construction and has no setter, so every adverb carries the same tag.
     */
    private final String annotatedDocCommentAuthor;

    public Adverb(){
        legendClass = "adverbHint";
        backgroundColor = "#ffebf5";
        issueType = "Adverb";
        highlightClass = "adverb-color-highlight";

        annotatedDocCommentAuthor = "(AV)";
    }

    /**
     * Built fresh from text on each call. For text "very" it returns "Adverbs are fine, but can be
     * overused. See if you can get by without 'very'. " with a trailing space. A null text prints
     * as 'null'.
     */
    public String getHint() { return "Adverbs are fine, but can be overused. See if you can get by without '"+text+"'. "; }

    public String getIssueType() { return issueType;}

    public String getIssueType(Locale locale) { return issueType;}

    /**
     * Returns the hint field, which only setHint fills. It starts null and is separate from the
     * message getHint computes.
     */
    @Override
    public String toString() {
        return hint;
    }

    public String getHint(Locale locale)
    {
        return getHint();
    }

    public int getStart() {
        return start;
    }

    @JsonProperty("start")
    public void setStart(final int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    @JsonProperty("end")
    public void setEnd(final int end) {
        this.end = end;
    }

    public String getText() {
        return text;
    }

    @JsonProperty("text")
    public void setText(final String text) {
        this.text = text;
    }

    public void setIssueType(final String issueType) {
        this.issueType = issueType;
    }

    public String getLegendClass() {
        return legendClass;
    }

    public void setLegendClass(final String legendClass) {
        this.legendClass = legendClass;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(final String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setHint(final String hint) {
        this.hint = hint;
    }

    public String getHighlightClass() { return this.highlightClass; }
    public void setHighlightClass(final String highlightClass) {
        this.highlightClass = highlightClass;
    }

    public String getAnnotatedDocCommentAuthor() { return this.annotatedDocCommentAuthor; }
}
