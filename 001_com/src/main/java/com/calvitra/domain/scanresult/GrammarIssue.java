/*
 * Holds one grammar issue from JSON: offsets, a description, a category, a rule id and a rule
 * name, plus display settings fixed by the constructor and the "(GRAM)" author tag. The hint shown
 * to users is the description itself, so getHint and getHint(Locale) both return whatever the
 * payload supplied, untranslated. getIssueType(Locale) likewise ignores the locale.
 */
package com.calvitra.domain.scanresult;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;

public class GrammarIssue extends AbstractAnnotationType implements IAnnotatedText
{
    @JsonProperty("start")
    private int start;
    @JsonProperty("end")
    private int end;
    @JsonProperty("description")
    private String description;
    @JsonIgnore
    @JsonProperty("id")
    private long id;
    /**
     * categoryId, ruleId and ruleName are stored as given and read back only through their
     * getters. Nothing here derives other fields from them.
     */
    @JsonProperty("categoryId")
    private String categoryId;
    @JsonProperty("ruleId")
    private String ruleId;
    @JsonProperty("ruleName")
    private String ruleName;

    /**
     * Final with no setter, so every instance reports "Grammar".
     */
    private final String issueType;
    private String legendClass;
    private String backgroundColor;
    private String hint;
    private String highlightClass;

    private final String annotatedDocCommentAuthor;

    /**
     * Only the display settings are set here. Offsets and text fields keep their defaults (0 or
     * null) until Jackson or the setters fill them.
     */
    public GrammarIssue(){
        legendClass = "grammarHint";
        backgroundColor = "#a9a2e7";
        issueType = "Grammar";
        highlightClass = "grammar-color-highlight ";

        annotatedDocCommentAuthor = "(GRAM)";
    }

    /**
     * Returns description as received, which is null if the JSON lacked that key.
     */
    public String getHint() { return description; }

    public String getIssueType(Locale locale) { return issueType;}

    /**
     * Returns the separate hint field, which only setHint fills and which is null until then. It
     * does not fall back to description.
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

    public String getDescription() {
        return description;
    }

    @JsonProperty("description")
    public void setDescription(final String description) {
        this.description = description;
    }

    public String getCategoryId() {
        return categoryId;
    }

    @JsonProperty("categoryId")
    public void setCategoryId(final String categoryId) {
        this.categoryId = categoryId;
    }

    public String getRuleId() {
        return ruleId;
    }

    @JsonProperty("ruleId")
    public void setRuleId(final String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    @JsonProperty("ruleName")
    public void setRuleName(final String ruleName) {
        this.ruleName = ruleName;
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

    /**
     * Always "(GRAM)", fixed in the constructor.
     */
    public String getAnnotatedDocCommentAuthor() { return this.annotatedDocCommentAuthor; }
}
