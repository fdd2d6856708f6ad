/*
 * Copies the annotation data of a WatchWord into a separate object of the same annotation kind.
 * The constructor reads every value once, and later setter calls change only this object's fields.
 * The overloads that take a locale return the stored text unchanged. The comment author can't
 * change after construction, while every other field has a setter.
 */
package com.calvitra.domain.dto;

import com.calvitra.domain.scanresult.AbstractAnnotationType;
import com.calvitra.domain.scanresult.IAnnotatedText;
import com.calvitra.domain.scanresult.WatchWord;

import java.util.Locale;

public class WatchWordDTO extends AbstractAnnotationType implements IAnnotatedText {

    private int start;
    private int end;
    private String issueType;
    private String legendClass;
    private String backgroundColor;
    private String hint;
    private String pattern;
    private String description;
    private String[] group;
    private String highlightClass;
    /**
     * Final because only the constructor assigns it and no setter exists, unlike every other
     * field.
     */
    private final String annotatedDocCommentAuthor;
    private String text;
    private int occurrences;

    /**
     * Reads each getter of the given WatchWord once, so a null argument fails at the first read
     * with a NullPointerException. Later setter calls on the WatchWord don't reach this object,
     * because each value was already stored here.
     */
    public WatchWordDTO(WatchWord watchWord) {
        this.start = watchWord.getStart();
        this.end = watchWord.getEnd();
        this.issueType = watchWord.getIssueType();
        this.legendClass = watchWord.getLegendClass();
        this.backgroundColor = watchWord.getBackgroundColor();
        this.hint = watchWord.getHint();
        this.pattern = watchWord.getPattern();
        this.description = watchWord.getDescription();
        this.group = watchWord.getGroup();
        this.highlightClass = watchWord.getHighlightClass();
        this.annotatedDocCommentAuthor = watchWord.getAnnotatedDocCommentAuthor();
        this.text = watchWord.getText();
        this.occurrences = watchWord.getOccurrences();
    }


    /**
     * Ignores the locale and returns the stored issue type as it is, so every locale gets the same
     * text. The hint overload below works the same way.
     */
    @Override
    public String getIssueType(Locale locale) {
        return  this.issueType;

    }

    @Override
    public String getHint(Locale locale) {
        return  this.hint;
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

    @Override
    public String getIssueType() {
        return issueType;
    }

    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    @Override
    public String getLegendClass() {
        return legendClass;
    }

    @Override
    public void setLegendClass(String legendClass) {
        this.legendClass = legendClass;
    }

    @Override
    public String getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public String getHint() {
        return hint;
    }

    public String getPattern() {
        return pattern;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String[] getGroup() {
        return group;
    }

    public void setGroup(String[] group) {
        this.group = group;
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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Holds the count copied from the WatchWord at construction. Nothing in this class recomputes
     * it, so it changes only through the setter.
     */
    public int getOccurrences() {
        return occurrences;
    }

    public void setOccurrences(int occurrences) {
        this.occurrences = occurrences;
    }
}
