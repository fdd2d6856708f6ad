/*
 * Resolves the locale, the readability message bundle and a matching MessageFormat for a scan
 * language. Null or "EN" in any case uses the JVM default locale; any other code builds a locale
 * from it. Locale.Builder throws IllformedLocaleException for a malformed code, and getBundle
 * throws MissingResourceException when no bundle is found.
 */
package com.calvitra.utils;

import com.calvitra.domain.valueobject.LocaleByLanguageResult;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class LocaleByLanguage {
    private LocaleByLanguage() {
    }

    public static LocaleByLanguageResult getScanLocale(String language) {
        Locale locale = Locale.getDefault();
        if (language != null) {
            locale = !language.equalsIgnoreCase("EN") ? new Locale.Builder().setLanguage(language).build() : Locale.getDefault();
        }
        ResourceBundle i18n = ResourceBundle.getBundle("com.calvitra.i18n.readability", locale);
        MessageFormat formatter = new MessageFormat("");
        // Setting the locale makes later applyPattern calls create number and date subformats for
        // this language.
        formatter.setLocale(locale);
        return new LocaleByLanguageResult(locale, i18n, formatter);
    }
}
