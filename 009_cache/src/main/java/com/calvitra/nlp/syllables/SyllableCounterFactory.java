/*
 * Gives the syllable counter for a language code ("en", "EN", "de", ...): English words get the
 * English heuristic, all other languages the vowel-group count.
 */
package com.calvitra.nlp.syllables;

import java.util.Locale;

public class SyllableCounterFactory {

    private static final SyllableCounter ENGLISH = new SyllableCounter("en");
    private static final SyllableCounter OTHER = new SyllableCounter("other");

    public static SyllableCounter getSyllableCounterByLanguage(String language) {
        return language != null && language.toLowerCase(Locale.ROOT).startsWith("en") ? ENGLISH : OTHER;
    }
}
