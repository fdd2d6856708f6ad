/*
 * Builds the hint texts shown for a scan's writing metrics (long sentences, passive voice, Flesch
 * readability and grade level) by comparing the scan's figures with the session user's stored
 * thresholds. It also supplies a fixed set of default insights thresholds. Each hint method reads
 * the thresholds again through getThresholds, which takes the user id from the session details.
 * The localized methods first call getLocale(scan) to load the locale, bundle and formatter into
 * instance fields and only then read bundle strings. The other methods build English text
 * directly.
 */
package com.calvitra.service;

import com.calvitra.domain.Scan;
import com.calvitra.domain.Thresholds;
import com.calvitra.domain.ThresholdsStore;
import com.calvitra.domain.valueobject.LocaleByLanguageResult;
import com.calvitra.utils.LocaleByLanguage;
import com.calvitra.vtinsights.domain.InsightsThresholds;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ThresholdService {

	/**
	 * Built-in bounds that only getDefaultsInsights uses. Each GOOD/BAD pair marks the edge of the
	 * best band and the edge of the worst band for one metric.
	 */
	private final static int LONG_SENT_GOOD = 5;
	private final static int LONG_SENT_BAD = 15;
	private final static int AVG_GOOD = 12;
	private final static int AVG_BAD = 18;
	private final static int PASSIVE_GOOD = 4;
	private final static int PASSIVE_BAD = 10;
	/**
	 * For readability the GOOD value is larger than the BAD value, because a higher Flesch score
	 * means easier text. In the other pairs a lower value is better.
	 */
	private final static int READABILITY_GOOD = 50;
	private final static int READABILITY_BAD = 30;
	private final static int LIX_GOOD = 30;
	private final static int LIX_BAD = 65;
	/**
	 * Long and very-long sentence cutoffs, copied only into the insights defaults. The Lix hint
	 * reads its cutoff from the stored thresholds instead.
	 */
	private final static int LONG_SENT_CUTOFF = 20;
	private final static int VERY_LONG_SENT_CUTOFF = 30;
	private final static int GRADE_LEVEL_GOOD = 8;
	private final static int GRADE_LEVEL_BAD = 12;
	
	/**
	 * These fields are overwritten by every getLocale call. i18n stays null until the first such
	 * call, so any method that reads i18n must call getLocale(scan) earlier in the same method.
	 */
	Locale locale = Locale.getDefault();
	ResourceBundle i18n = null;
	MessageFormat formatter = null;
	
	@Autowired
	private ThresholdsStore thresholdsDao;

	@Autowired
	private AuthenticationService authService;

	/**
	 * The "userId" entry of the session details is parsed as a long. A missing entry makes
	 * Long.parseLong throw NumberFormatException.
	 */
	public Thresholds getThresholds() {
		Map<String, String> details = authService.getSessionDetails();
		return thresholdsDao.findByUserId(Long.parseLong(details.get("userId")));
	}

	/**
	 * Returns a new default Thresholds object without storing it for any user.
	 */
	public Thresholds setDefaults() {
		return Thresholds.createDefaultThresholds();
	}

	/**
	 * Built fresh from the class constants on every call, so it ignores the user's stored
	 * thresholds.
	 */
	public InsightsThresholds getDefaultsInsights() {
		InsightsThresholds insightsThresholds = new InsightsThresholds();
		insightsThresholds.setLongSentenceGood(LONG_SENT_GOOD);
		insightsThresholds.setLongSentenceBad(LONG_SENT_BAD);
		insightsThresholds.setAvgSentenceGood(AVG_GOOD);
		insightsThresholds.setAvgSentenceBad(AVG_BAD);
		insightsThresholds.setPassiveGood(PASSIVE_GOOD);
		insightsThresholds.setPassiveBad(PASSIVE_BAD);
		insightsThresholds.setReadabilityGood(READABILITY_GOOD);
		insightsThresholds.setReadabilityBad(READABILITY_BAD);
		insightsThresholds.setLixGood(LIX_GOOD);
		insightsThresholds.setLixBad(LIX_BAD);
		insightsThresholds.setLongSentenceCutoff(LONG_SENT_CUTOFF);
		insightsThresholds.setVeryLongSentenceCutoff(VERY_LONG_SENT_CUTOFF);
		insightsThresholds.setGradeLevelGood(GRADE_LEVEL_GOOD);
		insightsThresholds.setGradeLevelBad(GRADE_LEVEL_BAD);
		return insightsThresholds;
	}

	/**
	 * Returns nothing. It only copies the locale, bundle and formatter that LocaleByLanguage
	 * resolves for the scan's language into the shared fields.
	 */
	private void getLocale(final Scan scan) {
		LocaleByLanguageResult scanLocaleResult = LocaleByLanguage.getScanLocale(scan.getLanguage());
		this.locale = scanLocaleResult.locale();
		this.i18n = scanLocaleResult.i18n();
		this.formatter = scanLocaleResult.formatter();
	}

	/**
	 * Hint headers
	 */
	public synchronized String longSentenceDetailedHintHeader(final Scan scan) {
		// Must run before the i18n lookups below, or i18n may still be null.
		getLocale(scan);
		Thresholds thresholds = getThresholds();
		// The number is placed between two bundle strings, so any spacing comes from the bundle.
		// For example, a good value of 5 gives aim-for text, then 5, then or-lower text.
		return i18n.getString("aim-for") + thresholds.getLongSentenceGood() + i18n.getString("or-lower");
	}

	/**
	 * English only, and it needs no scan or locale.
	 */
	public String readabilityDetailedHintHeader() {
		Thresholds thresholds = getThresholds();
		return "Aim for at least " + thresholds.getReadabilityGood();
	}

	public String gradeLevelDetailedHintHeader() {
		Thresholds thresholds = getThresholds();
		return "Aim for grade " + thresholds.getGradeLevelGood() + " or below";
	}

	/**
	 * Generate Insights messages
	 */
	public String longSentenceDetailedHint(final Scan scan) {
		Thresholds thresholds = getThresholds();
		// Turns the fraction into a percentage and divides it by the good limit. Example: 0.12
		// becomes 12%, and with a good limit of 5 the text shows 2.40 times. A good limit of 0
		// gives Infinity, or NaN when the percentage is also 0.
		double times = ((scan.getTotalLongSentenceFraction() * 100) / thresholds.getLongSentenceGood());
		String detailedHint;
		// A strict less-than, so a value exactly at the good limit gets the "exceed" opening.
		if (scan.getTotalLongSentenceFraction() * 100 < thresholds.getLongSentenceGood()) {
			detailedHint = "Long Sentences is under " + thresholds.getLongSentenceGood() + "%. ";
		} else {
			detailedHint = "Long Sentences exceed " + thresholds.getLongSentenceGood() + "%. ";
		}
		// String.format uses the JVM default locale, not the scan locale, so the decimal separator
		// follows the server.
		detailedHint += "At " + String.format("%.2f", (scan.getTotalLongSentenceFraction() * 100)) + "% your content is " + String.format("%.2f", times) + " times the recommended level of " + thresholds.getLongSentenceGood() + "%.";
		// Three bands for the closing sentence: at or below good, at or above bad, and the space
		// between. With 5 and 15, a value of 10% gets the "likely buried" sentence.
		if (scan.getTotalLongSentenceFraction() * 100 <= thresholds.getLongSentenceGood()) {
			detailedHint += " The message is clear and easily visible. Continue writing like this to ensure your message isn't lost.";
		} else if (scan.getTotalLongSentenceFraction() * 100 >= thresholds.getLongSentenceBad()) {
			detailedHint += " The message is buried in complex statements and run on sentences. Split the long sentences or use lists.";
		} else {
			detailedHint += " The message is likely buried in complex statements and run on sentences. Split the long sentences or use lists.";
		}
		return detailedHint;			
	}

	public synchronized String longSentenceDetailedHintLix(final Scan scan) {
		// Loads the scan's bundle before the localized strings are read.
		getLocale(scan);
		Thresholds thresholds = getThresholds();
		return i18n.getString("long-sentences-are-greater-than") + thresholds.getLongSentenceCutoff() + i18n.getString("long-sentences-full-hint");
	}

	public String passiveVoiceDetailedHintHeader() {
		Thresholds thresholds = getThresholds();
		return "Aim for " + thresholds.getPassiveGood() + "% or lower";
	}

	public String passiveVoiceDetailedHint(final Scan scan) {
		Thresholds thresholds = getThresholds();
		// Same ratio as the long-sentence hint. With a good limit of 4, a passive fraction of 0.06
		// gives 6% and 1.50 times.
		double times = ((scan.getPassiveSentenceFraction() * 100) / thresholds.getPassiveGood());
		String detailedHint;
		if (scan.getPassiveSentenceFraction() * 100 < thresholds.getPassiveGood()) {
			detailedHint = "Use of passive voice is under " + thresholds.getPassiveGood() + "%. ";
		} else {
			detailedHint = "Use of passive voice exceeds " + thresholds.getPassiveGood() + "%. ";
		}
		detailedHint += "At " + String.format("%.2f", (scan.getPassiveSentenceFraction() * 100)) + "% your content is " + String.format("%.2f", times) + " times the recommended level of " + thresholds.getPassiveGood() + "%.";
		// Same three bands as the long-sentence hint. With the defaults 4 and 10, a value of 7%
		// gets the "may have difficulty" sentence.
		if (scan.getPassiveSentenceFraction() * 100 <= thresholds.getPassiveGood()) {
			detailedHint += " The message is clear and easily visible. Continue writing like this to ensure your message isn't lost.";
		} else if (scan.getPassiveSentenceFraction() * 100 >= thresholds.getPassiveBad()) {
			detailedHint += " Readers will have difficulty following instructional text. Try using active voice.";
		} else {
			detailedHint += " Readers may have difficulty following instructional text. Try using active voice.";
		}
		return detailedHint;
	}

	public String readabilityDetailedHint(final Scan scan) {
		Thresholds thresholds = getThresholds();
		String detailedHint;
		// A higher score is better here, so the good test is >= and comes first. With 50 and 30, a
		// score of 40 falls to the middle message.
		if (scan.getScanStats().fleschReadingLevel >= thresholds.getReadabilityGood()) {
			detailedHint = "This means the content is clear and easily understood when skimmed. Your readability score " + thresholds.getReadabilityGood() + " or higher on the Flesch readability scale. Your message is clear and readers can easily follow instructional text.";
		} else if (scan.getScanStats().fleschReadingLevel <= thresholds.getReadabilityBad()){
			detailedHint = "Your reader will likely have difficulty in understanding the content. Aim for " + thresholds.getReadabilityGood() + " or higher on the Flesch readability scale. Simplify by using simpler words / phrases and shorter sentences";
		} else {
			detailedHint = "This means some content is complex and likely inaccessible when skimmed. Aim for " + thresholds.getReadabilityGood() + " or higher on the Flesch readability scale. Simplify by using simpler words / phrases and shorter sentences";
		}
		return detailedHint;
	}

	public String gradeLevelDetailedHint(final Scan scan) {
		Thresholds thresholds = getThresholds();
		String detailedHint;
		// A lower grade is better. The good test is strict, so with 8 and 12 a grade of exactly 8
		// falls in the middle band and a grade of 12 in the worst band.
		if (scan.getScanStats().fleschKincaidGradeLevel < thresholds.getGradeLevelGood()) {
			detailedHint = "Well done. Your content is clear and understandable. Your score is grade " + scan.getScanStats().fleschKincaidGradeLevel + ". This means anyone with " + scan.getScanStats().fleschKincaidGradeLevel + " years of education will easily understand your content. Nice job.";
		} else if (scan.getScanStats().fleschKincaidGradeLevel >= thresholds.getGradeLevelBad()) {
			detailedHint = "This is the number of years of education required to easily understand the content. At grade " + scan.getScanStats().fleschKincaidGradeLevel + ", readers will have a lot of difficulty understanding this content. Simplify by using simpler sentences and easier words.";
		} else {
			detailedHint = "This is the number of years of education required to easily understand the content. At grade " + scan.getScanStats().fleschKincaidGradeLevel + ", readers will find some of the content complex. Simplify by using shorter sentences and easier words.";
		}
		return detailedHint;
	}
}
