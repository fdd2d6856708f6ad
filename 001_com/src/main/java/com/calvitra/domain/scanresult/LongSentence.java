/*
 * Holds one long-sentence annotation whose offsets and word count arrive from JSON, and implements
 * HasWordCount. The constructor sets the display settings, the "(L)" author tag, a single-sentence
 * hint and a group hint (hintMultiple). getHint rebuilds the English message from the current word
 * count, while the Locale overloads read the com.calvitra.i18n.readability bundle.
 */
package com.calvitra.domain.scanresult;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class LongSentence extends AbstractAnnotationType implements IAnnotatedText, HasWordCount
{
    @JsonProperty("start")
    private int start;
    @JsonProperty("end")
    private int end;
    @JsonProperty("wordCount")
    private int wordCount;

    private final String issueType;
    private String legendClass;
    private String backgroundColor;
    private String hint;
    private String hintMultiple;
    private String highlightClass;

    private final String annotatedDocCommentAuthor;

    public LongSentence() {
        legendClass = "longSentenceHint";
        backgroundColor = "#E6F9F9";
        // wordCount is still 0 when this runs; setWordCount refreshes the stored hint, which
        // toString returns, unless setHint has replaced it.
        hint = "Try to split this long sentence. It's "+wordCount+" words long. Consider bullet points or lists.";
        // Used for a group of long sentences. Unlike hint, it names no count.
        hintMultiple = "Try to split these long sentences. Consider bullet points or lists.";
        issueType = "Long Sentence";
        highlightClass = "long-sentence-color-highlight";

        annotatedDocCommentAuthor = "(L)";
    }

    /**
     * Reads wordCount at call time. With 27 it returns Try to split this long sentence. It's 27
     * words long. Consider bullet points or lists.
     */
    public String getHint() { return "Try to split this long sentence. It's "+wordCount+" words long. Consider bullet points or lists."; }

    public String getHint(Locale locale) {
        ResourceBundle i18n = ResourceBundle.getBundle("com.calvitra.i18n.readability", locale);
        MessageFormat formatter = new MessageFormat("");
        // Set before applyPattern so that any typed subformats in the pattern use this locale.
        formatter.setLocale(locale);
        formatter.applyPattern(i18n.getString("long-sentence-num-words-suggestion"));

        // Passes wordCount as {0}. A missing bundle or key makes ResourceBundle throw
        // MissingResourceException.
        return formatter.format(new Object[]{wordCount});
    }

    public String getIssueType(Locale locale) {
        ResourceBundle i18n = ResourceBundle.getBundle("com.calvitra.i18n.readability", locale);
        return i18n.getString("long-sentence");
    }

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

    public int getWordCount() {
        return wordCount;
    }

    /**
     * Also serves as the HasWordCount setter. Jackson calls it for the "wordCount" key after
     * construction, so it refreshes the constructor's hint unless setHint has replaced it.
     */
    @JsonProperty("wordCount")
    public void setWordCount(final int wordCount) {
        final boolean defaultHint = getHint().equals(hint);
        this.wordCount = wordCount;
        if (defaultHint) {
            this.hint = getHint();
        }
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

    public String getHintMultiple() { return hintMultiple; }
    public void setHintMultiple(final String hintMultiple) { this.hintMultiple = hintMultiple; }

    public String getHighlightClass() {
        return this.highlightClass;
    }
    public void setHighlightClass(final String highlightClass) {
        this.highlightClass = highlightClass;
    }

    public String getAnnotatedDocCommentAuthor() { return this.annotatedDocCommentAuthor; }

}
