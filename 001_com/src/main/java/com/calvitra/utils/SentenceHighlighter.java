/*
 * Turns one paragraph's analysis results into HTML in which each flagged stretch of text is
 * wrapped in markup from an ITextHighlightStrategy. annotateParagraph gathers the enabled issue
 * lists from ParagraphStats and sorts them shortest first. Each issue then claims only characters
 * that no shorter issue has claimed, so it can split into several chunks around them, and each
 * chunk carries hints from issues that match or enclose it. The chunks are indexed by first and
 * last character and rendered one character at a time. Watch-word hint text comes from the two
 * helpers at the end.
 */
package com.calvitra.utils;

import com.calvitra.domain.AnnotatedTextChunk;
import com.calvitra.domain.HighlightedSentence;
import com.calvitra.domain.Hint;
import com.calvitra.domain.ITextHighlightStrategy;
import com.calvitra.domain.Thresholds;
import com.calvitra.domain.TresholdSettings;
import com.calvitra.domain.scanresult.DefaultSuggestion;
import com.calvitra.domain.scanresult.GrammarIssue;
import com.calvitra.domain.scanresult.IAnnotatedText;
import com.calvitra.domain.scanresult.ParagraphStats;
import com.calvitra.domain.scanresult.WatchWord;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Every method is static, so the bean instance holds nothing; the only state is the static locale
 * and i18n pair, which all calls share.
 */
@Service
public class SentenceHighlighter {

    private static final Logger LOGGER = LoggerFactory.getLogger(SentenceHighlighter.class);

    /**
     * These issue-type names are compared case-insensitively against IAnnotatedText.getIssueType()
     * to choose how a chunk's heading and hint are built.
     */
    public static final String LONG_SENTENCE = "Long Sentence";
    public static final String VERY_LONG_SENTENCE = "Very Long Sentence";
    public static final String LONG_WORD = "Long Word";
    public static final String WATCHWORD = "watchword";
    public static final String NO_DESCRIPTION_AVAILABLE = "No Description Available";

    /**
     * Written only by loadLocale, which sets both from the given language on every call.
     */
    private static Locale locale = Locale.getDefault();
    private static ResourceBundle i18n = null;

    /**
     * Sets the shared locale from a language code and reloads the readability bundle for it. "EN"
     * in any case maps to the JVM default locale, another code such as "de" builds a language-only
     * locale, and null also maps to the JVM default locale.
     */
    private static void loadLocale(String language) {
        if (language != null) {
            locale = (!language.equalsIgnoreCase("EN")) ? new Locale.Builder().setLanguage(language).build()
                    : Locale.getDefault();
        } else {
            locale = Locale.getDefault();
        }
        // ResourceBundle falls back through its usual candidate chain, so a language without its
        // own bundle file gets the base readability bundle rather than failing.
        i18n = ResourceBundle.getBundle("com.calvitra.i18n.readability", locale);
        MessageFormat formatter = new MessageFormat("");
        formatter.setLocale(locale);
    }

    /**
     * Sets the shared locale for the language and reads one bundle string, both under one lock.
     */
    private static synchronized String getLocalisedString(String language, String key) {
        loadLocale(language);
        return i18n.getString(key);
    }

    /**
     * Convenience overload that fills in the default thresholds, which are read only to decide
     * whether default suggestions are collected.
     */
    public static HighlightedSentence annotateParagraph(ParagraphStats p, ITextHighlightStrategy highlightPolicy,
            boolean adverbs, boolean hiddenVerbs, boolean passiveVoice, boolean longSentences, boolean veryLongSentences, boolean watchwords) {

        return annotateParagraph(p, highlightPolicy, adverbs, hiddenVerbs, passiveVoice, longSentences, veryLongSentences, watchwords,
                TresholdSettings.getDefaults());

    }

    /**
     * Delegates with isEmailAnnotatedDoc false, so watch-word hints omit their group list.
     */
    public static HighlightedSentence annotateParagraph(ParagraphStats p, ITextHighlightStrategy highlightPolicy,
            boolean adverbs, boolean hiddenVerbs, boolean passiveVoice, boolean longSentences, boolean veryLongSentences, boolean watchwords,
            Thresholds thresholds) {
        return annotateParagraph(p, highlightPolicy, adverbs, hiddenVerbs, passiveVoice, longSentences, veryLongSentences, watchwords, thresholds, false);
    }

    /**
     * The issues' start and end are read as a half-open range [start, end) over getText(). Every
     * start that is not negative must stay below the text length, because it indexes the
     * per-character arrays. The text must not be empty, since startTags[0] is read unconditionally
     * before rendering.
     */
    public static HighlightedSentence annotateParagraph(ParagraphStats p, ITextHighlightStrategy highlightPolicy,
            boolean adverbs, boolean hiddenVerbs, boolean passiveVoice, boolean longSentences, boolean veryLongSentences, boolean watchwords,
            Thresholds thresholds, boolean isEmailAnnotatedDoc) {

        String originalText = p.getText();

        int mapEntryCount = 0;

        // Indexed by character position: startTags holds the chunk whose first character is there,
        // and endTags holds the chunk whose last character is there; rendering reads only these
        // two arrays.
        AnnotatedTextChunk[] startTags = new AnnotatedTextChunk[originalText.length()];
        AnnotatedTextChunk[] endTags = new AnnotatedTextChunk[originalText.length()];

        // Marks characters already owned by some chunk; because shorter issues are processed
        // first, they win any overlap.
        boolean[] istagged = new boolean[originalText.length()];

        // Never assigned again, so the returned HighlightedSentence always gets an empty hints
        // string.
        String hints = "";

        List<IAnnotatedText> issues = new ArrayList<IAnnotatedText>();

        // Each category is included only when both its list exists and its flag is set. Grammar
        // issues and long words below ignore the flags.
        if (p.getVeryLongSentences() != null && veryLongSentences) {
            issues.addAll(p.getVeryLongSentences());
        }

        if (p.getLongSentences() != null && longSentences) {
            issues.addAll(p.getLongSentences());
        }

        if (p.getPassiveSentences() != null && passiveVoice) {
            issues.addAll(p.getPassiveSentences());
        }

        if (p.getHiddenVerbs() != null && hiddenVerbs) {
            issues.addAll(p.getHiddenVerbs());
        }

        if (p.getAdverbs() != null && adverbs) {
            issues.addAll(p.getAdverbs());
        }

        if (p.getGrammarIssues() != null) {
            for (GrammarIssue gi : p.getGrammarIssues()) {
                // Appends the rule id to the issue's own highlight class, so the issue object is
                // changed in place; calling this twice on the same ParagraphStats appends the id
                // twice.
                gi.setHighlightClass(gi.getHighlightClass() + " " + gi.getRuleId());
                issues.add(gi);
            }
        }

        if (p.getLongWords() != null) {
            issues.addAll(p.getLongWords());
        }

        if (p.getWatchWords() != null && watchwords) {
            issues.addAll(p.getWatchWords());
        }

        // Default suggestions have no position. They are collected only when readability misses
        // the threshold: for English a Flesch score below readabilityGood, otherwise a LIX score
        // above lixGood (higher LIX means harder text).
        if (p.getDefaultSuggestion() != null) {
            if ("EN".equalsIgnoreCase(p.getSentenceStats().getLanguage())) {
                if (p.getSentenceStats().fleschReadingLevel < thresholds.getReadabilityGood()) {
                    for (DefaultSuggestion suggestion : p.getDefaultSuggestion()) {
                        // A start of -1 makes the tagging loop skip these, and the hint-collecting
                        // loops exclude them too.
                        suggestion.setStart(-1);
                        suggestion.setEnd(-1);
                        issues.add(suggestion);
                    }
                }
            } else {
                if (p.getSentenceStats().lixReadabilityScore > thresholds.getLixGood()) {
                    for (DefaultSuggestion suggestion : p.getDefaultSuggestion()) {
                        suggestion.setStart(-1);
                        suggestion.setEnd(-1);
                        issues.add(suggestion);
                    }
                }
            }
        }

        // Sorts by span length ascending, so ties keep list order. For example, passive [0,20) and
        // adverb [5,9) sort adverb first, letting it claim 5..8 before the passive issue is laid
        // out around it.
        issues.sort((first, second) -> {
            int end1 = first.getEnd();
            int start1 = first.getStart();
            int end2 = second.getEnd();

            int start2 = second.getStart();
            int range = end1 - start1;
            int range2 = end2 - start2;
            return Integer.compare(range, range2);
        });

        // Each pass lays out one issue as one or more chunks over the characters in its range that
        // are still free.
        for (IAnnotatedText issue : issues) {
            int start = issue.getStart();
            int end = issue.getEnd();

            // Start by looking for first un-tagged character
            int startTagIndex = -1;
            if (start < 0) {
                continue;
            }
            // If every character in the range is already tagged, startTagIndex stays -1 and the
            // issue produces no chunk at all.
            for (int i = start; i < end; i++) {
                if (!istagged[i]) {
                    startTagIndex = i;
                    break;
                }
            }

            if (startTagIndex >= 0) {
                // Claims the first free character now so the later scan, which starts one past the
                // chunk start, treats it as owned.
                istagged[startTagIndex] = true;

                AnnotatedTextChunk newEntry = new AnnotatedTextChunk();
                Hint newHint = new Hint();
                // Collects extra hints from every other positioned issue that covers exactly the
                // same range or encloses this one, so the chunk's popup can list them alongside
                // its own hint.
                for (IAnnotatedText iAnnotatedText : issues) {
                    if (issue.getStart() >= 0 && !issue.equals(iAnnotatedText) && iAnnotatedText.getStart() >= 0) {
                        // Exact-range match: its heading, hint, highlight class and author are
                        // added, and continue skips the start-adjustment check at the bottom of
                        // the loop.
                        if (iAnnotatedText.getStart() == start && iAnnotatedText.getEnd() == end) {
                            // For watch words the heading is only the first group name, while
                            // setHeadingAndHintBody joins all groups for the chunk's own heading.
                            newEntry.getAdditionalHintHeadings()
                                    .add((iAnnotatedText.getIssueType()).equalsIgnoreCase(WATCHWORD)
                                    ? ((WatchWord) iAnnotatedText).getGroup()[0]
                                    : iAnnotatedText.getIssueType(p.getLocale()));
                            String hint;
                            if ((iAnnotatedText.getIssueType()).equalsIgnoreCase(WATCHWORD)) {
                                hint = getWatchWordHintText(iAnnotatedText, isEmailAnnotatedDoc);
                                // With pattern "asap" and description "Informal" in a non-email
                                // document this yields "'asap' - Informal".
                                if (!((WatchWord) iAnnotatedText).getDescription().trim().equals("")) {
                                    hint += ((WatchWord) iAnnotatedText).getDescription();
                                } else {
                                    hint += (NO_DESCRIPTION_AVAILABLE);
                                }

                            } else {
                                hint = (iAnnotatedText).getHint(p.getLocale());
                            }

                            newEntry.getAdditionalHints().add(hint);

                            newEntry.getAdditionalHighlightClass().add(highlightPolicy.getTermHighlightClass(iAnnotatedText));

                            newEntry.getAdditionalDocCommentAuthor().add(iAnnotatedText.getAnnotatedDocCommentAuthor());

                            Hint h = new Hint();
                            h.setHintBody(hint);
                            h.setHintClass(highlightPolicy.getTermHighlightClass(iAnnotatedText));
                            h.setHintHeading((iAnnotatedText.getIssueType()).equalsIgnoreCase(WATCHWORD)
                                    ? ((WatchWord) iAnnotatedText).getGroup()[0]
                                    : iAnnotatedText.getIssueType(p.getLocale()));
                            h.setHintType((iAnnotatedText.getIssueType()));
                            newEntry.getHints().add(h);
                            continue;

                        } else if (iAnnotatedText.getStart() <= start && iAnnotatedText.getEnd() >= end) {
                            newEntry.getAdditionalHintHeadings()
                                    .add((iAnnotatedText.getIssueType()).equalsIgnoreCase(WATCHWORD)
                                    ? ((WatchWord) iAnnotatedText).getGroup()[0]
                                    : iAnnotatedText.getIssueType(p.getLocale()));
                            String hint;

                            // Same test as the WATCHWORD constant, written as a literal.
                            if ((iAnnotatedText.getIssueType()).equalsIgnoreCase("watchword")) {
                                hint = getWatchWordHintText(iAnnotatedText, isEmailAnnotatedDoc);
                                if (!((WatchWord) iAnnotatedText).getDescription().trim().equals("")) {
                                    hint += ((WatchWord) iAnnotatedText).getDescription();
                                } else {
                                    hint += ("No Description Available");
                                }

                            } else {
                                hint = (iAnnotatedText).getHint(p.getLocale());
                            }
                            newEntry.getAdditionalHints().add(hint);
                            newEntry.getAdditionalHighlightClass().add(highlightPolicy.getTermHighlightClass(iAnnotatedText));
                            newEntry.getAdditionalDocCommentAuthor().add(iAnnotatedText.getAnnotatedDocCommentAuthor());

                            Hint h = new Hint();
                            h.setHintBody(hint);
                            h.setHintClass(highlightPolicy.getTermHighlightClass(iAnnotatedText));
                            h.setHintHeading((iAnnotatedText.getIssueType()).equalsIgnoreCase("watchword")
                                    ? ((WatchWord) iAnnotatedText).getGroup()[0]
                                    : iAnnotatedText.getIssueType(p.getLocale()));
                            h.setHintType((iAnnotatedText.getIssueType()));
                            newEntry.getHints().add(h);
                        }

                        // Only reached for issues that are not exact matches. When a non-ignored
                        // issue starts at the same index and ends earlier, the chunk start moves
                        // to that issue's end index if that lies past it; the character marked
                        // tagged above stays the original one.
                        if (iAnnotatedText.getStart() == start && iAnnotatedText.getEnd() <= end && !iAnnotatedText.isIgnored()) {
                            startTagIndex = Math.max(startTagIndex, iAnnotatedText.getEnd());
                        }
                    }
                }

                // Every chunk, whichever issue it comes from, gets a new number from a counter
                // local to this call, starting at 1.
                newEntry.setAnnotationType(issue.getIssueType());
                newHint.setHintType(issue.getIssueType());
                newEntry.setAnnotatedDocCommentAuthor(issue.getAnnotatedDocCommentAuthor());
                mapEntryCount++;
                newEntry.setStart(startTagIndex);
                newEntry.setHighlightClass(highlightPolicy.getTermHighlightClass(issue));
                newHint.setHintClass(highlightPolicy.getTermHighlightClass(issue));
                newEntry.setMapEntryNumber(mapEntryCount);
                // Outside English, the strategy's locale-aware getTermHint is used; watch words in
                // any language get a heading and body built from the WatchWord itself.
                if ((p.getSentenceStats().language != null && !p.getSentenceStats().language.equalsIgnoreCase("EN"))
                        || issue.getIssueType().equalsIgnoreCase(WATCHWORD)) {
                    if ((issue.getIssueType()).equalsIgnoreCase(WATCHWORD)) {
                        setHeadingAndHintBody(issue, newEntry, isEmailAnnotatedDoc);
                    } else {
                        newEntry.setHint(highlightPolicy.getTermHint(issue, p.getLocale()));
                    }
                } else {
                    newEntry.setHint(highlightPolicy.getTermHint(issue));
                }

                // Watch words keep the group heading set by setHeadingAndHintBody; every other
                // type uses its raw issue-type string, which may be localised below.
                if (!issue.getIssueType().equalsIgnoreCase(WATCHWORD)) {
                    newEntry.setHintHeading(issue.getIssueType());
                }

                // A null or non-English language swaps the three length-based headings for bundle
                // strings. These calls also reset the shared locale as a side effect.
                if (p.getSentenceStats().language == null || !p.getSentenceStats().language.equalsIgnoreCase("EN")) {

                    if (issue.getIssueType().equalsIgnoreCase(LONG_SENTENCE)) {
                        newEntry.setHintHeading(getLocalisedString(p.getSentenceStats().language, "long-sentence"));
                    }
                    if (issue.getIssueType().equalsIgnoreCase(VERY_LONG_SENTENCE)) {
                        newEntry.setHintHeading(getLocalisedString(p.getSentenceStats().language, "very-long-sentence"));
                    }
                    if (issue.getIssueType().equalsIgnoreCase(LONG_WORD)) {
                        newEntry.setHintHeading(getLocalisedString(p.getSentenceStats().language, "long-word"));
                    }
                }

                // Suggestion headings are localised whatever the language, so this also runs
                // loadLocale for English.
                if (issue.getIssueType().equalsIgnoreCase("Suggestion")) {
                    newEntry.setHintHeading(getLocalisedString(p.getSentenceStats().language, "default-suggestion"));
                }

                // The chunk's own hint is added last, after any matching or enclosing hints
                // collected above.
                newHint.setHintBody(newEntry.getHint());
                newHint.setHintHeading(newEntry.getHintHeading());
                newEntry.getHints().add(newHint);
                // true while the current entry's start tag has not been closed yet
                boolean startTagOpen = true;

                // Walks the rest of the range. An already-tagged character closes the open chunk
                // just before it, and a free character after a closed one opens a new chunk. For
                // passive [0,20) after adverb [5,9): i=5 closes chunk 0..4, i=9 opens a new chunk,
                // and i=19 closes it.
                for (int i = newEntry.getStart() + 1; i < end; i++) {
                    try {
                        if (istagged[i]) { // Already tagged: close the current entry just before this character
                            if (startTagOpen) {
                                startTagOpen = false;
                                int endTagIndex = i - 1;
                                newEntry.setEnd(endTagIndex);
                                newEntry.setText(originalText.substring(newEntry.getStart(), endTagIndex + 1));
                                // The start tag is built only once the chunk's end and text are
                                // set, so a strategy can use both along with the collected
                                // additional hints.
                                newEntry.setStartTag(highlightPolicy.markStartTerm(newEntry, newEntry.getAdditionalHints()));
                                newEntry.setEndTag(highlightPolicy.markEndTerm(newEntry));
                                startTags[newEntry.getStart()] = newEntry;
                                endTags[endTagIndex] = newEntry;
                            }

                        } else {
                            // A reopened chunk gets only the enclosing issues' hints; exact-range
                            // matches are not re-collected here.
                            if (!startTagOpen) {
                                startTagOpen = true; // We have a non tagged character i. e. the potential
                                // start for a new annotated term
                                newEntry = new AnnotatedTextChunk();
                                // Get all the issues that enclose this one

                                for (IAnnotatedText iAnnotatedText : issues) {
                                    if (issue.getStart() >= 0 && !issue.equals(iAnnotatedText) && iAnnotatedText.getStart() >= 0
                                            && iAnnotatedText.getStart() <= start && iAnnotatedText.getEnd() >= end) {
                                        newEntry.getAdditionalHintHeadings()
                                                .add((iAnnotatedText.getIssueType()).equalsIgnoreCase(WATCHWORD)
                                                ? ((WatchWord) iAnnotatedText).getGroup()[0]
                                                : iAnnotatedText.getIssueType(p.getLocale()));
                                        String hint;

                                        if ((iAnnotatedText.getIssueType()).equalsIgnoreCase(WATCHWORD)) {
                                            hint = getWatchWordHintText(iAnnotatedText, isEmailAnnotatedDoc);
                                            if (!((WatchWord) iAnnotatedText).getDescription().trim().equals("")) {
                                                hint += ((WatchWord) iAnnotatedText).getDescription();
                                            } else {
                                                hint += (NO_DESCRIPTION_AVAILABLE);
                                            }
                                        } else {
                                            hint = (iAnnotatedText).getHint(p.getLocale());
                                        }
                                        newEntry.getAdditionalHints().add(hint);
                                        newEntry.getAdditionalHighlightClass().add(highlightPolicy.getTermHighlightClass(iAnnotatedText));
                                        newEntry.getAdditionalDocCommentAuthor().add(iAnnotatedText.getAnnotatedDocCommentAuthor());

                                        Hint h = new Hint();
                                        h.setHintBody(hint);
                                        h.setHintClass(highlightPolicy.getTermHighlightClass(iAnnotatedText));
                                        h.setHintHeading((iAnnotatedText.getIssueType()).equalsIgnoreCase(WATCHWORD)
                                                ? ((WatchWord) iAnnotatedText).getGroup()[0]
                                                : iAnnotatedText.getIssueType(p.getLocale()));
                                        h.setHintType((iAnnotatedText.getIssueType()));
                                        newEntry.getHints().add(h);
                                    }
                                }

                                newEntry.setAnnotationType(issue.getIssueType());
                                newHint.setHintType(issue.getIssueType());
                                newEntry.setAnnotatedDocCommentAuthor(issue.getAnnotatedDocCommentAuthor());
                                mapEntryCount++;
                                // The new chunk starts at the first free character after the gap,
                                // which is i here.
                                newEntry.setStart(i);
                                newEntry.setHighlightClass(highlightPolicy.getTermHighlightClass(issue));
                                newHint.setHintClass(highlightPolicy.getTermHighlightClass(issue));
                                newEntry.setMapEntryNumber(mapEntryCount);
                                if ((p.getSentenceStats().language != null && !p.getSentenceStats().language.equalsIgnoreCase("EN"))
                                        || issue.getIssueType().equalsIgnoreCase(WATCHWORD)) {
                                    if ((issue.getIssueType()).equalsIgnoreCase(WATCHWORD)) {
                                        setHeadingAndHintBody(issue, newEntry, isEmailAnnotatedDoc);
                                    } else {
                                        newEntry.setHint(highlightPolicy.getTermHint(issue, p.getLocale()));
                                    }
                                } else {
                                    newEntry.setHint(highlightPolicy.getTermHint(issue));
                                }

                                if (!issue.getIssueType().equalsIgnoreCase(WATCHWORD)) {
                                    newEntry.setHintHeading(issue.getIssueType());
                                }

                                if (p.getSentenceStats().language == null || !p.getSentenceStats().language.equalsIgnoreCase("EN")) {

                                    if (issue.getIssueType().equalsIgnoreCase(LONG_SENTENCE)) {
                                        newEntry.setHintHeading(getLocalisedString(p.getSentenceStats().language, "long-sentence"));
                                    }
                                    if (issue.getIssueType().equalsIgnoreCase(VERY_LONG_SENTENCE)) {
                                        newEntry.setHintHeading(getLocalisedString(p.getSentenceStats().language, "very-long-sentence"));
                                    }
                                    if (issue.getIssueType().equalsIgnoreCase(LONG_WORD)) {
                                        newEntry.setHintHeading(getLocalisedString(p.getSentenceStats().language, "long-word"));
                                    }
                                }
                                if (issue.getIssueType().equalsIgnoreCase("Suggestion")) {
                                    newEntry.setHintHeading(getLocalisedString(p.getSentenceStats().language, "default-suggestion"));
                                }
                                newHint.setHintBody(newEntry.getHint());
                                newHint.setHintHeading(newEntry.getHintHeading());
                                newEntry.getHints().add(newHint);
                            }
                            // Marks each free character as owned, so longer issues processed later
                            // will split around it.
                            istagged[i] = true;
                        }
                    } catch (NullPointerException e) {
                        // swallow
                    }
                    // If this is the last character - cap off any open span
                    if (i == end - 1 && startTagOpen) {
                        // If we get here tie up any loose ends
                        int endTagIndex = i;
                        // end - 1 is the last character of the half-open range, so the chunk's end
                        // index is inclusive, matching how endTags is indexed.
                        newEntry.setEnd(endTagIndex);
                        newEntry.setText(originalText.substring(newEntry.getStart(), endTagIndex + 1));
                        newEntry.setStartTag(highlightPolicy.markStartTerm(newEntry, newEntry.getAdditionalHints()));
                        newEntry.setEndTag(highlightPolicy.markEndTerm(newEntry));
                        startTags[newEntry.getStart()] = newEntry;
                        endTags[endTagIndex] = newEntry;
                        startTagOpen = false;
                    }
                }

                // chunks starting on the range's last character never enter the loop above, so close them here
                if (startTagOpen && newEntry.getStart() == end - 1) {
                    // If we get here tie up any loose ends
                    try {
                        // A chunk starting on the range's last character has no further character
                        // for the scan loop to visit, so this closes it directly over that single
                        // character.
                        newEntry.setEnd(end - 1);
                        newEntry.setText(originalText.substring(newEntry.getStart(), end));
                        newEntry.setStartTag(highlightPolicy.markStartTerm(newEntry, newEntry.getAdditionalHints()));
                        newEntry.setEndTag(highlightPolicy.markEndTerm(newEntry));
                        startTags[newEntry.getStart()] = newEntry;
                        endTags[newEntry.getEnd()] = newEntry;
                    } catch (Exception e) {
                        // This should never happen, but if it does check input data
                        LOGGER.error("Error in highlighting terms", e);
                    }

                }
            }
        }

        // Rendering pass: text outside any chunk goes inside spans with an empty class, each chunk
        // is wrapped in the strategy's start and end tags, and every character is HTML-escaped.
        StringBuilder formattedString = new StringBuilder();
        boolean openSpan = false;
        // If the first character starts no chunk, a plain span is opened so leading untagged text
        // is wrapped too.
        if (startTags[0] == null) {
            formattedString.append("<span class=''>");
            openSpan = true;
        }
        for (int i = 0; i < originalText.length(); i++) {
            if (startTags[i] != null) {
                if (openSpan) {
                    formattedString.append("</span>");
                    openSpan = false;
                }
                // A chunk that ended two characters back means exactly one character, such as a
                // space, separates two terms. The strategy may insert a spacer before the new
                // start tag; adjacent terms get none.
                if (i > 1) {
                    if (endTags[i - 2] != null) {
                        formattedString.append(highlightPolicy.markInterTermSpacer(startTags[i], endTags[i - 2]));
                    }
                }
                formattedString.append(startTags[i].getStartTag());
            }
            // Escapes one character at a time, so markup characters in the paragraph, such as '<'
            // or '&', cannot break the generated tags.
            formattedString.append(StringEscapeUtils.escapeHtml4(originalText.substring(i, i + 1)));

            // After a chunk ends, a plain span opens unless another chunk starts on the very next
            // character or the text ends here.
            if (endTags[i] != null) {
                formattedString.append(endTags[i].getEndTag());
                if (!(i == originalText.length() - 1)) {
                    if (startTags[i + 1] == null) {
                        formattedString.append("<span class=''>");
                        openSpan = true;
                    }
                }
            }
        }

        if (openSpan) {
            formattedString.append("</span>");
        }

        // Both ends get an empty span. Text "ab c" with one issue over [0,2) becomes "<span
        // class=''></span>" + start tag + "ab" + end tag + "<span class=''> c</span><span
        // class=''></span>".
        formattedString.append("<span class=''></span>");
        formattedString.insert(0, "<span class=''></span>");

        // The raw start and end arrays are passed on with the HTML, so callers can reach each
        // chunk by character position.
        return new HighlightedSentence(formattedString.toString(), hints, originalText, startTags, endTags, p.getParagraphIndex());

    }

    /**
     * Builds a watch word's full hint. The heading is all groups joined by ", ", the body adds the
     * description or the no-description text, and any replacements follow on separate lines.
     * Pattern "asap", empty description and changeTo ["soon"] give "'asap' - No Description
     * Available<br>Suggested Change To:<br>soon". The issue must be a WatchWord.
     */
    protected static void setHeadingAndHintBody(IAnnotatedText issue, AnnotatedTextChunk newEntry, boolean isEmailAnnotatedDoc) {
        List<String> cats = Arrays.asList(((WatchWord) issue).getGroup());
        newEntry.setHintHeading(cats.stream().map(Object::toString).collect(Collectors.joining(", ")));

        String hint = getWatchWordHintText(issue, isEmailAnnotatedDoc);

        StringBuilder hintBuilder = new StringBuilder();
        hintBuilder.append(hint);

        if (((WatchWord) issue).getDescription().trim().equals("")) {
            hintBuilder.append("No Description Available");
        } else {
            hintBuilder.append(((WatchWord) issue).getDescription());
        }

        // A null or empty replacement list adds no "Suggested Change To" section.
        Optional<List<String>> changeToList = Optional.ofNullable(((WatchWord) issue).getChangeTo());

        if (changeToList.isPresent() && changeToList.get().size() > 0) {
            hintBuilder.append("<br>Suggested Change To:");
            for (String changeTo : ((WatchWord) issue).getChangeTo()) {
                hintBuilder.append("<br>").append(changeTo);
            }
        }
        newEntry.setHint(hintBuilder.toString());
    }

    /**
     * Quoted pattern followed by " - ". Email documents also list every group in parentheses, for
     * example "'asap' (Jargon, Tone) - ".
     */
    private static String getWatchWordHintText(IAnnotatedText issue, boolean isEmailAnnotatedDoc) {
        if (!isEmailAnnotatedDoc) {
            return "'" + ((WatchWord) issue).getPattern() + "' - ";
        } else {
            List<String> cats = Arrays.asList(((WatchWord) issue).getGroup());
            return "'" + ((WatchWord) issue).getPattern() + "' (" + cats.stream().map(Object::toString).collect(Collectors.joining(", ")) + ") - ";
        }
    }
}
