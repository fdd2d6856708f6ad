/*
 * Holds numeric thresholds for writing metrics and maps them to and from JSON with snake_case
 * keys. Each metric has a good limit and a bad limit, and there are two sentence-length cutoffs.
 * All values are plain ints, so a key missing from the JSON leaves its field at 0.
 */
package com.calvitra.vtinsights.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.io.Serializable;

/**
 * The root name thresholds applies only when the ObjectMapper has root wrapping enabled; otherwise
 * the JSON object is read and written unwrapped.
 */
@JsonRootName("thresholds")
public class InsightsThresholds implements Serializable {

    /**
     * Jackson joins this field, its getter and its setter into one property by their shared Java
     * name, so the snake_case key also names the value when it is serialized through the getter.
     */
    @JsonProperty("long_sentence_good")
    private int longSentenceGood;

    /**
     * Nothing checks that a good limit and its bad limit are ordered or distinct; which direction
     * counts as better is left to the code that compares scores against them.
     */
    @JsonProperty("long_sentence_bad")
    private int longSentenceBad;

    @JsonProperty("avg_sentence_good")
    private int avgSentenceGood;

    @JsonProperty("avg_sentence_bad")
    private int avgSentenceBad;

    @JsonProperty("passive_good")
    private int passiveGood;

    @JsonProperty("passive_bad")
    private int passiveBad;

    @JsonProperty("readability_good")
    private int readabilityGood;

    @JsonProperty("readability_bad")
    private int readabilityBad;

    /**
     * The two cutoffs are set independently, and nothing ensures the long cutoff is below the very
     * long one.
     */
    @JsonProperty("long_sentence_cutoff")
    private int longSentenceCutoff;

    @JsonProperty("very_long_sentence_cutoff")
    private int veryLongSentenceCutoff;

    @JsonProperty("grade_level_good")
    private int gradeLevelGood;

    @JsonProperty("grade_level_bad")
    private int gradeLevelBad;

    @JsonProperty("lix_good")
    private int lixGood;

    @JsonProperty("lix_bad")
    private int lixBad;

    public int getLongSentenceGood() {
        return longSentenceGood;
    }

    @JsonProperty("long_sentence_good")
    public void setLongSentenceGood(final int longSentenceGood) {
        this.longSentenceGood = longSentenceGood;
    }

    public int getLongSentenceBad() {
        return longSentenceBad;
    }

    @JsonProperty("long_sentence_bad")
    public void setLongSentenceBad(final int longSentenceBad) {
        this.longSentenceBad = longSentenceBad;
    }

    public int getAvgSentenceGood() {
        return avgSentenceGood;
    }

    @JsonProperty("avg_sentence_good")
    public void setAvgSentenceGood(final int avgSentenceGood) {
        this.avgSentenceGood = avgSentenceGood;
    }

    public int getAvgSentenceBad() {
        return avgSentenceBad;
    }

    @JsonProperty("avg_sentence_bad")
    public void setAvgSentenceBad(final int avgSentenceBad) {
        this.avgSentenceBad = avgSentenceBad;
    }

    public int getPassiveGood() {
        return passiveGood;
    }

    @JsonProperty("passive_good")
    public void setPassiveGood(final int passiveGood) {
        this.passiveGood = passiveGood;
    }

    public int getPassiveBad() {
        return passiveBad;
    }

    @JsonProperty("passive_bad")
    public void setPassiveBad(final int passiveBad) {
        this.passiveBad = passiveBad;
    }

    public int getReadabilityGood() {
        return readabilityGood;
    }

    @JsonProperty("readability_good")
    public void setReadabilityGood(final int readabilityGood) {
        this.readabilityGood = readabilityGood;
    }

    public int getReadabilityBad() {
        return readabilityBad;
    }

    @JsonProperty("readability_bad")
    public void setReadabilityBad(final int readabilityBad) {
        this.readabilityBad = readabilityBad;
    }

    public int getLongSentenceCutoff() {
        return longSentenceCutoff;
    }

    @JsonProperty("long_sentence_cutoff")
    public void setLongSentenceCutoff(final int longSentenceCutoff) {
        this.longSentenceCutoff = longSentenceCutoff;
    }

    public int getVeryLongSentenceCutoff() {
        return veryLongSentenceCutoff;
    }

    @JsonProperty("very_long_sentence_cutoff")
    public void setVeryLongSentenceCutoff(final int veryLongSentenceCutoff) {
        this.veryLongSentenceCutoff = veryLongSentenceCutoff;
    }

    public int getGradeLevelGood() {
        return gradeLevelGood;
    }

    @JsonProperty("grade_level_good")
    public void setGradeLevelGood(final int gradeLevelGood) {
        this.gradeLevelGood = gradeLevelGood;
    }

    public int getGradeLevelBad() {
        return gradeLevelBad;
    }

    @JsonProperty("grade_level_bad")
    public void setGradeLevelBad(final int gradeLevelBad) {
        this.gradeLevelBad = gradeLevelBad;
    }

    public int getLixGood() {
        return lixGood;
    }

    @JsonProperty("lix_good")
    public void setLixGood(final int lixGood) {
        this.lixGood = lixGood;
    }

    public int getLixBad() {
        return lixBad;
    }

    /**
     * None of the setters validate, so zero or negative values are stored as given.
     */
    @JsonProperty("lix_bad")
    public void setLixBad(final int lixBad) {
        this.lixBad = lixBad;
    }
}
