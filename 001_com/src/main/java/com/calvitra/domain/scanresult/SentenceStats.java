/*
 * Holds sentence-level readability figures read from scan JSON and derives display strings and
 * ratios from them. Every derived value divides by sentenceCount and guards zero: string forms
 * return "" and numeric forms return 0. Derived getters are marked @JsonIgnore, so serializing an
 * instance does not add them as extra properties.
 */
package com.calvitra.domain.scanresult;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.calvitra.deserializers.FlexibleFloatDeserializer;

import java.text.DecimalFormat;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SentenceStats {

    @JsonProperty("avgSentenceLength")
    public int avgSentenceLength;

    @JsonProperty("fleschReadingLevel")
    public int fleschReadingLevel;

    @JsonProperty("lixReadabilityScore")
    public int lixReadabilityScore;

    @JsonProperty("language")
    public String language;

    @JsonProperty("wordCount")
    public int wordCount;

    @JsonProperty("sentenceCount")
    public int sentenceCount;

    @JsonProperty("longSentenceCount")
    public int longSentenceCount;

    @JsonProperty("veryLongSentenceCount")
    public int veryLongSentenceCount;

    /**
     * Read through FlexibleFloatDeserializer rather than Jackson's default float handling.
     */
    @JsonDeserialize(using = FlexibleFloatDeserializer.class)
    @JsonProperty("fleschKincaidGradeLevel")
    public float fleschKincaidGradeLevel;

    @JsonDeserialize(using = FlexibleFloatDeserializer.class)
    @JsonProperty("lixGradeLevel")
    public float lixGradeLevel;

    @JsonProperty("passiveSentenceCount")
    public int passiveSentenceCount;

    @JsonIgnore
    public String getFleschKincaidGradeLevelFormatted() {
        // The default DecimalFormat uses the default locale's symbols and grouping. With at most
        // one fraction digit and no forced separator, 8.0 prints as "8" and 8.46 as "8.5".
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(1);
        df.setDecimalSeparatorAlwaysShown(false);

        return df.format(fleschKincaidGradeLevel);
    }

    @JsonIgnore
    public String getLixGradeLevelFormatted() {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(1);
        df.setDecimalSeparatorAlwaysShown(false);

        return df.format(lixGradeLevel);
    }

    @JsonIgnore
    public String getLongSentencePercentage() {
        // With zero sentences this returns "" instead of a NaN text; otherwise, for example, 2
        // long of 8 sentences gives "25.00%".
        if (sentenceCount==0) return "";

        double amount = (double) longSentenceCount / (double) sentenceCount * (double)100;
        // String.format uses the default locale, so the decimal separator can be a comma.
        String temp = String.format("%.2f", amount);

        return temp + "%";
    }

    @JsonIgnore
    public String getTotalLongSentencePercentage() {
        if (sentenceCount==0) return "";

        // Long and very long sentences count together: (2 + 1) of 12 gives "25.00%".
        double amount = (double) (longSentenceCount + veryLongSentenceCount) / (double) sentenceCount * (double)100;
        String temp = String.format("%.2f", amount);
        return temp + "%";
    }

    @JsonIgnore
    public Double getTotalLongSentencePercentageRaw() {
        // The raw form returns 0.0 for zero sentences, not "" like the string form.
        if (sentenceCount==0) return 0.0;

        return (double) (longSentenceCount + veryLongSentenceCount) / (double) sentenceCount * (double)100;
    }

    @JsonIgnore
    public String getPassiveSentencePercentage() {
        if (sentenceCount==0) return "";

        double amount = (double) passiveSentenceCount / (double) sentenceCount * (double)100;
        String temp = String.format("%.2f", amount);
        return temp + "%";
    }

    @JsonIgnore
    public Double getPassiveSentencePercentageRaw() {
        if (sentenceCount==0) return 0.0;

        return (double) passiveSentenceCount / (double) sentenceCount * 100;
    }

    @JsonIgnore
    public double getLongSentenceFraction() {
        if (sentenceCount==0) return 0;
        // This is a fraction, not a percentage: 3 long of 12 sentences gives 0.25.
        return (double) longSentenceCount / (double) sentenceCount;
    }

    @JsonIgnore
    public double getVeryLongSentenceFraction() {
        if (sentenceCount==0) return 0;
        return (double) veryLongSentenceCount / (double) sentenceCount;
    }

    @JsonIgnore
    public String getVeryLongSentencePercentage() {
        if (sentenceCount==0) return "";

        double amount = (double) veryLongSentenceCount / (double) sentenceCount * (double)100;
        String temp = String.format("%.2f", amount);
        return temp + "%";
    }

    @JsonIgnore
    public double getTotalLongSentenceFraction() {
        if (sentenceCount==0) return 0;
        return (double) (longSentenceCount + veryLongSentenceCount) / (double) sentenceCount;
    }

    @JsonIgnore
    public double getPassiveSentenceFraction() {
        if (sentenceCount==0) return 0;
        return (double) passiveSentenceCount / (double) sentenceCount;
    }

    @JsonIgnore
    public double getAverageSentenceLengthFraction() {
        if (sentenceCount==0) return 0;
        // Divides the average sentence length by the sentence count, so an average of 20 over 4
        // sentences gives 5.0.
        return (double)avgSentenceLength / (double)sentenceCount;
    }

    @JsonIgnore
    public String getLanguage() {
        return language;
    }
    @JsonIgnore
    public int getLix() {
        return lixReadabilityScore;
    }

    @JsonIgnore
    public int getWordCount() {
        return wordCount;
    }

    /**
     * Ignores this instance's values and returns a new object with fixed sample figures. With
     * these figures, getTotalLongSentencePercentage gives (1 + 1) / 3, "66.67%".
     */
    @JsonIgnore
    public SentenceStats dummyStats() {
        SentenceStats x = new SentenceStats();
        x.wordCount = 10;
        x.avgSentenceLength = 1;
        x.fleschReadingLevel = 35;
        x.fleschKincaidGradeLevel = 1.0F;
        x.language = "EN";
        x.sentenceCount = 3;
        x.lixGradeLevel = 1.0F;
        x.lixReadabilityScore = 1;
        x.longSentenceCount = 1;
        x.passiveSentenceCount = 1;
        x.veryLongSentenceCount = 1;
        return x;
    }

    public int getAvgSentenceLength() {
        return avgSentenceLength;
    }

    public int getFleschReadingLevel() {
        return fleschReadingLevel;
    }

    public float getFleschKincaidGradeLevel() {
        return fleschKincaidGradeLevel;
    }

    public float getLixGradeLevel() {
        return lixGradeLevel;
    }
}
