/*
 * Counts the syllables of a word: an English heuristic, or vowel groups for other languages.
 * Counts are kept per word in the wordCache region of NLPCache while caching is enabled.
 */
package com.calvitra.nlp.syllables;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.calvitra.nlp.cache.NLPCache;
import com.calvitra.nlp.cache.WordCache;

public class SyllableCounter {

    private static final Pattern VOWEL_GROUP = Pattern.compile("[aeiouyàáâãäåæèéêëìíîïòóôõöøùúûüýÿœ]+");
    private static final Pattern ENGLISH_VOWEL_GROUP = Pattern.compile("[aeiouy]+");
    // unspoken endings: "-ed" except after t/d (liked), "-es" except after s/x/z/ch/sh/ce/ge/consonant+l (makes),
    // "-e" except "-ee" and consonant+"le" (make)
    private static final Pattern SILENT_ENDING = Pattern.compile("(?<![td])ed$|(?<![sxzhcg]|[^aeiouy]l)es$|(?<![e]|[^aeiouy]l)e$");
    // vowel pairs spoken as two syllables (me-di-a, ra-di-o, me-di-um, ac-tu-al), not in -tion/-cial/-sion/qua-
    private static final Pattern SPLIT_VOWELS = Pattern.compile("(?<![tsc])i[aou]|(?<!q)ua");

    private final String language;
    private final boolean english;

    SyllableCounter(String language) {
        this.language = language;
        this.english = "en".equals(language);
    }

    public int countSyllables(String word) {
        String normalized = word == null ? "" : word.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}]", "");
        if (normalized.isEmpty()) {
            return 0;
        }
        if (!NLPCache.isCacheEnabled()) {
            return count(normalized);
        }
        String key = language + ":" + normalized;
        WordCache cached = NLPCache.getWordCache().get(key);
        if (cached != null) {
            return cached.getSyllables();
        }
        int syllables = count(normalized);
        NLPCache.getWordCache().put(key, new WordCache(syllables));
        return syllables;
    }

    private int count(String word) {
        if (!english) {
            return Math.max(1, groups(VOWEL_GROUP, word));
        }
        if (word.length() <= 3) {
            return 1;
        }
        String stem = SILENT_ENDING.matcher(word).replaceFirst("");
        return Math.max(1, groups(ENGLISH_VOWEL_GROUP, stem) + groups(SPLIT_VOWELS, stem));
    }

    private static int groups(Pattern pattern, String text) {
        int found = 0;
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            found++;
        }
        return found;
    }
}
