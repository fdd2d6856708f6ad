/*
 * Immutable record returning a locale together with its resource bundle and message formatter.
 */
package com.calvitra.domain.valueobject;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public record LocaleByLanguageResult (
		Locale locale,
		ResourceBundle i18n,
		MessageFormat formatter
) {

}
