/*
 * Holds one passive-voice finding as a text annotation. Jackson fills the start and end offsets,
 * the verb and the passive piece from scan JSON. The issue label, legend class, highlight class,
 * background colour and author tag are fixed defaults. Hints come in two forms: getHint builds an
 * English sentence from the verb at call time, and getHint(Locale) formats a message from the
 * readability resource bundle. The localized issue type ignores the locale and returns the fixed
 * English label.
 */
package com.calvitra.domain.scanresult;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class PassiveLanguage extends AbstractAnnotationType implements IAnnotatedText {

    @JsonProperty("start")
    private int start;
    @JsonProperty("end")
    private int end;

    @JsonProperty("verb")
    private String verb;

    @JsonProperty("passivePiece")
    private String passivePiece;

    /**
     * Final with no setter, so every instance reports the same label.
     */
    private final String issueType = "Passive Voice";
    private String legendClass = "passiveHint";

    private String backgroundColor = "#E6CCCC";

    /**
     * Filled only through setHint; none of the getHint variants reads it.
     */
    private String hint;

    private String highlightClass = "passive-color-highlight";

    /**
     * Final tag shown as the author of comments made for this kind of finding.
     */
    private final String annotatedDocCommentAuthor = "(P)";

    @Override
    public String getIssueType(Locale locale) {
        // The locale is not used, so every language gets the same English label.
        return getIssueType();
    }

    @Override
    public String getHint() {
        // Built from verb on each call, so it reflects the latest setVerb; a null verb prints as
        // "null".
        return "Try to rephrase \"" + verb + "\" using active voice. Is it clear who performs this action? ";
    }

    public String toString() {
        // Returns the stored hint field, which stays null until setHint is called and can differ
        // from getHint().
        return this.hint;
    }

    @Override
    public String getHint(Locale locale) {
        // getBundle throws MissingResourceException when neither the locale's bundle nor a
        // fallback exists.
        ResourceBundle i18n = ResourceBundle.getBundle("com.calvitra.i18n.readability", locale);
        // The trimmed verb is the single argument to the message pattern; a verb that was never
        // set makes trim() throw NullPointerException.
        return MessageFormat.format(i18n.getString("passive-voice-hint-suggestion-rephrase"), verb.trim());
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    @JsonProperty("start")
    public void setStart(int start) {
        this.start = start;
    }

    @Override
    public int getEnd() {
        return end;
    }

    @Override
    @JsonProperty("end")
    public void setEnd(int end) {
        this.end = end;
    }

    public String getVerb() {
        return verb;
    }

    @JsonProperty("verb")
    public void setVerb(String verb) {
        this.verb = verb;
    }

    public String getPassivePiece() {
        return passivePiece;
    }

    @JsonProperty("passivePiece")
    public void setPassivePiece(String passivePiece) {
        this.passivePiece = passivePiece;
    }

    public String getIssueType() {
        return issueType;
    }

    public String getLegendClass() {
        return legendClass;
    }

    @Override
    public void setLegendClass(String legendClass) {
        this.legendClass = legendClass;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void setHint(String hint) {
        this.hint = hint;
    }

    @Override
    public String getHighlightClass() {
        return highlightClass;
    }

    @Override
    public void setHighlightClass(String highlightClass) {
        this.highlightClass = highlightClass;
    }

    @Override
    public String getAnnotatedDocCommentAuthor() {
        return annotatedDocCommentAuthor;
    }
}
