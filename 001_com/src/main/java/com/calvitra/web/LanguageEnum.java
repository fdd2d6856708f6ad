/*
 * Languages a watch word can be limited to: the display text (toString) and the language code
 * stored on the entry (getValue). ALL stands for every language.
 */
package com.calvitra.web;

import java.util.Arrays;

public enum LanguageEnum {
    ALL("All", "all"),
    DANISH("Danish", "da"),
    DUTCH("Dutch", "nl"),
    ENGLISH("English", "en"),
    FINNISH("Finnish", "fi"),
    FRENCH("French", "fr"),
    GERMAN("German", "de"),
    ITALIAN("Italian", "it"),
    NORWEGIAN("Norwegian", "no"),
    POLISH("Polish", "pl"),
    PORTUGUESE("Portuguese", "pt"),
    SPANISH("Spanish", "es"),
    SWEDISH("Swedish", "sv");

    private final String text;
    private final String value;

    LanguageEnum(String text, String value) {
        this.text = text;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Finds the language by its code or its display text, ignoring case; null when none matches.
     */
    public static LanguageEnum find(String language) {
        return Arrays.stream(values())
                .filter(l -> l.value.equalsIgnoreCase(language) || l.text.equalsIgnoreCase(language))
                .findFirst()
                .orElse(null);
    }
}
