/*
 * Wraps one paragraph's scan results and merges the enabled kinds of finding into one annotation
 * list. The constructor copies the ParagraphStats lists and converts watch words, adverbs and long
 * words into mutable DTOs whose issue types getIssues can relabel. getLocale stores the scan
 * language's locale in a field that getIssues reads, so it should run first. Labels set by
 * getIssues stay on the stored DTOs for later calls.
 */
package com.calvitra.domain.dto;

import com.calvitra.domain.scanresult.DefaultSuggestion;
import com.calvitra.domain.scanresult.GrammarIssue;
import com.calvitra.domain.scanresult.HiddenVerb;
import com.calvitra.domain.scanresult.IAnnotatedText;
import com.calvitra.domain.scanresult.LongSentence;
import com.calvitra.domain.scanresult.ParagraphStats;
import com.calvitra.domain.scanresult.PassiveLanguage;
import com.calvitra.domain.scanresult.ScanWhitelistResults;
import com.calvitra.domain.scanresult.SentenceStats;
import com.calvitra.domain.scanresult.VeryLongSentence;
import com.calvitra.domain.valueobject.LocaleByLanguageResult;
import com.calvitra.nlp.syllables.SyllableCounter;
import com.calvitra.nlp.syllables.SyllableCounterFactory;
import com.calvitra.utils.LocaleByLanguage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

public class ParagraphStatsDTO {

    private int paragraphIndex;

    private int paragraphCounter;

    private String text;

    private List<LongSentence> longSentences;

    private List<LongWordDTO> longWords;

    private List<VeryLongSentence>  veryLongSentences;

    private List<PassiveLanguage>  passiveSentences;

    private List<HiddenVerb> hiddenVerbs;

    private List<AdverbDTO> adverbs;

    private List<GrammarIssue>  grammarIssues;

    private List<WatchWordDTO>  watchWords;

    private SentenceStats sentenceStats;

    private List<DefaultSuggestion>  defaultSuggestion;

    /**
     * Holds the JVM default locale until getLocale() replaces it; getIssues uses whatever value is
     * here for its syllable rule.
     */
    Locale locale = Locale.getDefault();

    ResourceBundle i18n = null;

    MessageFormat formatter = null;

    /**
     * Resolves the language recorded in sentenceStats and caches the locale, bundle and formatter
     * in fields as a side effect; throws NullPointerException when sentenceStats is null, as it is
     * after the empty constructor.
     */
    public Locale getLocale() {
        LocaleByLanguageResult scanLocaleResult = LocaleByLanguage.getScanLocale(sentenceStats.getLanguage());
        this.locale = scanLocaleResult.locale();
        this.i18n = scanLocaleResult.i18n();
        this.formatter = scanLocaleResult.formatter();
        return locale;
    }

    public ParagraphStatsDTO(ParagraphStats paragraphStats) {
        this.paragraphIndex = paragraphStats.getParagraphIndex();
        this.paragraphCounter = paragraphStats.getParagraphCounter();
        this.text = paragraphStats.getText();
        this.longSentences = paragraphStats.getLongSentences();
        this.veryLongSentences = paragraphStats.getVeryLongSentences();
        this.passiveSentences = paragraphStats.getPassiveSentences();
        this.hiddenVerbs = paragraphStats.getHiddenVerbs();
        this.grammarIssues = paragraphStats.getGrammarIssues();
        this.sentenceStats = paragraphStats.getSentenceStats();
        this.defaultSuggestion = paragraphStats.getDefaultSuggestion();
        // These three lists are rebuilt as new lists, with each element wrapped in its DTO; a null
        // source list stays null instead of becoming empty.
        this.watchWords = paragraphStats.getWatchWords() == null ? null :
                paragraphStats.getWatchWords().stream().map(WatchWordDTO::new).collect(Collectors.toList());
        this.adverbs = paragraphStats.getAdverbs() == null ? null :
                paragraphStats.getAdverbs().stream().map(AdverbDTO::new).collect(Collectors.toList());
        this.longWords = paragraphStats.getLongWords() == null ? null :
                paragraphStats.getLongWords().stream().map(LongWordDTO::new).collect(Collectors.toList());
    }

    /**
     * Returns a new list in a fixed order: very long sentences, long sentences, passive sentences,
     * hidden verbs, adverbs, grammar issues, watch words, long words, then default suggestions. A
     * kind is included only when its flag is true and its list is non-null. Default suggestions
     * are the exception and are added whenever present. A paragraph with no findings gives an
     * empty list, never null.
     */
    public List<IAnnotatedText> getIssues(boolean adverbs, boolean hiddenVerbs, boolean passiveSentences, boolean longSentences, boolean veryLongSentences,
                                          boolean watchWords, boolean longWords, boolean grammar, ScanWhitelistResults whitelistResults)
    {
        List<IAnnotatedText> allIssues = new ArrayList<>();
        // Holds the texts of adverbs relabelled as underlined; a long word with the same text is
        // left out later so the word is not reported twice.
        List<String> usedLongWords = new ArrayList<>();
        if ( getVeryLongSentences() != null && veryLongSentences)
        {
            allIssues.addAll(getVeryLongSentences());
        }
        if ( getLongSentences() != null && longSentences)
        {
            allIssues.addAll(getLongSentences());
        }
        if ( getPassiveSentences() != null && passiveSentences)
        {
            allIssues.addAll(getPassiveSentences());
        }
        if ( getHiddenVerbs() != null && hiddenVerbs)
        {
            allIssues.addAll(getHiddenVerbs());
        }
        if ( getAdverbs() != null && adverbs)
        {
            for (AdverbDTO adverb : getAdverbs())
            {
                // The counter choice and the English check both use the locale field, which still
                // holds the JVM default unless getLocale ran before this call.
                SyllableCounter syllableCounter = SyllableCounterFactory.getSyllableCounterByLanguage(locale.getLanguage());
                // English adverbs are relabelled above 3 syllables and others above 6. For
                // example, a 4-syllable English adverb becomes Adverb Underlined, while a
                // 5-syllable adverb in another language keeps its label. Every adverb is still
                // added below.
                if ( locale.getLanguage().equals("en") ) {
                    if (syllableCounter.countSyllables(adverb.getText()) > 3) {
                        adverb.setIssueType("Adverb Underlined");
                        usedLongWords.add(adverb.getText());
                    }
                }
                else {
                    if (syllableCounter.countSyllables(adverb.getText()) > 6) {
                        adverb.setIssueType("Adverb Underlined");
                        usedLongWords.add(adverb.getText());
                    }
                }
            }
            allIssues.addAll(getAdverbs());
        }
        if ( getGrammarIssues() != null && grammar)
        {
            allIssues.addAll(getGrammarIssues());
        }
        // The overlap pass runs whenever watch words are requested, even when the longWords flag
        // is false.
        if ( getWatchWords() != null && watchWords )
        {
            if ( getLongWords() != null )
            {
                for (LongWordDTO longWord: getLongWords())
                {
                    for (WatchWordDTO watchWord: getWatchWords())
                    {
                        // When the spans are identical, both items are relabelled. When a long
                        // word lies inside a watch word, only the long word is relabelled, for
                        // example a long word at 12 to 20 inside a watch word at 10 to 25. A span
                        // that only partly overlaps keeps its label.
                        if (longWord.getStart() == watchWord.getStart() && longWord.getEnd() == watchWord.getEnd() )
                        {
                            watchWord.setIssueType("WatchWord Underlined");
                            longWord.setIssueType("Long Word Underlined");
                        }
                        else if ( longWord.getStart() >= watchWord.getStart() && longWord.getEnd() <= watchWord.getEnd() )
                        {
                            longWord.setIssueType("Long Word Underlined");
                        }
                    }
                }
            }
            allIssues.addAll(getWatchWords());
        }
        if ( getLongWords() != null && longWords)
        {
            for (LongWordDTO longWord: getLongWords())
            {
                // Drops a long word whose text is a key in the whitelist matches or was already
                // reported as an underlined adverb; whitelistResults must be non-null whenever
                // long words are requested and present.
                if (!whitelistResults.wordsFound.containsKey(longWord.getText()) && !usedLongWords.contains(longWord.getText())) {
                    allIssues.add(longWord);
                }
            }
        }
        // Default suggestions ignore every flag and are always appended last.
        if ( getDefaultSuggestion() != null)
        {
            allIssues.addAll(getDefaultSuggestion());
        }
        return allIssues;
    }

    /**
     * Leaves every list and sentenceStats null, so getIssues returns an empty list until the
     * setters fill them, and getLocale throws.
     */
    public ParagraphStatsDTO() {

    }

    public int getParagraphIndex() {
        return paragraphIndex;
    }

    public void setParagraphIndex(int paragraphIndex) {
        this.paragraphIndex = paragraphIndex;
    }

    public int getParagraphCounter() {
        return paragraphCounter;
    }

    public void setParagraphCounter(int paragraphCounter) {
        this.paragraphCounter = paragraphCounter;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<LongSentence> getLongSentences() {
        return longSentences;
    }

    public void setLongSentences(List<LongSentence> longSentences) {
        this.longSentences = longSentences;
    }

    public List<LongWordDTO> getLongWords() {
        return longWords;
    }

    public void setLongWords(List<LongWordDTO> longWords) {
        this.longWords = longWords;
    }

    public List<VeryLongSentence> getVeryLongSentences() {
        return veryLongSentences;
    }

    public void setVeryLongSentences(List<VeryLongSentence> veryLongSentences) {
        this.veryLongSentences = veryLongSentences;
    }

    public List<PassiveLanguage> getPassiveSentences() {
        return passiveSentences;
    }

    public void setPassiveSentences(List<PassiveLanguage> passiveSentences) {
        this.passiveSentences = passiveSentences;
    }

    public List<HiddenVerb> getHiddenVerbs() {
        return hiddenVerbs;
    }

    public void setHiddenVerbs(List<HiddenVerb> hiddenVerbs) {
        this.hiddenVerbs = hiddenVerbs;
    }

    public List<AdverbDTO> getAdverbs() {
        return adverbs;
    }

    public void setAdverbs(List<AdverbDTO> adverbs) {
        this.adverbs = adverbs;
    }

    public List<GrammarIssue> getGrammarIssues() {
        return grammarIssues;
    }

    public void setGrammarIssues(List<GrammarIssue> grammarIssues) {
        this.grammarIssues = grammarIssues;
    }

    public List<WatchWordDTO> getWatchWords() {
        return watchWords;
    }

    public void setWatchWords(List<WatchWordDTO> watchWords) {
        this.watchWords = watchWords;
    }

    public SentenceStats getSentenceStats() {
        return sentenceStats;
    }

    public void setSentenceStats(SentenceStats sentenceStats) {
        this.sentenceStats = sentenceStats;
    }

    public List<DefaultSuggestion> getDefaultSuggestion() {
        return defaultSuggestion;
    }

    public void setDefaultSuggestion(List<DefaultSuggestion> defaultSuggestion) {
        this.defaultSuggestion = defaultSuggestion;
    }
}
