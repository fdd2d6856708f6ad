/*
 * Holds one user's stored good and bad cut points for each scan metric and turns scan results into
 * display text. Callers pass a metric value to the get...Class methods to get a CSS class of
 * green, yellow or red. They pass a Scan to the hint and tooltip methods to get English or
 * localized explanatory text. Localized methods first call getLocale(scan), which fills the
 * transient locale, i18n and formatter fields from the scan's language; the bundle then stays on
 * the instance. createDefaultThresholds and the copy constructor seed new, unsaved instances, and
 * isEquivalentTo compares only the threshold numbers.
 */
package com.calvitra.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvitra.domain.valueobject.LocaleByLanguageResult;
import com.calvitra.utils.LocaleByLanguage;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * User's thresholds for each Scan metric.
 */
@Getter
@Setter
@Builder
@ToString(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@Entity
@Table(name = "user_threshold_settings")
public class Thresholds  implements Serializable {

    /**
     * GREEN, RED and YELLOW are the CSS class names returned by the get...Class methods, so
     * stylesheets must define classes with exactly these names.
     */
    public static final String GREEN = "green";
    public static final String RED = "red";
    public static final String YELLOW = "yellow";
    /**
     * The constants from AIM_FOR down are resource bundle keys looked up through i18n, so each
     * must exist in every language bundle that getLocale can select.
     */
    public static final String AIM_FOR = "aim-for";
    public static final String OR_LOWER = "or-lower";
    public static final String BETWEEN = "between";
    /**
     * Opening list item tag used by readabilityDetailedHintLix to build each band of its HTML
     * list.
     */
    public static final String LI_HTML = "<li> ";
    public static final String NO_CHANGE = "no-change";
    public static final String NOT_IMPROVING = "not-improving";
    public static final String IMPROVING = "improving";
    public static final String EASY_TO_READ = "easy-to-read";
    public static final String MEDIUM_TO_READ = "medium-to-read";
    public static final String DIFFICULT_TO_READ = "difficult-to-read";

    /**
     * The sequence-generated key is excluded from JSON so clients never see or send it.
     */
    @JsonIgnore
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "user_threshold_settings_id_seq")
    @SequenceGenerator(name = "user_threshold_settings_id_seq", sequenceName = "user_threshold_settings_id_seq", allocationSize = 0)
    private Long id;

    /**
     * The owner is required for validation, and the join column is not updatable, so a row's user
     * is fixed once inserted.
     */
    @JsonIgnore
    @NotNull
    @ManyToOne
    @JoinColumn(name = "user_id", updatable = false)
    private User user;

    // Percentages of sentences
    private int longSentenceGood;
    /**
     * Percentage of sentences at or above which the long sentence metric is red; values between
     * longSentenceGood and this are yellow.
     */
    private int longSentenceBad;

    /** The maximum number of words in a sentence, on average, to be easy to read. */
    private int avgSentenceGood;
    /**
     * Average words per sentence at or above which getAverageSentenceClass returns red.
     */
    private int avgSentenceBad;

    /**
     * Passive voice thresholds are percentages of sentences, compared after the scan's fraction is
     * multiplied by 100.
     */
    private int passiveGood;
    private int passiveBad;

    /**
     * Flesch reading ease runs the other way: higher is better, so readabilityGood is normally
     * above readabilityBad (defaults 50 and 30).
     */
    private int readabilityGood;
    private int readabilityBad;

    /**
     * Cutoffs are compared in isEquivalentTo and copied, and longSentenceCutoff is printed inside
     * longSentenceDetailedHintLix, but no classification here uses them.
     */
    private int longSentenceCutoff;
    private int veryLongSentenceCutoff;

    /**
     * Grade level is lower-is-better: green below gradeLevelGood and red at or above
     * gradeLevelBad.
     */
    private int gradeLevelGood;
    private int gradeLevelBad;

    // LIX readability thresholds
    private int lixGood;
    /**
     * LIX is lower-is-better: getLixClass returns red at or above lixBad and green at or below
     * lixGood.
     */
    private int lixBad;

    /**
     * Set to a zero-millisecond Timestamp by createDefaultThresholds and not copied by the copy
     * constructor.
     */
    private Timestamp lastModified;

    @JsonIgnore
    @Transient
    private transient Object objectMonitor;

    // The language of the ScanStats
    @Builder.Default
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Transient
    transient Locale locale = Locale.getDefault();

    /**
     * i18n stays null until getLocale runs, and being transient it is neither stored nor
     * serialized. Methods that read it without calling getLocale first rely on an earlier
     * localized call on the same instance.
     */
    @Builder.Default
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Transient
    transient ResourceBundle i18n = null;

    /**
     * Filled by getLocale together with locale and i18n from the same LocaleByLanguage result.
     */
    @Builder.Default
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Transient
    transient MessageFormat formatter = null;

    /**
     * Baseline values applied by createDefaultThresholds. For readability higher is better, so
     * READABILITY_GOOD exceeds READABILITY_BAD; for every other metric the good value is the
     * smaller one.
     */
    private static final int LONG_SENT_GOOD = 5;
    private static final int LONG_SENT_BAD = 15;

    private static final int AVG_GOOD = 12;
    private static final int AVG_BAD = 18;

    private static final int PASSIVE_GOOD = 4;
    private static final int PASSIVE_BAD = 10;

    private static final int READABILITY_GOOD = 50;
    private static final int READABILITY_BAD = 30;

    private static final int LIX_GOOD = 30;
    private static final int LIX_BAD = 65;

    private static final int LONG_SENT_CUTOFF = 20;
    private static final int VERY_LONG_SENT_CUTOFF = 30;

    private static final int GRADE_LEVEL_GOOD = 8;
    private static final int GRADE_LEVEL_BAD = 12;

    /** Create a new set of thresholds by copying fields from an existing thresholds object and a user.  This
     * thresholds object is not yet persisted.
     * @param thresholds the thresholds to copy, can be null
     * @param user the user to create thresholds for; if null, no values are copied
     */
    public Thresholds(final Thresholds thresholds, final User user) {
        // user is always assigned, even when nothing is copied; in that case every threshold stays
        // 0 and id and lastModified stay null, so the result is an unsaved row.
        this.user = user;
        // Values are copied only when both arguments are non-null; a null source with a valid user
        // yields an all-zero threshold set, not defaults.
        if (thresholds != null && user != null) {
            this.longSentenceGood = thresholds.getLongSentenceGood();
            this.longSentenceBad = thresholds.getLongSentenceBad();
            this.avgSentenceGood = thresholds.getAvgSentenceGood();
            this.avgSentenceBad = thresholds.getAvgSentenceBad();
            this.passiveGood = thresholds.getPassiveGood();
            this.passiveBad = thresholds.getPassiveBad();
            this.readabilityGood = thresholds.getReadabilityGood();
            this.readabilityBad = thresholds.getReadabilityBad();
            this.longSentenceCutoff = thresholds.getLongSentenceCutoff();
            this.veryLongSentenceCutoff = thresholds.getVeryLongSentenceCutoff();
            this.gradeLevelGood = thresholds.getGradeLevelGood();
            this.gradeLevelBad = thresholds.getGradeLevelBad();
            this.lixGood = thresholds.getLixGood();
            this.lixBad = thresholds.getLixBad();
        }
    }

    /** Determine the CSS class to use to highlight Long Sentence Percent. */
    public String getLongSentenceClass(final double longSentenceFraction) {
        // The scan stores a fraction, so it is scaled to a percent before comparing. With defaults
        // 5 and 15, 0.10 gives 10, which is yellow; 0.05 is green because the test is inclusive,
        // and 0.15 is red.
        final double longSentencePercent = longSentenceFraction * 100;
        // The green test runs first, so if longSentenceGood were not below longSentenceBad, values
        // in the overlap would be green.
        if (longSentencePercent <= longSentenceGood) {
            return GREEN;
        } else if (longSentencePercent >= longSentenceBad) {
            return RED;
        }
        return YELLOW;
    }

    /** Determine the CSS class to use to highlight Passive Voice Percent. */
    public String getPassiveVoiceClass(final double passiveSentenceFraction) {
        // Same scheme as long sentences. With defaults 4 and 10, a fraction of 0.06 becomes 6
        // percent and is yellow.
        final double passiveVoicePercent = passiveSentenceFraction * 100;
        if (passiveVoicePercent <= passiveGood) {
            return GREEN;
        } else if (passiveVoicePercent >= passiveBad) {
            return RED;
        }
        return YELLOW;
    }

    /** Determine the CSS class to use to highlight Average Sentence Length. */
    public String getAverageSentenceClass(final int avgSentenceLength) {
        // Both bounds are inclusive. With defaults 12 and 18, an average of 12 is green, 15 yellow
        // and 18 red.
        if (avgSentenceLength <= avgSentenceGood) {
            return GREEN;
        } else if (avgSentenceLength >= avgSentenceBad) {
            return RED;
        }
        return YELLOW;
    }

    /** Determine the CSS class to use to highlight Reading Level. */
    public String getReadingLevelClass(final float fleshReadingLevel) {
        // Comparisons are reversed because higher reading ease is better. With defaults 50 and 30,
        // 40 is yellow, 50 green and 30 red.
        if (fleshReadingLevel >= readabilityGood) {
            return GREEN;
        } else if (fleshReadingLevel <= readabilityBad) {
            return RED;
        }
        return YELLOW;
    }

    public String getLixClass(final float lix) {
        // Red is tested before green, so if lixGood were not below lixBad, the overlap would be
        // red. With defaults 30 and 65, a LIX of 45 is yellow.
        if (lix >= lixBad) {
            return RED;
        } else if (lix <= lixGood) {
            return  GREEN;
        }
        return YELLOW;
    }

    /** Determine the CSS class to use to highlight deltas, where an increase is good. */
    public String getUpGoodDeltaClass(final float delta) {
        // A delta of exactly zero counts as red, so "no change" is never shown as good.
        if (delta <= 0)
            return RED;
        return GREEN;
    }

    /** Determine the CSS class to use to highlight deltas, where a decrease is good. */
    public String getDownGoodDeltaClass(final float delta) {
        // Mirror of getUpGoodDeltaClass: only a strictly negative delta is green, and zero is red.
        if (delta >= 0)
            return RED;
        return GREEN;
    }

    /** Determine the CSS class to use to highlight Grade Level. */
    public String getGradeLevelClass(final float fleschGradeLevel) {

        // The green test is strict, so with defaults 8 and 12 a grade of exactly 8.0 is yellow.
        // gradeLevelDetailedHint uses <= and treats 8.0 as good.
        if (fleschGradeLevel < gradeLevelGood) {
            return GREEN;
        } else if (fleschGradeLevel >= gradeLevelBad) {
            return RED;
        }
        return YELLOW;
    }

    /**
     * Despite its name this returns nothing. It replaces the three transient locale fields with
     * those resolved from scan.getLanguage(), and every localized method calls it before touching
     * i18n so the text follows the current scan's language.
     */
    @Transient
    private void getLocale(Scan scan){
        final LocaleByLanguageResult scanLocaleResult = LocaleByLanguage.getScanLocale(scan.getLanguage());

        this.locale = scanLocaleResult.locale();
        this.i18n = scanLocaleResult.i18n();
        this.formatter = scanLocaleResult.formatter();
    }

    /**
     * With a threshold of 0 the "or lower" suffix is dropped, since nothing is lower than 0
     * percent. With 5 the result is the aim-for text, " 5% " and the or-lower text.
     */
    public String longSentenceDetailedHintHeader(Scan scan){
        getLocale(scan);
        return (this.longSentenceGood == 0) ?
                i18n.getString(AIM_FOR) + " " + this.longSentenceGood + "%" :
                i18n.getString(AIM_FOR) + " " + this.longSentenceGood + "% " + i18n.getString(OR_LOWER);
    }

    /**
     * Same construction as the long sentence header, driven by passiveGood.
     */
    public String passiveVoiceDetailedHintHeader(Scan scan){
        getLocale(scan);
        return (this.passiveGood == 0) ?
                i18n.getString(AIM_FOR) + " " + this.passiveGood + "%" :
                i18n.getString(AIM_FOR) + " " + this.passiveGood + "% " + i18n.getString(OR_LOWER);
    }

    /**
     * The suffix is dropped at 100, the top of the scale, and the "or-higher" key is used because
     * higher reading ease is better.
     */
    public String readabilityDetailedHintHeader(Scan scan){
        getLocale(scan);
        return (this.readabilityGood == 100) ?
                i18n.getString(AIM_FOR) + " " + this.readabilityGood + "%" :
                i18n.getString(AIM_FOR) + " " + this.readabilityGood + "% " + i18n.getString("or-higher");
    }

    /**
     * Follows the same pattern as the percent headers, including the "%" suffix, and drops "or
     * lower" when gradeLevelGood is 0.
     */
    public String gradeLevelDetailedHintHeader(Scan scan){
        getLocale(scan);
        return (this.gradeLevelGood == 0) ?
                i18n.getString(AIM_FOR) + " " + this.gradeLevelGood + "%" :
                i18n.getString(AIM_FOR) + " " + this.gradeLevelGood + "% " + i18n.getString(OR_LOWER);
    }

    /** Return the detailed hint for the long sentence tooltip. */
    public String longSentenceDetailedHint(Scan scan) {

        // The ratio is computed before the branches but printed only when longSentenceGood is
        // non-zero. A zero divisor in double arithmetic gives infinity or NaN, and the second
        // block routes that case to a text without the ratio.
        final double times = scan.getTotalLongSentenceFraction()*100 / this.getLongSentenceGood();
        // The hint is English only and never calls getLocale. It is built from three parts: a
        // comparison sentence, a sentence with the exact percent, and an advice sentence.
        String detailedHint;

        // How close are they to the recommended threshold ?
        if (  (scan.getTotalLongSentenceFraction()*100) < this.getLongSentenceGood()) {
            detailedHint = "Long Sentences is under " + this.getLongSentenceGood()+ "%. ";
        }
        else if (( scan.getTotalLongSentenceFraction()*100) == this.getLongSentenceGood()) {
            detailedHint = "Long Sentences is " + this.getLongSentenceGood()+ "%. ";
        }
        else {
            detailedHint = "Long Sentences exceed " + this.getLongSentenceGood()+ "%. ";
        }

        //Determine full statement, and hard code in the exact values.
        if ((scan.getTotalLongSentenceFraction()*100) <= 0.0) {
            // A zero percent gets its own sentence so that neither "0.00 times" nor the
            // zero-threshold wording appears.
            detailedHint += "Your content is free from any Long Sentences.";
        } else if (this.getLongSentenceGood() == 0) {
            // String.format without a Locale uses the JVM default locale, so the decimal separator
            // depends on the server, not the scan language.
            detailedHint += "At " + String.format("%.2f", (scan.getTotalLongSentenceFraction()*100))
                    + "% your content is more than the recommended level of " + this.getLongSentenceGood()+ "%.";
        }
        else {
            // Example: fraction 0.10 with threshold 5 prints "At 10.00% your content is 2.00 times
            // the recommended level of 5%."
            detailedHint += "At "  + String.format("%.2f", (scan.getTotalLongSentenceFraction()*100))
                    + "% your content is " + String.format("%.2f", times) + " times the recommended level of "
                    + this.getLongSentenceGood()+ "%.";
        }
        //Extra language to provide more context to the score.
        if ((scan.getTotalLongSentenceFraction()*100) <= this.getLongSentenceGood()) {
            detailedHint += " The message is clear and visible. Continue writing like this to ensure you don't lose your message.";
        }
        else if ((scan.getTotalLongSentenceFraction()*100) >= this.getLongSentenceBad()) {
            detailedHint += " The message is buried in complex statements and run on sentences. " +
                    "Split the long sentences or use lists.";
        }
        else {
            detailedHint += " The message is likely buried in complex statements and run on sentences. " +
                    "Split the long sentences or use lists.";
        }

        return detailedHint;

    }

    /** Return the detailed hint for the metric.
     * @return the detailed hint for the metric.
     */
    public String longSentenceDetailedHintLix(Scan scan){
        // Prints longSentenceCutoff between two localized sentences, separated by HTML line
        // breaks, so the output is meant for HTML rendering.
        getLocale(scan);
        return i18n.getString("long-sentences-are-greater-than") + " " + this.getLongSentenceCutoff() + " " +
                i18n.getString("long-sentences-mask-multiple-concepts") + "<br/><br/>" +
                i18n.getString("long-sentences-split-to-make-simpler");
    }

    public String passiveVoiceHeader(Scan scan){
        getLocale(scan);
        return i18n.getString("passive-voice");
    }

    public String passiveVoiceDetailedHint(Scan scan) {

        // English counterpart of passiveVoiceDetailedHintForeignLanguage. The ratio is printed
        // only when passiveGood is non-zero, for the same reason as in longSentenceDetailedHint.
        final double times = scan.getPassiveSentenceFraction()*100 / this.getPassiveGood();
        String detailedHint;

        // How close are they to the recommended threshold ?
        if (  (scan.getPassiveSentenceFraction()*100) < this.getPassiveGood()) {
            // The opening uses strict less-than and equality, so a value equal to the threshold
            // reads "is 4%" instead of "under" or "exceeds".
            detailedHint = "Use of passive voice is under " + this.getPassiveGood()+ "%. ";
        }
        else if (( scan.getPassiveSentenceFraction()*100) == this.getPassiveGood()) {
            detailedHint = "Use of passive voice is " + this.getPassiveGood()+ "%. ";
        }
        else {
            detailedHint = "Use of passive voice exceeds " + this.getPassiveGood()+ "%. ";
        }

        //Determine full statement, and hard code in the exact values.
        if ((scan.getPassiveSentenceFraction()*100) <= 0.0) {
            detailedHint += "Your content is free from any use of Passive language.";
        } else if (this.getPassiveGood() == 0) {
            detailedHint += "At " + String.format("%.2f", (scan.getPassiveSentenceFraction()*100))
                    + "% your content is more than the recommended level of " + this.getPassiveGood()+ "%.";
        }
        else {
            detailedHint += "At " + String.format("%.2f", (scan.getPassiveSentenceFraction()*100))
                    + "% your content is " + String.format("%.2f", times) + " times the recommended level of "
                    + this.getPassiveGood()+ "%.";
        }

        //Extra language to provide more context to the score.
        if ((scan.getPassiveSentenceFraction()*100) <= this.getPassiveGood()) {
            detailedHint += " The message is clear and visible. Continue writing like this to ensure you don't lose your message.";
        }
        else if ((scan.getPassiveSentenceFraction()*100) >= this.getPassiveBad()) {
            detailedHint += " Readers will have difficulty following instructional text. Try using active voice.";
        }
        else {
            detailedHint += " Readers may have difficulty following instructional text. Try using active voice.";
        }

        return detailedHint;
    }

    /**
     * No getLocale call is made here, so i18n must already have been set by an earlier localized
     * call on this instance.
     */
    public String passiveVoiceDetailedHintForeignLanguage(Scan scan) {

        // The text comes from a bundle key named "passive-voice-" plus a band name, and its
        // placeholders are filled by plain string replacement.
        final double score = scan.getPassiveSentenceFraction()*100;

        // Use the props file based on scores
        String color;

        // Green is strict here, unlike getPassiveVoiceClass, so a score equal to passiveGood falls
        // through to the middle band.
        if( score < this.getPassiveGood()) {
            color = "green";
        }
        else if( score >= this.getPassiveBad()) {
            color = "red";
        }
        else {
            // Yellow
            if( this.getPassiveGood() == 0) {
                color = "no-threshold";
            }
            else {
                color = "yellow";
            }
        }

        final String propName = "passive-voice-" + color;
        String detailedHint = i18n.getString(propName);

        // Each placeholder is replaced only where the chosen text contains it. Example: score 6
        // with passiveGood 4 selects "passive-voice-yellow" and [difference] becomes 1.50.
        detailedHint = detailedHint.replace("[passiveGood]", String.format("%d", this.getPassiveGood()));
        detailedHint = detailedHint.replace("[score]", String.format("%.2f", score));
        detailedHint =  detailedHint.replace("[difference]", String.format("%.2f", score / this.getPassiveGood()));

        return detailedHint;

    }

    /** Return the readability detailed hint based on the thresholds and the score. */
    public String readabilityDetailedHint(Scan scan){
        String detailedHint;
        // Reads fleschReadingLevel straight from the scan stats; the text is English and does not
        // call getLocale. Higher is better, so the good test uses >=.
        if (scan.getScanStats().fleschReadingLevel >= this.readabilityGood) {
            detailedHint = "At " + scan.getScanStats().fleschReadingLevel + ", your content is clear and easily understood when skimmed." +
                    " Your readability score is " + scan.getScanStats().fleschReadingLevel + " on the Flesch readability scale." +
                    " Your message is clear and readers can follow instructional text.";
        } else if (scan.getScanStats().fleschReadingLevel <= this.getReadabilityBad()) {
            // "or higher" is omitted when the goal is 100, matching readabilityDetailedHintHeader.
            detailedHint = "At " + scan.getScanStats().fleschReadingLevel + ", your reader will likely have difficulty in understanding the content. " +
                    "Aim for " + this.readabilityGood + (this.readabilityGood == 100 ? "" : " or higher")
                    + " on the Flesch readability scale. Simplify by using simpler words / phrases and shorter sentences";
        } else {
            detailedHint = "At " + scan.getScanStats().fleschReadingLevel + ", your content is complex and likely inaccessible when skimmed. " +
                    "Aim for " + this.readabilityGood + (this.readabilityGood == 100 ? "" : " or higher")
                    + " on the Flesch readability scale. Simplify by using simpler words / phrases and shorter sentences";
        }
        return detailedHint;
    }

    public String readabilityDetailedHintLix(Scan scan) {
        getLocale(scan);
        // The range between lixGood and lixBad is cut into thirds with integer division. With
        // defaults 30 and 65 the third is 35/3 = 11, giving mediumGood 41 and mediumBad 30 + 22 =
        // 52.
        int mediumGood = this.getLixGood() + (this.getLixBad() - this.getLixGood()) / 3;
        // The third is doubled after truncation, so the last band absorbs the remainder; with
        // defaults it runs from 52 to 65.
        int mediumBad = this.getLixGood() + ((this.getLixBad() - this.getLixGood()) / 3) * 2;
        // Builds an HTML list of five bands from below lixGood to above lixBad. The escaped &lt;
        // and &gt; keep the comparison signs from being read as tags.
        return i18n.getString("readability-lix-interpretation") + "<br/><ul>"
                + LI_HTML + "&lt; " + this.getLixGood()
                + " = " + i18n.getString("readability-lix-interpretation-good") + "</li>"
                + LI_HTML + i18n.getString(BETWEEN) + " " + this.getLixGood() + " " + i18n.getString("and") + " " + mediumGood
                + " = " + i18n.getString("readability-lix-interpretation-good-medium")
                + LI_HTML + i18n.getString(BETWEEN) + " " + mediumGood + " " + i18n.getString("and") + " " + mediumBad
                + " = " + i18n.getString("readability-lix-interpretation-medium")
                + LI_HTML + i18n.getString(BETWEEN) + " " + mediumBad + " " + i18n.getString("and") + " " + this.getLixBad()
                + " = " + i18n.getString("readability-lix-interpretation-medium-bad")
                + LI_HTML + "&gt; " + this.getLixBad()
                + " = " + i18n.getString("readability-lix-interpretation-bad")
                + "</li></ul>";
    }

    public String gradeLevelDetailedHint(Scan scan) {
        String detailedHint;
        // English, inclusive bounds: with defaults 8 and 12, grade 8 is praised, 12 or more is "a
        // lot of difficulty", and 10 is "some".
        if (scan.getScanStats().fleschKincaidGradeLevel <= this.getGradeLevelGood()) {
            detailedHint = "Well done. Your content is clear and understandable. " +
                    "Your score is grade " + scan.getScanStats().fleschKincaidGradeLevel + ". " +
                    "This means anyone with " + scan.getScanStats().fleschKincaidGradeLevel +
                    " years of education will understand your content. Nice job.";
        } else if (scan.getScanStats().fleschKincaidGradeLevel >= this.getGradeLevelBad()) {
            detailedHint = "This is the number of years of education required to easily understand the content. " +
                    "At grade " + scan.getScanStats().fleschKincaidGradeLevel + ", readers will have a lot of difficulty understanding this content. " +
                    "Simplify by using simpler sentences and easier words.";
        } else {
            detailedHint = "This is the number of years of education required to easily understand the content. " +
                    "At grade " + scan.getScanStats().fleschKincaidGradeLevel + ", readers will find some of the content complex. " +
                    "Simplify by using shorter sentences and easier words.";
        }

        return detailedHint;
    }

    public String longSentDeltaHeaderHint(Scan scan) {
        getLocale(scan);
        // A positive raw delta means more long sentences, so it reads as not improving; negative
        // is improving and zero is no change.
        return (scan.getRevision().getLongSentDeltaRaw() > 0) ? i18n.getString(NOT_IMPROVING)
                : (scan.getRevision().getLongSentDeltaRaw() < 0) ? i18n.getString(IMPROVING)
                : i18n.getString(NO_CHANGE);
    }

    public String longSentDeltaDetailedHint(Scan scan) {
        getLocale(scan);
        Revision revision = scan.getRevision();
        String detailedHint;
        // The localized pattern receives the absolute delta as its only argument, so the pattern's
        // wording, not the sign, conveys the direction.
        if (revision.getLongSentDeltaRaw() < 0) {
            detailedHint = String.format(i18n.getString("long-sent-delta-improving"),
                    revision.getLongSentDeltaAbs());

        } else if (revision.getLongSentDeltaRaw() > 0) {
            detailedHint = String.format(i18n.getString("long-sent-delta-not-improving"),
                    revision.getLongSentDeltaAbs());
        } else {
            detailedHint = i18n.getString("long-sent-delta-no-change");
        }
        return detailedHint;
    }

    public String passiveVoiceDeltaHeaderHint(Scan scan) {
        getLocale(scan);
        // As for long sentences, a rise in passive voice is reported as not improving.
        return (scan.getRevision().getPassiveVoiceDeltaRaw() > 0) ? i18n.getString(NOT_IMPROVING)
                : (scan.getRevision().getPassiveVoiceDeltaRaw() < 0) ? i18n.getString(IMPROVING)
                : i18n.getString(NO_CHANGE);
    }

    public String passiveDeltaDetailedHint(Scan scan) {
        getLocale(scan);
        String detailedHint;
        Revision revision = scan.getRevision();
        // Same three-way split as longSentDeltaDetailedHint, using the passive voice delta and its
        // absolute value.
        if (revision.getPassiveVoiceDeltaRaw() < 0) {
            detailedHint = String.format(i18n.getString("passive-voice-delta-improving"),
                    revision.getPassiveVoiceDeltaAbs());

        } else if (revision.getPassiveVoiceDeltaRaw() > 0) {
            detailedHint = String.format(i18n.getString("passive-voice-delta-not-improving"),
                    revision.getPassiveVoiceDeltaAbs());
        } else {
            detailedHint = i18n.getString("passive-voice-delta-no-change");
        }
        return detailedHint;
    }

    public String readabilityDeltaHeaderHint(Scan scan) {
        getLocale(scan);

        // English is backward of all other languages to improve the score.
        if (scan.getLanguage().equals("EN")) {
            // For "EN" a positive delta is improving, matching getReadingLevelClass where higher
            // is green. Elsewhere the LIX rule applies, matching getLixClass where lower is green.
            return scan.getRevision().getReadabilityDeltaRaw() < 0 ? i18n.getString(NOT_IMPROVING)
                    : scan.getRevision().getReadabilityDeltaRaw() > 0 ? i18n.getString(IMPROVING)
                    : i18n.getString(NO_CHANGE);
        } else {
            // for other languages a lower score is better.
            return scan.getRevision().getReadabilityDeltaRaw() > 0 ? i18n.getString(NOT_IMPROVING)
                    : scan.getRevision().getReadabilityDeltaRaw() < 0 ? i18n.getString(IMPROVING)
                    : i18n.getString(NO_CHANGE);
        }
    }

    public String readabilityDeltaDetailedHint(Scan scan) {
        getLocale(scan);
        final Revision revision = scan.getRevision();

        final String detailedHint;
        // The same bundle keys serve both branches, and only the sign that selects them is flipped
        // by language.
        if (scan.getLanguage().equals("EN")) {
            if (revision.getReadabilityDeltaRaw() > 0) {
                detailedHint = String.format(i18n.getString("readability-delta-improving"),
                        revision.getReadabilityDeltaAbs());

            } else if (revision.getReadabilityDeltaRaw() < 0) {
                detailedHint = String.format(i18n.getString("readability-delta-not-improving"),
                        revision.getReadabilityDeltaAbs());

            } else {
                detailedHint = i18n.getString("readability-delta-no-change");
            }

        } else {

            if (revision.getReadabilityDeltaRaw() < 0) {
                detailedHint = String.format(i18n.getString("readability-delta-improving"),
                        revision.getReadabilityDeltaAbs());

            } else if (revision.getReadabilityDeltaRaw() > 0) {
                detailedHint = String.format(i18n.getString("readability-delta-not-improving"),
                        revision.getReadabilityDeltaAbs());

            } else {
                detailedHint = i18n.getString("readability-delta-no-change");
            }
        }

        return detailedHint;

    }

    public String gradeLevelDeltaHeaderHint(Scan scan) {
        getLocale(scan);
        // A higher grade level needs more education to read, so a positive delta is not improving.
        return (scan.getRevision().getReadingLevelDeltaRaw() > 0) ? i18n.getString(NOT_IMPROVING)
                : (scan.getRevision().getReadingLevelDeltaRaw() < 0) ? i18n.getString(IMPROVING)
                : i18n.getString(NO_CHANGE);
    }

    public String gradeLevelDeltaDetailedHint(Scan scan) {
        getLocale(scan);
        String detailedHint;
        Revision revision = scan.getRevision();
        // Same three-way split as the other delta hints, using the reading level delta and its
        // absolute value.
        if (revision.getReadingLevelDeltaRaw() < 0) {
            detailedHint = String.format(i18n.getString("grade-level-delta-improving"),
                    revision.getReadingLevelDeltaAbs());

        } else if (revision.getReadingLevelDeltaRaw() > 0) {
            detailedHint = String.format(i18n.getString("grade-level-delta-not-improving"),
                    revision.getReadingLevelDeltaAbs());
        } else {
            detailedHint = i18n.getString("grade-level-delta-no-change");
        }

        return detailedHint;

    }

    public String gradeLevelDetailedHintLix(Scan scan) {
        getLocale(scan);
        // Returns a fixed localized description; no threshold values are inserted.
        return i18n.getString("grade-level-full-description");
    }

    /** Compare the raw thresholds and return true if they are the same. */
    public boolean isEquivalentTo(final Thresholds otherThresholds){

        // Compares the fourteen threshold numbers only; id, user, lastModified and the transient
        // locale fields are ignored. otherThresholds must be non-null, because its fields are read
        // directly.
        return this.avgSentenceBad == otherThresholds.avgSentenceBad
                && this.avgSentenceGood == otherThresholds.avgSentenceGood
                && this.gradeLevelBad == otherThresholds.gradeLevelBad
                && this.gradeLevelGood == otherThresholds.gradeLevelGood
                && this.longSentenceBad == otherThresholds.longSentenceBad
                && this.longSentenceCutoff == otherThresholds.longSentenceCutoff
                && this.longSentenceGood == otherThresholds.longSentenceGood
                && this.passiveBad == otherThresholds.passiveBad
                && this.passiveGood == otherThresholds.passiveGood
                && this.readabilityBad == otherThresholds.readabilityBad
                && this.readabilityGood == otherThresholds.readabilityGood
                && this.veryLongSentenceCutoff == otherThresholds.veryLongSentenceCutoff
                && this.lixGood == otherThresholds.lixGood
                && this.lixBad == otherThresholds.lixBad;
    }

    /** Used for reports and other thresholds pages, show the class based on read score. */
    @JsonIgnore
    public String getReadabilityTooltipHeadingFlesch(final Scan scan, final int score) {
        getLocale(scan);
        // Both comparisons are strict, so a score equal to readabilityGood or readabilityBad falls
        // to the difficult heading. With defaults 50 and 30, 51 is easy, 40 medium, and 50 and 30
        // both difficult.
        if (score > this.readabilityGood) {
            return i18n.getString(EASY_TO_READ);
        } else if (score < this.readabilityGood &&  score > this.readabilityBad) {
            return i18n.getString(MEDIUM_TO_READ);
        }
        return i18n.getString(DIFFICULT_TO_READ);
    }
    @JsonIgnore
    public String getLixReadabilityTooltip() {
        // lixGood becomes argument {0} of the "lix-tooltip" pattern. i18n is not refreshed here,
        // so an earlier localized call on this instance must have set it.
        Object[] tooltipFormatterParams = {
                this.lixGood,
        };
        return (MessageFormat.format(i18n.getString("lix-tooltip"), tooltipFormatterParams));
    }

    @JsonIgnore
    public String getReadabilityTooltip() {
        // Same as getLixReadabilityTooltip but fills {0} of "flesch-tooltip" with readabilityGood;
        // it likewise depends on i18n being already set.
        Object[] tooltipFormatterParams = {
                this.readabilityGood,
        };
        return (MessageFormat.format(i18n.getString("flesch-tooltip"), tooltipFormatterParams));
    }

    @JsonIgnore
    public String getGradeLevelTooltipHeading(final Scan scan, final String scoreString) {
        getLocale(scan);
        // scoreString must parse as a double; Double.parseDouble throws NumberFormatException
        // otherwise.
        final double score = Double.parseDouble(scoreString);
        // Strict bounds on both sides mean a score equal to gradeLevelGood is difficult. With
        // defaults 8 and 12, 7.5 is easy, 10 medium, and 8 and 12 difficult.
        if (score < this.gradeLevelGood) {
            return i18n.getString(EASY_TO_READ);
        } else if (score > this.gradeLevelGood && score < this.gradeLevelBad) {
            return i18n.getString(MEDIUM_TO_READ);
        } else {
            return i18n.getString(DIFFICULT_TO_READ);
        }
    }

    @JsonIgnore
    public String getGradeLevelTooltip(final Scan scan, final String scoreString) {
        getLocale(scan);
        final double score = Double.parseDouble(scoreString);
        // Only two texts exist here: below gradeLevelGood uses "grade-easy" and everything else
        // "grade-medium", with the parsed score as {0}.
        if (score < this.gradeLevelGood) {
            return MessageFormat.format(i18n.getString("grade-easy"), score);
        } else {
            return MessageFormat.format(i18n.getString("grade-medium"), score);
        }
    }

    @JsonIgnore
    public String getGradeLevelTooltipDeltas(final Scan scan, final String scoreString) {
        getLocale(scan);
        final double score = Double.parseDouble(scoreString);
        String message = "";

        // The base text is chosen exactly as in getGradeLevelTooltip.
        if (score < this.gradeLevelGood) {
            message += MessageFormat.format(i18n.getString("grade-easy"), score);
        } else {
            message += MessageFormat.format(i18n.getString("grade-medium"), score);
        }

        // Trend text is added only for the latest revision; older scans get the base text alone.
        if (scan.isLatestRevision()) {
            double difference = scan.getRevision().getReadingLevelDeltaRaw();

            // The separator is added only when a trend sentence will follow, since a zero
            // difference adds no trend.
            if (difference != 0) {
                message = message + "<br/><br/>";
            }

            if (score < this.gradeLevelGood) {
                // A negative difference means the grade dropped, which is a positive trend.
                // Example: score 10 with difference -1.5 appends "grade-medium-positive-trend"
                // formatted with 1.5.
                if (difference < 0) {
                    message += MessageFormat.format(i18n.getString("grade-easy-positive-trend"),
                            Math.abs(difference));
                } else if (difference > 0) {
                    message += MessageFormat.format(i18n.getString("grade-easy-negative-trend"),
                            Math.abs(difference));
                }
            } else if (score > this.gradeLevelGood && score < this.gradeLevelBad) {
                if (difference < 0) {
                    message += MessageFormat.format(i18n.getString("grade-medium-positive-trend"),
                            Math.abs(difference));
                } else if (difference > 0) {
                    message += MessageFormat.format(i18n.getString("grade-medium-negative-trend"),
                            Math.abs(difference));
                }
            } else {
                // Scores equal to gradeLevelGood or at or above gradeLevelBad reuse the medium
                // trend texts, as there are no separate keys for them.
                if (difference < 0) {
                    message += MessageFormat.format(i18n.getString("grade-medium-positive-trend"),
                            Math.abs(difference));
                } else if (difference > 0) {
                    message += MessageFormat.format(i18n.getString("grade-medium-negative-trend"),
                            Math.abs(difference));
                }
            }
        }
        return message;
    }

    @JsonIgnore
    public String getLongSentenceTooltipDeltas(final Scan scan) {
        getLocale(scan);
        String message = "";
        // A negative raw delta is reported as the positive trend, with the absolute value as {0}.
        // A zero delta returns an empty string.
        double difference = scan.getRevision().getLongSentDeltaRaw();

        if (difference < 0) {
            message += MessageFormat.format(i18n.getString("long-sentence-positive-trend"),
                    Math.abs(difference));
        } else if (difference > 0) {
            message += MessageFormat.format(i18n.getString("long-sentence-negative-trend"),
                    Math.abs(difference));
        }

        return message;
    }

    @JsonIgnore
    public String getAvgSentenceLengthTooltipDeltas(final Scan scan) {
        getLocale(scan);
        String message = "";
        // Same rule for average sentence length: a fall is positive, a rise negative, and zero
        // yields an empty string.
        double difference = scan.getRevision().getAvgSentDeltaRaw();

        if (difference < 0) {
            message += MessageFormat.format(i18n.getString("avg-sentence-positive-trend"),
                    Math.abs(difference));
        } else if (difference > 0) {
            message += MessageFormat.format(i18n.getString("avg-sentence-negative-trend"),
                    Math.abs(difference));
        }

        return message;
    }

    @JsonIgnore
    public String getPassiveVoiceTooltipDeltas(final Scan scan) {

        getLocale(scan);
        String message = "";
        // Same rule for passive voice: a fall is positive, a rise negative, and zero yields an
        // empty string.
        double difference = scan.getRevision().getPassiveVoiceDeltaRaw();

        if (difference < 0) {
            message += MessageFormat.format(i18n.getString("passive-voice-positive-trend"),
                    Math.abs(difference));
        } else if (difference > 0) {
            message += MessageFormat.format(i18n.getString("passive-voice-negative-trend"),
                    Math.abs(difference));
        }

        return message;
    }


    /** Create a Thresholds with baseline values. */
    public static Thresholds createDefaultThresholds() {

        // The result has no user or id, so it is unsaved. Because user is @NotNull, validation
        // rejects the object until a user is set.
        Thresholds thresholds = new Thresholds();
        thresholds.setLongSentenceGood(LONG_SENT_GOOD);
        thresholds.setLongSentenceBad(LONG_SENT_BAD);
        thresholds.setAvgSentenceGood(AVG_GOOD);
        thresholds.setAvgSentenceBad(AVG_BAD);
        thresholds.setPassiveGood(PASSIVE_GOOD);
        thresholds.setPassiveBad(PASSIVE_BAD);
        thresholds.setReadabilityGood(READABILITY_GOOD);
        thresholds.setReadabilityBad(READABILITY_BAD);
        thresholds.setLixGood(LIX_GOOD);
        thresholds.setLixBad(LIX_BAD);
        thresholds.setLongSentenceCutoff(LONG_SENT_CUTOFF);
        thresholds.setVeryLongSentenceCutoff(VERY_LONG_SENT_CUTOFF);
        thresholds.setGradeLevelGood(GRADE_LEVEL_GOOD);
        thresholds.setGradeLevelBad(GRADE_LEVEL_BAD);
        // lastModified is set to a zero-millisecond Timestamp, not the current time.
        thresholds.setLastModified(new Timestamp(0));

        return thresholds;
    }
}
