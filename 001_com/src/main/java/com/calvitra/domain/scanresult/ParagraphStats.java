/*
 * Holds one paragraph's analysis results, read from JSON through Jackson, and turns them into
 * header and hint strings for display and export. Issue lists arrive through the setters, except
 * long words, which setLongWords can also derive from the paragraph text and a whitelist.
 * getIssues flattens every list into one list of annotated items. Most localized getters first
 * call getLocale, which reads the language from sentenceStats and stores a locale and resource
 * bundle in instance fields that the rest of the getter then reads. Some getters build escaped
 * HTML spans, and others build plain text with newlines for spreadsheet output.
 */
package com.calvitra.domain.scanresult;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvitra.domain.valueobject.LocaleByLanguageResult;
import com.calvitra.nlp.syllables.SyllableCounter;
import com.calvitra.nlp.syllables.SyllableCounterFactory;
import com.calvitra.utils.LocaleByLanguage;
import com.calvitra.utils.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ParagraphStats {

    /**
     * These span markers wrap the count, or the single label, in the passive, hidden verb and
     * adverb headers.
     */
    public static final String SPAN_CLOSE_HTML = "</span>";
    public static final String SPAN_OPEN_HTML = "<span>";

    /**
     * Opens the quote for the last term in the hidden verb and adverb lists, giving text such as `
     * and "noun"`.
     */
    private static final String AND = " and \"";
    private static final String THESE_ARE = "These are ";
    public static final String AND_SPACE = " and ";

    @JsonProperty("paragraphIndex")
    private int paragraphIndex;

    @JsonProperty("paragraphCounter")
    private int paragraphCounter;

    @JsonProperty("text")
    private String text;

    @JsonProperty("longSentences")
    private List<LongSentence> longSentences;

    /**
     * Unlike its neighbours, this field has no explicit JSON name. It is filled by either
     * setLongWords overload, and the text-based overload only fills it while it is still null.
     */
    private List<LongWord> longWords;
    @JsonProperty("veryLongSentences")
    private List<VeryLongSentence> veryLongSentences;

    @JsonProperty("passives")
    private List<PassiveLanguage> passiveSentences;

    @JsonProperty("hiddenVerbs")
    private List<HiddenVerb> hiddenVerbs;

    @JsonProperty("adverbs")
    private List<Adverb> adverbs;

    @JsonProperty("grammarIssues")
    private List<GrammarIssue> grammarIssues;

    @JsonProperty("watchwords")
    private List<WatchWord> watchWords;

    @JsonProperty("stats")
    private SentenceStats sentenceStats;

    @JsonProperty
    private List<DefaultSuggestion> defaultSuggestion;

    /**
     * locale starts as the JVM default. i18n and formatter stay null until getLocale runs, so
     * every method that reads i18n calls getLocale first.
     */
    Locale locale = Locale.getDefault();
    ResourceBundle i18n = null;
    MessageFormat formatter = null;


    /**
     * Null lists are skipped, so the result can be empty but never contains nulls. The order is
     * very long sentences, long sentences, passives, hidden verbs, adverbs, grammar, watchwords,
     * long words, then default suggestions. Each call builds a fresh list.
     */
    @JsonIgnore
    public List<IAnnotatedText> getIssues() {
        List<IAnnotatedText> allIssues = new ArrayList<>();

        Optional<List<VeryLongSentence>> hasVeryLongSentences = Optional.ofNullable(getVeryLongSentences());
        Optional<List<LongSentence>> hasLongSentences = Optional.ofNullable(getLongSentences());
        Optional<List<PassiveLanguage>> hasPassiveSentences = Optional.ofNullable(getPassiveSentences());
        Optional<List<HiddenVerb>> hasHiddenVerbs = Optional.ofNullable(getHiddenVerbs());
        Optional<List<Adverb>> hasAdverbs = Optional.ofNullable(getAdverbs());
        Optional<List<GrammarIssue>> hasGrammarIssues = Optional.ofNullable(getGrammarIssues());
        Optional<List<WatchWord>> hasWatchWords = Optional.ofNullable(getWatchWords());
        Optional<List<LongWord>> hasLongWords = Optional.ofNullable(getLongWords());
        Optional<List<DefaultSuggestion>> hasDefaultSuggestion = Optional.ofNullable(getDefaultSuggestion());

        hasVeryLongSentences.ifPresent(allIssues::addAll);
        hasLongSentences.ifPresent(allIssues::addAll);
        hasPassiveSentences.ifPresent(allIssues::addAll);
        hasHiddenVerbs.ifPresent(allIssues::addAll);
        hasAdverbs.ifPresent(allIssues::addAll);
        hasGrammarIssues.ifPresent(allIssues::addAll);
        hasWatchWords.ifPresent(allIssues::addAll);
        hasLongWords.ifPresent(allIssues::addAll);
        hasDefaultSuggestion.ifPresent(allIssues::addAll);

        return allIssues;
    }

    /**
     * An empty but non-null list still counts as having suggestions. The default suggestion list
     * is not consulted here.
     */
    @JsonIgnore
    public boolean hasSuggestions() {
        return getVeryLongSentences() != null ||
                getLongSentences() != null ||
                getPassiveSentences() != null ||
                getHiddenVerbs() != null ||
                getAdverbs() != null ||
                getLongWords() != null ||
                getGrammarIssues() != null ||
                getWatchWords() != null;
    }

    @JsonIgnore
    public Locale getLocale() {
        // sentenceStats must be set before this runs. Each call recomputes all three cached values
        // from the current language and overwrites them.
        LocaleByLanguageResult scanLocaleResult = LocaleByLanguage.getScanLocale(sentenceStats.getLanguage());
        locale = scanLocaleResult.locale();
        i18n = scanLocaleResult.i18n();
        formatter = scanLocaleResult.formatter();
        return locale;
    }

    @JsonIgnore
    public String getVeryLongSentenceHeader() {
        getLocale();
        return i18n.getString("very-long-sentence");
    }

    @JsonIgnore
    public String getVeryLongSentencesHeader() {
        getLocale();
        return i18n.getString("very-long-sentences");
    }

    @JsonIgnore
    public String getVeryLongSentenceHint() {
        getLocale();
        // Reads only the first very long sentence, so the list must hold at least one entry.
        return veryLongSentences.get(0).getHint(locale);
    }

    @JsonIgnore
    public String getVeryLongSentenceHints() {
        getLocale();
        // The joined word counts from groupWordCounts become the single argument to the localized
        // pattern.
        return MessageFormat.format(i18n.getString("very-long-sentences-num-words-suggestion"),
                groupWordCounts(veryLongSentences));
    }

    /**
     * Joins word counts as "a, b and c". For counts 30, 35 and 40, the loop appends ", 35" and
     * stops with i at 2, then the localized "and" and 40 follow, giving "30, 35 and 40". Callers
     * need at least two entries, because the final step reads index i after the loop. Every entry
     * must implement HasWordCount or the cast fails.
     */
    private String groupWordCounts(List<?> sentence) {
        StringBuilder wordCounts = new StringBuilder(String.valueOf(((HasWordCount) sentence.get(0)).getWordCount()));
        int i;
        // i is declared outside the loop because its final value, size minus one, picks the last
        // entry for the "and" step.
        for (i = 1; i < sentence.size() - 1; i++) {
            wordCounts.append(", ").append(((HasWordCount) sentence.get(i)).getWordCount());
        }
        wordCounts.append(" ").append(i18n.getString("and")).append(" ").append(((HasWordCount) sentence.get(i)).getWordCount());
        return wordCounts.toString();
    }

    /**
     * A null list yields an empty string. For more than one sentence, the result is the title, the
     * localized "these are" text, then the counts from updateHintWithWordCount. For exactly one
     * sentence, the title is followed by the single-sentence pattern filled with that word count.
     */
    @JsonIgnore
    public String getVeryLongSentenceHintsRefactor() {
        getLocale();
        StringBuilder hint = new StringBuilder();

        String title = "";

        if (veryLongSentences == null) {
            return hint.toString();
        }

        // Builds a title such as "3 <very-long-sentences label> - ", singular only when the size
        // is exactly one.
        title = veryLongSentences.size() == 1 ?
                veryLongSentences.size() + " " + i18n.getString("very-long-sentence") + " - " :
                veryLongSentences.size() + " " + i18n.getString("very-long-sentences") + " - ";

        updateHintWithWordCount(veryLongSentences, hint);

        // The hint stays empty only for an empty list, so an empty list returns "" rather than a
        // lone title.
        if (hint.length() > 0) {
            hint = new StringBuilder(title +
                    (veryLongSentences.size() == 1
                            ? MessageFormat.format(i18n.getString("very-long-sentence-num-words-suggestion"),
                            veryLongSentences.get(0).getWordCount())
                            : i18n.getString("these-are") + hint
                    )
            );
        }

        return hint.toString();
    }

    /**
     * Appends " 30" for the first entry, then ", n" for each middle entry, then " and n" plus the
     * word-list prompt for the last entry. For counts 30, 35 and 40, this gives " 30, 35 and 40
     * <prompt>". With a single entry, only " 30" is written and the prompt is left out.
     */
    private void updateHintWithWordCount(List<?> sentences, StringBuilder hint) {
        if (!sentences.isEmpty()) {
            hint.append(" ").append(((HasWordCount) sentences.get(0)).getWordCount());
        }
        for (int i = 1; i < sentences.size(); i++) {
            HasWordCount sentence = (HasWordCount) sentences.get(i);
            if (i == sentences.size() - 1) {
                hint.append(" ").append(i18n.getString("and")).append(" ").append(sentence.getWordCount()).append(" ").append(i18n.getString("long-sentences-words-list-prompt"));
                // The break is redundant on the last index but makes sure the ", " branch below
                // never runs for it.
                break;
            }
            hint.append(", ").append(sentence.getWordCount());
        }
    }

    @JsonIgnore
    public String getLongSentenceHeader() {
        getLocale();
        return i18n.getString("long-sentence");
    }

    @JsonIgnore
    public String getLongSentencesHeader() {
        getLocale();
        return i18n.getString("long-sentences");
    }

    @JsonIgnore
    public String getLongSentenceHint() {
        getLocale();
        String hint = "";

        // Returns the sentence's own localized hint only when there is exactly one long sentence,
        // and "" otherwise. The list must be non-null.
        if (longSentences.size() == 1) {
            hint = longSentences.get(0).getHint(locale);
        }

        return hint;
    }

    @JsonIgnore
    public String getLongSentenceHints() {
        getLocale();
        return MessageFormat.format(i18n.getString("long-sentences-num-words-suggestion"),
                groupWordCounts(longSentences));
    }

    @JsonIgnore
    public String getWatchWordHint() {
        getLocale();
        String hint = "";
        // Only a single watchword gets this short form: its quoted pattern, its first group in
        // brackets, a line break and its description, all escaped. Any other count gives "".
        if (watchWords.size() == 1) {
            hint = "<span>" +
                    "\"" + escapeHtml(watchWords.get(0).getPattern()) + "\"" + " (" + escapeHtml(watchWords.get(0).getGroup()[0]) + ")" +
                    "<br/>" +
                    escapeHtml(watchWords.get(0).getDescription()) +
                    "</span>";
        }

        return hint;
    }

    /**
     * Replaces the five HTML-significant characters with entities and returns null for null. For
     * example, `a<b & "c"` becomes `a&lt;b &amp; &quot;c&quot;`.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Merges watchwords that share both description and pattern, keeping the first one seen in its
     * original position and counting how many were merged into it. For A, B, A (the same A twice),
     * the result is A with 2 occurrences and B with 1. It changes the occurrences of the passed
     * objects. Description and pattern must be non-null, since both are dereferenced.
     */
    public List<WatchWord> removeDuplicateWW(List<WatchWord> wwList) {
        List<WatchWord> x = new ArrayList<>();
        //for every watchword in the given list
        for (WatchWord ww : wwList) {

            // Every incoming entry is reset to 1 before counting, so running this again on the
            // same list gives the same counts instead of adding to old ones.
            int count = 1;
            ww.setOccurrences(count);
            boolean alreadyHas = false;
            int index = -1;

            // Entries in x are already distinct, so at most one of them can match and index points
            // to it.
            for (int j = 0; j < x.size(); j++) {
                WatchWord cleanedWW = x.get(j);
                if (ww.getDescription().equals(cleanedWW.getDescription()) && ww.getPattern().equals(cleanedWW.getPattern())) {
                    alreadyHas = true;
                    index = j;
                }
            }

            if (!alreadyHas) {
                x.add(ww);
            } else {
                x.get(index).setOccurrences(x.get(index).getOccurrences() + 1);
            }
        }
        return x;
    }

    @JsonIgnore
    public StringBuilder getChangeToSuggestions(List<String> changeToList) {
        StringBuilder formattedChangeTo = new StringBuilder();
        formattedChangeTo.append("<br/>Suggested Change To:");
        for (String changeTo : changeToList) {
            formattedChangeTo
                    .append("<br/>")
                    .append(escapeHtml(changeTo));
        }
        return formattedChangeTo;
    }

    @JsonIgnore
    public StringBuilder getChangeToSuggestionsExcel(List<String> changeToList) {
        StringBuilder formattedChangeTo = new StringBuilder();
        formattedChangeTo.append("Suggested Change To:" + "\n");
        for (String changeTo : changeToList) {
            formattedChangeTo
                    .append(changeTo)
                    .append("\n");
        }
        return formattedChangeTo;
    }

    @JsonIgnore
    public String getWatchWordHints() {
        getLocale();
        // watchWords must be non-null, since the deduplication loop iterates it.
        List<WatchWord> cleanedWWList = removeDuplicateWW(watchWords);
        StringBuilder hint = new StringBuilder();

        if (cleanedWWList == null) {
            return hint.toString();
        }

        // For each distinct watchword, this writes one span with the quoted pattern, its groups
        // joined by commas, and an "xN" suffix when N is greater than 1. A pattern "utilize" with
        // groups Plain and Style seen twice gives `<span>"utilize" (Plain, Style) x2`. Spans are
        // joined with no separator between them.
        for (WatchWord watchWord : cleanedWWList) {
            StringBuilder groupsSeperatedByCommas = new StringBuilder();
            for (int j = 0; j < watchWord.getGroup().length; j++) {
                String s = watchWord.getGroup()[j];
                groupsSeperatedByCommas.append(escapeHtml(s));
                if (j != watchWord.getGroup().length - 1) {
                    groupsSeperatedByCommas.append(", ");
                }
            }

            hint
                    .append("<span>")
                    .append("\"")
                    .append(escapeHtml(watchWord.getPattern()))
                    .append("\"")
                    .append(" ")
                    .append("(")
                    .append(groupsSeperatedByCommas)
                    .append(")")
                    .append(" ")
                    .append((watchWord.getOccurrences() == 1) ? "" : "x" + watchWord.getOccurrences());


            String description = watchWord.getDescription();
            // A description that is only whitespace is left out, together with its line break.
            if (!description.trim().equals("")) {
                hint
                        .append("<br/>")
                        .append(escapeHtml(description));
            }

            Optional<List<String>> changeToList = Optional.ofNullable(watchWord.getChangeTo());
            // A missing list and an empty list both add nothing. Otherwise the escaped HTML block
            // from getChangeToSuggestions is added.
            if (changeToList.isPresent()) {
                if (!changeToList.get().isEmpty()) {
                    hint.append(getChangeToSuggestions(changeToList.get()));
                }
            }

            hint.append("</span>");
        }
        return hint.toString();
    }

    @JsonIgnore
    public String getWatchWordsPreview() {
        getLocale();

        List<WatchWord> cleanedWWList = removeDuplicateWW(watchWords);
        String hint = "";
        if (cleanedWWList == null) {
            return hint;
        }
        // Uses the first distinct watchword's pattern and first group without escaping. At least
        // one watchword with at least one group is needed.
        hint = hint +
                "\"" + cleanedWWList.get(0).getPattern() + "\"" + " (" + cleanedWWList.get(0).getGroup()[0] + ")";
        return hint;
    }

    @JsonIgnore
    public String getWatchWordsHeader() {

        // The header is fixed English. A null list, an empty list and a single entry all give
        // "Watchword".
        return (watchWords != null && watchWords.size() > 1) ? watchWords.size() + " Watchword Hits" : "Watchword";
    }

    /**
     * Builds plain text for spreadsheet output from the raw list, without deduplication. A
     * watchword in groups A and B produces two blocks, "A: pattern" and "B: pattern". Each block
     * holds the description (or "No Description Available"), any change-to lines, and a blank line
     * after it.
     */
    @JsonIgnore
    public String getWatchWordsFormatted() {
        StringBuilder strBuilder = new StringBuilder();

        for (WatchWord x : watchWords) {

            for (int i = 0; i < x.getGroup().length; i++) {
                strBuilder.append(x.getGroup()[i]).append(": ").append(x.getPattern()).append("\n");
                String description = x.getDescription();
                if (description.trim().equals("")) {
                    strBuilder.append("No Description Available" + "\n");
                } else {
                    strBuilder.append(description).append("\n");
                }

                Optional<List<String>> changeTo = Optional.ofNullable(x.getChangeTo());
                if (changeTo.isPresent()) {
                    if (!changeTo.get().isEmpty()) {
                        strBuilder.append(getChangeToSuggestionsExcel(changeTo.get()));
                    }
                }
                strBuilder.append("\n");
            }
        }
        return strBuilder.toString();
    }

    @JsonIgnore
    public String getLongWordsHeader() {
        getLocale();

        // The localized plural is prefixed with the count only when there is more than one long
        // word. Null and single both give the singular label.
        return (longWords != null && longWords.size() > 1) ? longWords.size() + " " + i18n.getString("long-words") : i18n.getString("long-word");
    }

    @JsonIgnore
    public String getLongWordHint() {
        getLocale();
        String hint = "";
        // The longWords list must be non-null. Only exactly one entry returns a hint; any other
        // size returns "".
        if (longWords.size() == 1) {
            hint = longWords.get(0).getHint(locale);
        } else {
            return hint;
        }

        return hint;
    }

    /**
     * A null list yields "". For words a, b and c, the list part is ` "a", "b" and "c" <tail>`
     * after the multiple-words prefix. For one word, the result is the start text, a space, `
     * "a"`, a space and the single-word tail. An empty list leaves the hint empty and returns "".
     */
    @JsonIgnore
    public String getLongWordHints() {
        getLocale();
        StringBuilder hint = new StringBuilder();
        if (longWords == null) {
            return hint.toString();
        } else {
            for (int i = 0; i < longWords.size(); i++) {
                if (i == 0) {
                    hint.append(" ")
                            .append("\"")
                            .append(longWords.get(i).getText())
                            .append("\"");
                } else if (i == longWords.size() - 1) {
                    hint.append(" ")
                            .append(i18n.getString("and"))
                            .append(" ")
                            .append("\"")
                            .append(longWords.get(i).getText())
                            .append("\" ")
                            .append(i18n.getString("long-word-suggestions-with-words-tail"));
                } else {
                    hint.append(", ")
                            .append("\"")
                            .append(longWords.get(i).getText())
                            .append("\"");
                }
            }
        }

        if (hint.length() > 0) {
            hint = new StringBuilder(
                    (longWords.size() == 1)
                            ? i18n.getString("long-word-suggestion-start") + " " + hint + " " + i18n.getString("long-word-suggestion-with-word-tail")
                            : i18n.getString("long-word-suggestion-multiple-words") + hint
            );
        }

        return hint.toString();
    }

    @JsonIgnore
    public String getLSSuggestionHintPreview() {
        // This can return "..." alone when there is not exactly one long sentence. The ellipsis is
        // appended even when the hint is shorter than 15 characters.
        String longSentenceHint = getLongSentenceHint();
        return longSentenceHint.substring(0, Math.min(longSentenceHint.length(), 15)) + "...";
    }

    /**
     * This follows the same steps as getVeryLongSentenceHintsRefactor, using the long-sentence
     * bundle keys.
     */
    @JsonIgnore
    public String getLongSentenceHintsRefactor() {
        getLocale();
        StringBuilder hint = new StringBuilder();

        String title = "";

        if (longSentences == null) {
            return hint.toString();
        }

        title = longSentences.size() == 1 ?
                longSentences.size() + " " + i18n.getString("long-sentence") + " - " :
                longSentences.size() + " " + i18n.getString("long-sentences") + " - ";

        updateHintWithWordCount(longSentences, hint);

        if (hint.length() > 0) {
            hint = new StringBuilder(title +
                    (longSentences.size() == 1
                            ? MessageFormat.format(i18n.getString("long-sentence-num-words-suggestion"),
                            longSentences.get(0).getWordCount())
                            : i18n.getString("these-are") + hint
                    )
            );
        }

        return hint.toString();
    }

    @JsonIgnore
    public String getPassiveHeader() {
        getLocale();
        // A null or single-entry list gives the singular label inside a span. More than one entry
        // puts only the count inside the span, followed by the plural text.
        return (passiveSentences != null && passiveSentences.size() > 1) ?
                SPAN_OPEN_HTML
                        + passiveSentences.size()
                        + SPAN_CLOSE_HTML
                        + " "
                        + i18n.getString("passive-voice-multiple") :
                SPAN_OPEN_HTML
                        + i18n.getString("passive-voice")
                        + SPAN_CLOSE_HTML;
    }

    @JsonIgnore
    public String getPassiveHints() {
        getLocale();
        // The list must be non-null and non-empty, because the single-hint branch reads entry 0.
        if (passiveSentences.size() > 1) {
            return buildMultipleHints();
        } else {
            return buildSingleHint();
        }
    }

    /**
     * Combines the localized "these are" text, a space, the quoted verb list from buildIssueTerms
     * and the localized suggestion tail.
     */
    private String buildMultipleHints() {
        StringBuilder hint = new StringBuilder();
        hint.append(i18n.getString("passive-voice-hint-these-are"));
        StringBuilder issueTerms = buildIssueTerms();
        hint.append(" ")
                .append(issueTerms).append(i18n.getString("passive-voice-hint-suggestion-1"));
        return hint.toString();
    }

    private String buildSingleHint() {
        // The first passive's verb is trimmed and passed as the only format argument.
        String verb = passiveSentences.get(0).getVerb().trim();
        return MessageFormat.format(i18n.getString("passive-voice-hint-suggestion-rephrase"), verb);
    }

    /**
     * For verbs a, b and c, this writes `"a"`, then `, "b"`, then ", ", a space, the localized
     * "and" text and `"c"`. With two verbs, the result is `"a", ` followed by the "and" step and
     * `"b"`. Verbs are trimmed but not escaped.
     */
    private StringBuilder buildIssueTerms() {
        StringBuilder issueTerms = new StringBuilder();
        for (int i = 0; i < passiveSentences.size(); i++) {
            String verb = passiveSentences.get(i).getVerb();

            if (i > 0) {
                issueTerms.append(", ");
            }

            // The i > 0 check keeps a one-verb list from getting the "and" text.
            if (i == passiveSentences.size() - 1 && i > 0) {
                issueTerms.append(" ")
                        .append(i18n.getString("passive-voice-hint-and"));
            }
            issueTerms.append("\"")
                    .append(verb.trim())
                    .append("\"");
        }
        return issueTerms;
    }

    @JsonIgnore
    public String getPassiveHintsExcel() {
        getLocale();
        if (passiveSentences == null) {
            return "";
        }

        // Produces text such as "3 <plural label> - <hint>". A null list returns "", and a
        // non-null list needs at least one entry.
        String occurrences = passiveSentences.size() + " ";

        if (passiveSentences.size() > 1) {
            return occurrences + i18n.getString("passive-voice-multiple") + " - " + buildMultipleHints();
        } else {
            return occurrences + i18n.getString("passive-voice-single") + " - " + buildSingleHint();
        }
    }

    @JsonIgnore
    public String getHiddenHintsHeader() {
        // The header is fixed English, wrapping the count in a span when there is more than one
        // hidden verb.
        return (hiddenVerbs != null && hiddenVerbs.size() > 1) ? SPAN_OPEN_HTML + hiddenVerbs.size()
                + SPAN_CLOSE_HTML + " uses of Hidden Verbs" : SPAN_OPEN_HTML + "Hidden Verb" + SPAN_CLOSE_HTML;
    }

    /**
     * With more than one noun a, b and c, the result is `These are  "a", "b" and "c". Try to
     * rephrase these using their verb forms.` The constant already ends in a space and another one
     * is appended, hence the double space. One entry returns that hidden verb's own hint, and the
     * list must be non-empty.
     */
    @JsonIgnore
    public String getHiddenHints() {
        StringBuilder hint = new StringBuilder();

        if (hiddenVerbs.size() > 1) {
            hint.append(THESE_ARE);
            StringBuilder issueTerms = new StringBuilder();

            for (int i = 0; i < hiddenVerbs.size(); i++) {
                // The first entry gets no prefix, middle entries get ", ", and the last entry gets
                // " and ".
                if (i > 0 && i < hiddenVerbs.size() - 1) {
                    issueTerms.append(", ");
                } else {
                    if (i == hiddenVerbs.size() - 1) {
                        issueTerms.append(AND_SPACE);
                    }
                }

                issueTerms.append("\"")
                        .append(hiddenVerbs.get(i).getNoun())
                        .append("\"");
            }

            return hint.append(" ").append(issueTerms).append(". Try to rephrase these using their verb forms.").toString();
        } else {
            return hiddenVerbs.get(0).getHint();
        }
    }

    /**
     * A null list gives "". Two nouns a and b give `2 uses of Hidden Verbs - These are "a" and
     * "b". Try to rephrase these using their verb forms.`. One noun gives "1 Hidden Verb - " plus
     * that entry's own hint, and an empty list gives "".
     */
    @JsonIgnore
    public String getHiddenHintsRefactor() {
        StringBuilder hints = new StringBuilder();

        String title = "";

        if (hiddenVerbs == null) {
            return hints.toString();
        }

        title = hiddenVerbs.size() == 1 ?
                hiddenVerbs.size() + " Hidden Verb - " :
                hiddenVerbs.size() + " uses of Hidden Verbs - ";

        for (int i = 0; i < hiddenVerbs.size(); i++) {
            if (i == 0) {
                hints.append("\"").append(hiddenVerbs.get(i).getNoun()).append("\"");
            } else if (i == hiddenVerbs.size() - 1) {
                // The closing advice sentence is attached only with the last noun, so it appears
                // only when there are two or more nouns.
                hints.append(AND).append(hiddenVerbs.get(i).getNoun()).append("\". ");
                hints.append("Try to rephrase these using their verb forms.");
            } else {
                hints.append(", ").append("\"").append(hiddenVerbs.get(i).getNoun()).append("\"");
            }
        }

        if (hints.length() > 0) {
            hints = new StringBuilder(title +
                    (hiddenVerbs.size() == 1
                            ? hiddenVerbs.get(0).getHint()
                            : THESE_ARE + hints
                    )
            );
        }

        return hints.toString();
    }

    @JsonIgnore
    public String getAdverbHeader() {
        // The header is fixed English, with the count inside the span for more than one adverb.
        return (adverbs != null && adverbs.size() > 1) ? SPAN_OPEN_HTML + adverbs.size()
                + SPAN_CLOSE_HTML + " Adverbs" : SPAN_OPEN_HTML + "Adverb" + SPAN_CLOSE_HTML;
    }

    /**
     * This mirrors getHiddenHints for adverb text, with a different closing sentence. A single
     * adverb returns its own hint.
     */
    @JsonIgnore
    public String getAdverbHints() {
        StringBuilder hint = new StringBuilder();

        if (adverbs.size() > 1) {
            hint.append(THESE_ARE);
            StringBuilder issueTerms = new StringBuilder();

            for (int i = 0; i < adverbs.size(); i++) {
                if (i > 0 && i < adverbs.size() - 1) {
                    issueTerms.append(", ");
                } else {
                    if (i == adverbs.size() - 1) {
                        issueTerms.append(AND_SPACE);
                    }
                }

                issueTerms.append("\"")
                        .append(adverbs.get(i).getText())
                        .append("\"");
            }

            return hint.append(" ").append(issueTerms).append(". Try to reduce the number of adverbs.").toString();

        } else {
            return adverbs.get(0).getHint();
        }
    }

    /**
     * This mirrors getHiddenHintsRefactor for adverbs. A null or empty list gives "", and a single
     * adverb gives the title plus its own hint.
     */
    @JsonIgnore
    public String getAdverbHintsReport() {
        StringBuilder hints = new StringBuilder();

        String title = "";

        if (adverbs == null) {
            return hints.toString();
        }

        title = adverbs.size() == 1 ?
                adverbs.size() + " Adverb - " :
                adverbs.size() + " uses of Adverbs - ";

        for (int i = 0; i < adverbs.size(); i++) {
            if (i == 0) {
                hints.append("\"")
                        .append(adverbs.get(i).getText())
                        .append("\"");
            } else if (i == adverbs.size() - 1) {
                hints.append(AND)
                        .append(adverbs.get(i).getText())
                        .append("\".");
                hints.append(" Try to reduce the number of adverbs.");
            } else {
                hints.append(", ")
                        .append("\"")
                        .append(adverbs.get(i).getText())
                        .append("\"");
            }
        }

        if (hints.length() > 0) {
            hints = new StringBuilder(title +
                    (adverbs.size() == 1
                            ? adverbs.get(0).getHint()
                            : THESE_ARE + hints
                    )
            );
        }

        return hints.toString();
    }

    @JsonIgnore
    public String getGrammarHeader() {
        // The header is fixed English. Null and single both give "Grammar Issue".
        return (grammarIssues != null && grammarIssues.size() > 1) ? grammarIssues.size() + " Grammar Issues" :
                "Grammar Issue";
    }

    /**
     * Plain-text version of the grouped grammar hints. One rule gives one line, "issues - hint".
     * Several rules give a leading newline followed by one bullet line per rule. No issues at all
     * gives just a newline. grammarIssues and text must be set.
     */
    @JsonIgnore
    public String getGrammarHintText() {

        LinkedHashMap<String, SubSuggestion> map = generateSubSuggestion();
        StringBuilder strBuilder = new StringBuilder();

        if (map.entrySet().size() == 1) {
            for (Map.Entry<String, SubSuggestion> entry : map.entrySet()) {
                String suggestionText = entry.getValue().concatIssueText(true) + " - " + entry.getValue().getHint() + "\n";
                strBuilder
                        .append(suggestionText);
            }
        } else {
            strBuilder
                    .append('\n');
            for (Map.Entry<String, SubSuggestion> entry : map.entrySet()) {
                String suggestionText = entry.getValue().concatIssueText(true) + " - " + entry.getValue().getHint() + "\n";
                strBuilder
                        .append("\u2022")
                        .append(" ")
                        .append(suggestionText);
            }
        }

        return strBuilder.toString();
    }

    /**
     * Groups grammar issues by rule id in order of first appearance, collecting the paragraph text
     * each issue covers. With rule R1 at 10–14 and 2–5 and rule R2 at 7–9, sorting by start gives
     * R1 with two texts (2–5 and 10–14) and R2 with one (7–9). Each rule keeps the hint of its
     * first issue in start order.
     */
    private LinkedHashMap<String, SubSuggestion> generateSubSuggestion() {
        LinkedHashMap<String, SubSuggestion> map = new LinkedHashMap<>();

        // The sorted list replaces the field, so after any grammar hint call, getIssues also sees
        // grammar issues in start order.
        grammarIssues = grammarIssues
                .stream()
                .sorted(Comparator.comparing(GrammarIssue::getStart))
                .collect(Collectors.toList());

        //when there are multiple issues in a grammarIssue suggestion bundle e.g. catch phrases
        //create hashmap AND THEN concatenate into new string with new hints
        for (GrammarIssue gi : grammarIssues) {
            // Each issue's start and end must lie within text with start not after end, or
            // substring throws.
            String issueText = text.substring(gi.getStart(), gi.getEnd());

            //generate subsuggestion to add to hashmap
            SubSuggestion subSuggestion;

            //if sub suggestion already exists FOR EXISTING RULE ID
            if (map.get(gi.getRuleId()) != null) {
                //add issue text and hint to exisitng sub suggestion, then update hashmap which migth already include this rule id
                subSuggestion = map.get(gi.getRuleId());
            } else {
                //create new sub suggestion being passed RULEID and HINT
                subSuggestion = new SubSuggestion(gi.getRuleId(), gi.getHint());
            }

            subSuggestion.issueText.add(issueText);
            //update hashmap rule with sub suggestion
            map.put(gi.getRuleId(), subSuggestion);
        }
        return map;
    }

    @JsonIgnore
    public String getGrammarHints() {
        StringBuilder fullHint = new StringBuilder();
        LinkedHashMap<String, SubSuggestion> map = generateSubSuggestion();

        //iterate over sub suggestions and generate HINT output string
        for (Map.Entry<String, SubSuggestion> entry : map.entrySet()) {
            // The whole "issues - hint" text is escaped before it goes into the span, and so is
            // the rule id used as a class name and a handler argument.
            String suggestionText = escapeHtml(entry.getValue().concatIssueText(true) + " - " + entry.getValue().getHint());
            String ruleClass = escapeHtml(entry.getKey());

            // Only when more than one rule is present does each span get the rule class and mouse
            // and click handlers. A single rule gets a plain span.
            if (map.entrySet().size() > 1) {
                fullHint
                        .append("<span class=\"sub-suggestion ")
                        .append(ruleClass)
                        .append("\" onmouseenter=\"subSuggestionMouseEnter(this,'")
                        .append(ruleClass)
                        .append("')\"")
                        .append(" onmouseleave=\"subSuggestionMouseLeave(this)\"")
                        .append(" onclick=\"subSuggestionBehaviour(this,'")
                        .append(ruleClass)
                        .append("')\">")
                        .append(suggestionText)
                        .append("</span>");
            } else {
                fullHint.append("<span class=\"\">").append(suggestionText).append("</span>");
            }
        }
        return fullHint.toString();
    }

    @JsonIgnore
    public String getGrammarHintsShort() {
        int maxStringLength = 40; //chars

        String fullHint = getGrammarHints();
        // The non-greedy pattern removes each tag separately, leaving the text between spans.
        // Entities such as &amp; stay as they are and count toward the 40 characters.
        String sanitizedHint = fullHint.replaceAll("\\<.*?\\>", ""); //remove html

        return sanitizedHint.substring(0, Math.min(sanitizedHint.length(), maxStringLength));
    }

    @JsonIgnore
    public String getDefaultSuggestionHeader() {
        getLocale();
        return i18n.getString("default-suggestion");
    }

    @JsonIgnore
    public String getDefaultSuggestionHint() {
        getLocale();
        String hint = "";

        // The list must be non-null. An empty list gives "", and otherwise the first suggestion's
        // hint in the current locale is returned.
        if (!defaultSuggestion.isEmpty()) {
            hint = defaultSuggestion.get(0).getHint(locale);
        }

        return hint;
    }

    /**
     * Derives long words only while longWords is still null, so a list from JSON or an earlier
     * call is kept. Words found in the whitelist are skipped, compared without regard to case. A
     * word qualifies at more than 3 syllables when the language is exactly "EN", and at more than
     * 6 for any other value, including null.
     */
    public void setLongWords(String text, String language, ScanWhitelistResults whitelistResults) {
        if (longWords == null) {
            SyllableCounter syllableCounter = SyllableCounterFactory.getSyllableCounterByLanguage(language);

            Set<String> wordsFoundCaseInsensitive = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            wordsFoundCaseInsensitive.addAll(whitelistResults.wordsFound.keySet());

            List<LongWord> wordList = new ArrayList<>();
            Map<String, Integer> wordMap = new HashMap<>();

            String[] words = StringUtil.getWordsFromString(text);
            for (String word : words) {
                if (!wordsFoundCaseInsensitive.contains(word)) {
                    // The counter starts at 0 for a word's first sighting and is raised before the
                    // syllable test, so the n-th appearance of a repeated word is looked up as
                    // occurrence n. The key is case-sensitive, unlike the whitelist check.
                    if (wordMap.containsKey(word)) {
                        wordMap.replace(word, wordMap.get(word) + 1);
                    } else {
                        wordMap.put(word, 0);
                    }
                    int[] index = StringUtil.getOccurrences(text, word, wordMap.get(word));

                    // A null index from the lookup means no position was found, and the word is
                    // then left out even if it is long.
                    boolean indexIsNotNull = index != null;
                    boolean isLanguageEnglish = language != null && language.equals("EN");
                    if (isLanguageEnglish) {
                        boolean syllablesAreGreaterThanThree = syllableCounter.countSyllables(word) > 3;

                        if (syllablesAreGreaterThanThree && indexIsNotNull) {
                            setLongWord(wordList, word, index);
                        }
                    } else {
                        boolean wordIsLongerThanSix = syllableCounter.countSyllables(word) > 6;
                        if (wordIsLongerThanSix && indexIsNotNull) {
                            setLongWord(wordList, word, index);
                        }
                    }
                }
            }
            longWords = wordList;
        }
    }

    /**
     * Index 0 of the lookup result becomes the start and index 1 the end.
     */
    private void setLongWord(List<LongWord> wordList, String word, int[] index) {
        LongWord longWord = new LongWord();
        longWord.setText(word);
        longWord.setStart(index[0]);
        longWord.setEnd(index[1]);
        wordList.add(longWord);
    }

    public int getParagraphIndex() {
        return paragraphIndex;
    }

    @JsonProperty("paragraphIndex")
    public void setParagraphIndex(final int paragraphIndex) {
        this.paragraphIndex = paragraphIndex;
    }

    public int getParagraphCounter() {
        return paragraphCounter;
    }

    @JsonProperty("paragraphCounter")
    public void setParagraphCounter(final int paragraphCounter) {
        this.paragraphCounter = paragraphCounter;
    }

    public String getText() {
        return text;
    }

    @JsonProperty("text")
    public void setText(final String text) {
        this.text = text;
    }

    public List<LongSentence> getLongSentences() {
        return longSentences;
    }

    @JsonProperty("longSentences")
    public void setLongSentences(final List<LongSentence> longSentences) {
        this.longSentences = longSentences;
    }

    public List<LongWord> getLongWords() {
        return longWords;
    }

    /**
     * A non-null list set here stops the text-based setLongWords overload from rebuilding it.
     */
    public void setLongWords(final List<LongWord> longWords) {
        this.longWords = longWords;
    }

    public List<VeryLongSentence> getVeryLongSentences() {
        return veryLongSentences;
    }

    @JsonProperty("veryLongSentences")
    public void setVeryLongSentences(final List<VeryLongSentence> veryLongSentences) {
        this.veryLongSentences = veryLongSentences;
    }

    public List<PassiveLanguage> getPassiveSentences() {
        return passiveSentences;
    }

    @JsonProperty("passives")
    public void setPassiveSentences(final List<PassiveLanguage> passiveSentences) {
        this.passiveSentences = passiveSentences;
    }

    public List<HiddenVerb> getHiddenVerbs() {
        return hiddenVerbs;
    }

    @JsonProperty("hiddenVerbs")
    public void setHiddenVerbs(final List<HiddenVerb> hiddenVerbs) {
        this.hiddenVerbs = hiddenVerbs;
    }

    public List<Adverb> getAdverbs() {
        return adverbs;
    }

    @JsonProperty("adverbs")
    public void setAdverbs(final List<Adverb> adverbs) {
        this.adverbs = adverbs;
    }

    public List<GrammarIssue> getGrammarIssues() {
        return grammarIssues;
    }

    /**
     * The grammar hint methods later replace this list with a copy sorted by start.
     */
    @JsonProperty("grammarIssues")
    public void setGrammarIssues(final List<GrammarIssue> grammarIssues) {
        this.grammarIssues = grammarIssues;
    }

    public List<WatchWord> getWatchWords() {
        return watchWords;
    }

    @JsonProperty("watchwords")
    public void setWatchWords(final List<WatchWord> watchWords) {
        this.watchWords = watchWords;
    }

    public SentenceStats getSentenceStats() {
        return sentenceStats;
    }

    /**
     * This must be set before any localized getter runs, since getLocale reads the language from
     * it.
     */
    @JsonProperty("stats")
    public void setSentenceStats(final SentenceStats sentenceStats) {
        this.sentenceStats = sentenceStats;
    }

    public List<DefaultSuggestion> getDefaultSuggestion() {
        return defaultSuggestion;
    }

    @JsonProperty
    public void setDefaultSuggestion(final List<DefaultSuggestion> defaultSuggestion) {
        this.defaultSuggestion = defaultSuggestion;
    }

}
