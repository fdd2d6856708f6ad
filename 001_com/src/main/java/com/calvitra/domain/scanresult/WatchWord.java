/*
 * Holds one watch-word match as a text annotation, read from JSON with unknown keys ignored. The
 * constructor fixes the issue type and the author tag; the hint, pattern, description, suggested
 * replacements, group and text come from JSON or setters. No localized forms exist: the
 * locale-taking issue type returns null and the locale-taking hint returns the plain hint. The
 * occurrence count is kept outside JPA persistence.
 */
package com.calvitra.domain.scanresult;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.persistence.Transient;

import java.util.List;
import java.util.Locale;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WatchWord extends AbstractAnnotationType implements IAnnotatedText {
    public WatchWord() {
        // This default label can be replaced later through setIssueType.
        this.issueType = "WatchWord";
        // The author tag is final and assigned only here, so any added constructor must set it
        // too.
        this.annotatedDocCommentAuthor = "(WW)";
    }

    @JsonProperty("start")
    private int start;
    @JsonProperty("end")
    private int end;

    private String issueType;

    private String legendClass = "watchWordHint";
    private String backgroundColor = "#ffff66";
    private String hint;

    private String pattern;
    private String description;

    /**
     * The JSON key "suggestions" is accepted as well as "changeTo"; the setter carries the same
     * alias.
     */
    @JsonAlias("suggestions")
    private List<String> changeTo;
    /**
     * Stored and returned as the same array object, so a change made through the getter alters
     * this instance.
     */
    private String[] group;
    private String highlightClass = "watch-word-color-highlight";

    private final String annotatedDocCommentAuthor;

    private String text;

    @Transient
    private int occurrences;

    @Override
    public String getIssueType(Locale locale) {
        // Returns null for every locale; the label is available only from getIssueType().
        return null;
    }

    @Override
    public String getHint(Locale locale) {
        return this.getHint(); // no localised variant; falls back to the plain hint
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

    public List<String> getChangeTo() {
        return changeTo;
    }

    /**
     * The alias is repeated on the setter so Jackson maps "suggestions" no matter which accessor
     * it binds.
     */
    @JsonAlias("suggestions")
    public void setChangeTo(List<String> changeTo) {
        this.changeTo = changeTo;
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

    public int getOccurrences() {
        return occurrences;
    }

    public void setOccurrences(int occurrences) {
        this.occurrences = occurrences;
    }
}
