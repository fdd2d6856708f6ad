/*
 * Static string helpers: a percentage formatter, a whole-string regex check, a finder for
 * whole-word hits of a word in text, and a word splitter. getOccurrences calls isSubstringOf to
 * drop hits that sit inside longer words.
 */
package com.calvitra.utils;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * StringUtil is a utility class for manipulating strings.
 *
 */
public class StringUtil {

    private StringUtil() {}

    /**
     * Retrieves the  percent of a value over a certain total.
     *
     * @param value the value we want to get the percentage over a certain total
     * @param total  the total number of values
     * @return the String with the percent of value
     */
    public static String getPercentValue(double value, double total) {
        // The product is floored before the division, so any fraction of value*100 is lost; a
        // total of zero gives Infinity, or NaN when value is also zero.
        value = Math.floor(value * 100) / total / 100;
        NumberFormat format = NumberFormat.getPercentInstance();
        // The percent format multiplies its input by 100 and follows the default locale;
        // RoundingMode.UP rounds any fraction it cannot show away from zero.
        format.setRoundingMode(RoundingMode.UP);
        return format.format(value);
    }


    /**
     * <p>Test a password against a pattern to detect if complex enough.</p>
     *
     * @param pass the password to match
     * @param regex the restrictions to our password
     * @return true if matches
     */
    public static boolean passMatchRegex(String pass, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(pass);
        // matches() needs the whole password to fit the regex, not just part of it; an invalid
        // regex throws PatternSyntaxException.
        return matcher.matches();
    }


    /**
     * Retrieves the word's occurrence indexes in the given text at specified occurrence number,
     * skipping occurrences that are only part of a longer word.
     *
     * @param text the text we want to parse
     * @param word  the word we want to find
     * @param occurrence the occurrence number
     * @return the start and end index of the occurrence if found, null if not found.
     */
    public static int[] getOccurrences(String text, String word, int occurrence ) {
        Map<Integer,int[]> map = new HashMap<>();
        int counter = 0;
        int wordLength = word.length();
        // Each replacement swaps one char for one space, here and on the next line, so the text
        // keeps its length and the returned indexes still fit the caller's text.
        text = text.replaceAll("[@&.?$+,;\"()':!¿¡/-]", " ");
        text = text.replace("\u00A0"," ");
        // Example: "cat concat cat" with word "cat" hits at 0, 7 and 11; the hit at 7 widens to
        // "concat" and is skipped, so key 0 holds {0, 3} and key 1 holds {11, 14}.
        for (int i = -1; (i = text.indexOf(word, i + 1)) != -1; i++) {
            int startIndex = i;
            // Walks back to the space before the hit, or to index 0, so fullWord spans the whole
            // token holding the hit.
            while (text.charAt(startIndex) != ' ' && startIndex > 0) {
                startIndex--;
            }
            int endIndex = text.indexOf(' ', i);
            if (endIndex < 0) {
                endIndex = text.length();
            }
            String fullWord = text.substring(startIndex, endIndex);
            if (!isSubstringOf(fullWord.trim(), word)) {
                map.put(counter, new int[]{text.indexOf(word, i), i + wordLength});
                counter++;
            }
        }
        // occurrence is zero-based; an index past the last kept hit returns null.
        return map.get(occurrence);
    }

    /**
     * Checks if the string is a substring of word.
     *
     * @param longWord is the word we want to test against
     * @param string  is the string we want to test if it is a substring of the word
     * @return boolean true if substring
     */
    public static boolean isSubstringOf(String longWord, String string ) {
        // True only when longWord contains string and differs from it, so an exact match counts as
        // a whole word.
        return !longWord.equals(string)&&longWord.contains(string);
    }


    /**
     * Retrieves the words of a text, split on whitespace and punctuation.
     *
     * @param text the text we want to split
     * @return String[] as the array of words
     */
    public static String[] getWordsFromString(String text) {
        Pattern wordBreakPattern =
                Pattern.compile("[\\s@&.?$+,;\"()':!¿¡/-]+");

        text = text.replace("\u00A0"," ");
        text = text.replace("\u00A0"," ");
        // Leading separators make split yield an empty first item, which the length filter drops;
        // "Hello, world!" gives [Hello, world].
        return Arrays.stream(wordBreakPattern.split(text))
                .map(w -> w.trim().replaceAll("\\.,:;\\-$",""))
                .filter(w -> w.length() > 0)
                .collect(Collectors.toList())
                .toArray(new String[0]);

    }

}
