/*
 * Holds one very-long-sentence finding as a text annotation. Jackson fills the offsets and word
 * count from scan JSON; the constructor sets the label, the author tag and the default hint texts.
 * getHint and getHint(Locale) build the suggestion from the current word count on each call, while
 * toString returns the stored hint field. The localized issue type is read from the readability
 * resource bundle.
 */
package com.calvitra.domain.scanresult;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class VeryLongSentence extends AbstractAnnotationType implements IAnnotatedText, HasWordCount {

    @JsonProperty("start")
    private int start;
    @JsonProperty("end")
    private int end;
    @JsonProperty("wordCount")
    private int wordCount;

    private String issueType;
    private String legendClass = "verylongSentenceHint";
    private String backgroundColor = "#E3B7E8";
    private String hint;
    /**
     * A fixed plural wording, reachable only through its own getter and setter.
     */
    private String hintMultiple;

    private String highlightClass = "very-long-sentence-color-highlight";
    private String annotatedDocCommentAuthor;

    @Override
    public String getHint() {
        // Reads wordCount when called, so it matches the values Jackson set.
        return "Try to split this very long sentence. It's "+this.wordCount + " words long. Consider bullet points or lists.";
    }

    @Override
    public String getHint(Locale locale) {
        ResourceBundle i18n = ResourceBundle.getBundle("com.calvitra.i18n.readability", locale);
        // The locale is set before applyPattern because the pattern's number formats are chosen
        // from the locale at that moment. A count of 1234 can then print as "1,234" in English or
        // "1.234" in German.
        MessageFormat formatter = new MessageFormat("");
        formatter.setLocale(locale);
        formatter.applyPattern(i18n.getString("very-long-sentence-num-words-suggestion"));
        return formatter.format(new Object[]{this.wordCount});
    }

    @Override
    public String getIssueType(Locale locale){
        ResourceBundle i18n = ResourceBundle.getBundle("com.calvitra.i18n.readability", locale);
        // Unlike the passive-voice finding, the label here is localized from the bundle key.
        return i18n.getString("very-long-sentence");
    }

    public String toString(){
        // Returns the stored hint; setWordCount keeps the default text in step with the count
        // unless setHint replaces it.
        return this.hint;
    }

    public VeryLongSentence() {
        // wordCount is still 0 at construction, so this text reads "0 words long" until
        // setWordCount updates it.
        this.hint = "Try to split this very long sentence. It's "+this.wordCount + " words long. Consider bullet points or lists.";
        this.hintMultiple = "Try to split these very long sentences. Consider bullet points or lists.";
        this.issueType = "Very Long Sentence";
        this.annotatedDocCommentAuthor = "(VL)";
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

    @Override
    public int getWordCount() {
        return wordCount;
    }

    @Override
    @JsonProperty("wordCount")
    public void setWordCount(int wordCount) {
        boolean defaultHint = getHint().equals(this.hint);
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

    public String getHintMultiple() {
        return hintMultiple;
    }

    public void setHintMultiple(String hintMultiple) {
        this.hintMultiple = hintMultiple;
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
