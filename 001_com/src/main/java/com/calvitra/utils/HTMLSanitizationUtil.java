/*
 * Cleans user input of HTML: sanitize strips every tag and escapes the rest as HTML text;
 * reverseSanitizeEmail turns that escaping back into plain characters for email addresses.
 * Both return null for null.
 */
package com.calvitra.utils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Safelist;

public class HTMLSanitizationUtil {

    private static final Document.OutputSettings OUTPUT = new Document.OutputSettings().prettyPrint(false);

    private HTMLSanitizationUtil() {
    }

    public static String sanitize(String text) {
        return text == null ? null : Jsoup.clean(text, "", Safelist.none(), OUTPUT);
    }

    public static String reverseSanitizeEmail(String email) {
        return email == null ? null : Parser.unescapeEntities(email, false);
    }
}
