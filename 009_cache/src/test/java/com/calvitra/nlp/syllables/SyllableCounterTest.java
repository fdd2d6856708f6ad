/*
 * Tests the English heuristic, the vowel-group count for other languages, and the word cache in
 * NLPCache. The cacheEnabled flag is static shared state, so each test sets it and enableCache
 * restores it.
 */
package com.calvitra.nlp.syllables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.calvitra.nlp.cache.NLPCache;
import com.calvitra.nlp.cache.WordCache;

class SyllableCounterTest {

    /**
     * "EN" gets the English counter because the factory lowercases the code before checking for
     * "en".
     */
    private final SyllableCounter english = SyllableCounterFactory.getSyllableCounterByLanguage("EN");

    @AfterEach
    void enableCache() {
        NLPCache.cacheEnabled = true;
    }

    @Test
    void countsEnglishWords() {
        // With the cache off, every count comes straight from the heuristic.
        NLPCache.cacheEnabled = false;
        assertEquals(1, english.countSyllables("cat"));
        // Trace: "liked" loses "ed" (k is not t or d), leaving "lik", which has one vowel group,
        // so 1.
        assertEquals(1, english.countSyllables("liked"));
        assertEquals(1, english.countSyllables("makes"));
        assertEquals(2, english.countSyllables("table"));
        assertEquals(2, english.countSyllables("wanted"));
        assertEquals(3, english.countSyllables("beautiful"));
        assertEquals(4, english.countSyllables("information"));
        assertEquals(5, english.countSyllables("communication"));
        // Trace: "Radio," becomes "radio". Its groups "a" and "io" give 2, and "io" after d adds a
        // split, so 3.
        assertEquals(3, english.countSyllables("Radio,"));
    }

    @Test
    void otherLanguagesCountVowelGroups() {
        NLPCache.cacheEnabled = false;
        SyllableCounter german = SyllableCounterFactory.getSyllableCounterByLanguage("de");
        // Vowel groups e, a, o, u give 4.
        assertEquals(4, german.countSyllables("Verantwortung"));
        assertEquals(2, german.countSyllables("Häuser"));
    }

    @Test
    void countsGoThroughTheWordCache() {
        // The first call computes 3 and stores it under "en:syllable".
        assertEquals(3, english.countSyllables("syllable"));
        WordCache cached = NLPCache.getWordCache().get("en:syllable");
        assertNotNull(cached);
        assertEquals(3, cached.getSyllables());

        // With a forged entry of 9, a count of 9 proves the value comes from the cache. "Syllable"
        // normalizes to the same key.
        NLPCache.getWordCache().put("en:syllable", new WordCache(9));
        assertEquals(9, english.countSyllables("Syllable"));
        NLPCache.cacheEnabled = false;
        assertEquals(3, english.countSyllables("syllable"));
    }
}
