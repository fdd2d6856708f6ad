/*
 * Holds one hidden-verb annotation from JSON: offsets, the noun that could become a verb, and the
 * matched text. The constructor fixes the display settings and the "(HV)" author tag. The hint is
 * always an English sentence built from noun. The Locale overloads delegate to the plain getters,
 * so no translation happens here.
 */
package com.calvitra.domain.scanresult;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;

public class HiddenVerb extends AbstractAnnotationType implements IAnnotatedText
{
    @JsonProperty("start")
    private int start;
    @JsonProperty("end")
    private int end;
    @JsonProperty("noun")
    private String noun;
    /**
     * Stored and returned by getText but not used in the hint, which is built from noun.
     */
    @JsonProperty("text")
    private String text;

    private final String issueType;
    private String legendClass;
    private String backgroundColor;
    private String hint;
    private String highlightClass;

    private final String annotatedDocCommentAuthor;

    public HiddenVerb() {
        legendClass = "verbHint";
        backgroundColor = "#E2F6CE";
        issueType = "Hidden Verb";
        highlightClass = "verb-color-highlight";

        annotatedDocCommentAuthor = "(HV)";
    }

    /**
     * Delegates to getIssueType(), so it returns "Hidden Verb" for any locale.
     */
    public String getIssueType(Locale locale) { return getIssueType();}

    /**
     * For noun "decision" this returns Try to make "decision" into a verb. A null noun yields
     * "null" inside the quotes.
     */
    public String getHint() { return "Try to make \"" + noun + "\" into a verb."; }

    @Override
    public String toString() { return hint; }

    public String getHint(Locale locale) { return getHint(); }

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

    public String getNoun() {
        return noun;
    }

    @JsonProperty("noun")
    public void setNoun(final String noun) {
        this.noun = noun;
    }

    public String getText() {
        return text;
    }

    @JsonProperty("text")
    public void setText(final String text) {
        this.text = text;
    }

    public String getIssueType() {
        return issueType;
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
