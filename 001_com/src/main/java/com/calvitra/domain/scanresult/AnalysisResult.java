/*
 * Maps one scan result from JSON: the page url and title, sentence statistics, per-paragraph
 * statistics, whitelist and watchword results, and the detected language. Jackson builds it
 * through the no-argument constructor and the annotated setters, and the all-argument constructor
 * lets code build one directly. The annotations rename three JSON keys, so "stats",
 * "whiteListResults" and "languageDetected" fill sentenceStats, whitelistResults and language.
 */
package com.calvitra.domain.scanresult;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Unknown JSON keys are skipped rather than failing deserialization, so the payload may carry more
 * fields than this class maps.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalysisResult {
    @JsonProperty("url")
    private String url;
    @JsonProperty("title")
    private String title;
    @JsonProperty("stats")
    private SentenceStats sentenceStats;
    @JsonProperty("paragraphs")
    private List<ParagraphStats> paragraphs;
    /**
     * The JSON key keeps a capital L ("whiteListResults"). The setter uses the same name, so
     * changing one without the other would leave the field unset.
     */
    @JsonProperty("whiteListResults")
    private ScanWhitelistResults whitelistResults;
    @JsonProperty("watchwordResults")
    private ScanWatchWordsResults watchwordResults;
    @JsonProperty("languageDetected")
    private String language;

    @Override
    public String toString() {
        // Goes through the getters, so nested objects print through their own toString and unset
        // fields print as "null".
        return "AnalysisResult(url=" + this.getUrl() + ", title=" + this.getTitle() + ", sentenceStats=" + this.getSentenceStats() + ", paragraphs=" + this.getParagraphs() + ", whitelistResults=" + this.getWhitelistResults() + ", watchwordResults=" + this.getWatchwordResults() + ", language=" + this.getLanguage() + ")";
    }

    public AnalysisResult() {
    }

    /**
     * Stores the given list reference as is, so later changes to the caller's list show up in
     * paragraphs.
     */
    public AnalysisResult(final String url, final String title, final SentenceStats sentenceStats, final List<ParagraphStats> paragraphs, final ScanWhitelistResults whitelistResults, final ScanWatchWordsResults watchwordResults, final String language) {
        this.url = url;
        this.title = title;
        this.sentenceStats = sentenceStats;
        this.paragraphs = paragraphs;
        this.whitelistResults = whitelistResults;
        this.watchwordResults = watchwordResults;
        this.language = language;
    }

    public String getUrl() {
        return this.url;
    }

    @JsonProperty("url")
    public void setUrl(final String url) {
        this.url = url;
    }

    public String getTitle() {
        return this.title;
    }

    @JsonProperty("title")
    public void setTitle(final String title) {
        this.title = title;
    }

    public SentenceStats getSentenceStats() {
        return this.sentenceStats;
    }

    @JsonProperty("stats")
    public void setSentenceStats(final SentenceStats sentenceStats) {
        this.sentenceStats = sentenceStats;
    }

    public List<ParagraphStats> getParagraphs() {
        return this.paragraphs;
    }

    @JsonProperty("paragraphs")
    public void setParagraphs(final List<ParagraphStats> paragraphs) {
        this.paragraphs = paragraphs;
    }

    public ScanWhitelistResults getWhitelistResults() {
        return this.whitelistResults;
    }

    @JsonProperty("whiteListResults")
    public void setWhitelistResults(final ScanWhitelistResults whitelistResults) {
        this.whitelistResults = whitelistResults;
    }

    public ScanWatchWordsResults getWatchwordResults() {
        return this.watchwordResults;
    }

    @JsonProperty("watchwordResults")
    public void setWatchwordResults(final ScanWatchWordsResults watchwordResults) {
        this.watchwordResults = watchwordResults;
    }

    public String getLanguage() {
        return this.language;
    }

    @JsonProperty("languageDetected")
    public void setLanguage(final String language) {
        this.language = language;
    }
}
