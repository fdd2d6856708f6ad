/*
 * Holds one long-word annotation. The offsets come from JSON, the word itself is given through
 * setText, and the constructor fixes the display settings and the "(LW)" author tag. getHint
 * returns a fixed English sentence that does not mention the word, while getHint(Locale) wraps the
 * word in text from the com.calvitra.i18n.readability bundle. getIssueType(Locale) reads the
 * "long-word" key from the same bundle.
 */
package com.calvitra.domain.scanresult;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class LongWord extends AbstractAnnotationType implements IAnnotatedText
{

    @JsonProperty("start")
    private int start;
    @JsonProperty("end")
    private int end;

    private final String issueType;
    private String hint;

    private String legendClass;
    private String backgroundColor;

    private String highlightClass;

    private final String annotatedDocCommentAuthor;

    /**
     * Has no JSON annotation, unlike start and end. Only getHint(Locale) reads it.
     */
    private String text;


    public LongWord() {
        legendClass = "longWordHint";
        backgroundColor = "lightgrey";
        hint = "Long Words are words with more than 3 syllables. Use shorter words with fewer syllables to improve your readability score.";
        issueType = "Long Word";
        highlightClass = "long-word-color-highlight";

        annotatedDocCommentAuthor = "(LW)";
    }

    /**
     * Ignores both text and the hint field, so setHint has no effect on this result.
     */
    public String getHint() {
        return "Long Words are words with more than 3 syllables. Use shorter words with fewer syllables to improve your readability score.";
    }

    public String getHint(Locale locale) {
        ResourceBundle i18n = ResourceBundle.getBundle("com.calvitra.i18n.readability",locale);
        MessageFormat formatter = new MessageFormat("");
        formatter.setLocale(locale);

        // Joins the two bundle strings around the word in single quotes. For text "functionality"
        // it yields start + " 'functionality' " + tail. A null text prints as 'null'.
        return i18n.getString("long-word-suggestion-start")+" '"+
                text +"' "+
                i18n.getString("long-word-suggestion-with-word-tail");

    }

    /**
     * Throws MissingResourceException if the bundle or the "long-word" key cannot be found.
     */
    public String getIssueType(Locale locale) {
        ResourceBundle i18n = ResourceBundle.getBundle("com.calvitra.i18n.readability",locale);
        return i18n.getString("long-word");
    }

    /**
     * Returns the hint field, which the constructor fills with the same English text as getHint
     * until setHint changes it.
     */
    @Override
    public String toString() {
        return hint;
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

    public String getIssueType() {
        return issueType;
    }

    @Override
    public void setHint(final String hint) { this.hint = hint;}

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

    public String getHighlightClass() {
        return this.highlightClass;
    }
    public void setHighlightClass(final String highlightClass) {
        this.highlightClass = highlightClass;
    }

    public String getAnnotatedDocCommentAuthor() { return this.annotatedDocCommentAuthor; }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
