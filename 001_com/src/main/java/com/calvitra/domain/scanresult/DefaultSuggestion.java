/*
 * Represents a general readability suggestion with fixed English hint text and a word count that
 * only the localized hint uses. It has no JSON bindings, so start, end and wordCount are set
 * through setters. The Locale overloads read the com.calvitra.i18n.readability resource
 * bundle, while getHint and toString work on the English hint field.
 */
package com.calvitra.domain.scanresult;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class DefaultSuggestion extends AbstractAnnotationType implements IAnnotatedText {

    private int start;
    private int end;

    /**
     * Defaults to 0. Call setWordCount before getHint(Locale), or the formatted hint shows 0.
     */
    private int wordCount;

    private final String issueType;
    private String legendClass;
    private String backgroundColor;
    private String hint;
    private String hintMultiple;
    /**
     * Left null by the constructor, as is hintMultiple, until the setters are called.
     */
    private String highlightClass;

    private final String annotatedDocCommentAuthor;

    public DefaultSuggestion(){

        this.legendClass = "defaultSuggestionHint";
        this.backgroundColor = "#777";
        this.hint = "To improve Readability, try to rephrase long words; or whitelist words that you cannot rephrase.";
        this.issueType = "Suggestion";

        this.annotatedDocCommentAuthor = "(S)";
    }

    /**
     * ResourceBundle.getBundle throws MissingResourceException if no bundle fits the locale, and
     * getString does the same if the "default-suggestion" key is absent.
     */
    public String getIssueType(Locale locale){
        ResourceBundle i18n = ResourceBundle.getBundle("com.calvitra.i18n.readability",locale);
        return i18n.getString("default-suggestion");
    }

    public String getHint() {
        // Resets the field on every call, so a value passed to setHint lasts only until the next
        // getHint.
        this.hint = "To improve Readability, try to rephrase long words; or whitelist words that you cannot rephrase.";
        return this.hint;
    }

    public String getHint(Locale locale) {
        ResourceBundle i18n = ResourceBundle.getBundle("com.calvitra.i18n.readability",locale);
        MessageFormat formatter = new MessageFormat("");
        // The locale must be set before applyPattern, because MessageFormat builds any typed
        // subformats in the pattern with the locale that is current at that moment.
        formatter.setLocale(locale);
        formatter.applyPattern(i18n.getString("default-suggestion-hint"));

        // wordCount is argument {0}. For a plain {0} the Integer takes the locale's number style,
        // so 1234 prints as 1,234 under an English locale.
        return formatter.format(new Object[] {wordCount});
    }

    @Override
    public String toString() {
        return this.hint;
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public void setStart(int start) {
        this.start = start;
    }

    @Override
    public int getEnd() {
        return end;
    }

    @Override
    public void setEnd(int end) {
        this.end = end;
    }

    public int getWordCount(){
        return wordCount;
    }

    public void setWordCount(int count){ wordCount = count; }

    @Override
    public String getIssueType() {
        return this.issueType;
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

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getHintMultiple() {
        return hintMultiple;
    }

    public void setHintMultiple(String hintMultiple){
        this.hintMultiple = hintMultiple;
    }

    public String getHighlightClass() {
        return this.highlightClass;
    }

    public void setHighlightClass(String highlightClass) {
        this.highlightClass = highlightClass;
    }

    @Override
    public String getAnnotatedDocCommentAuthor() { return this.annotatedDocCommentAuthor; }
}
