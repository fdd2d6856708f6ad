/*
 * Markers the Visi rewrite replies are scanned for, one character at a time. match compares the
 * characters buffered so far with the marker: equal is a full match, a proper prefix of the marker
 * is a possible match that needs more characters, anything else is no match.
 */
package com.calvitra.llm;

public enum Tags {
    START_VISI_TAG("<VISI>"),
    NEW_LINE_ASCII_ESCAPED("\\n"),
    NEW_LINE_ASCII("\n"),
    END_VISI_TAG("</VISI>");

    public enum Match {
        FULL_MATCH,
        POSSIBLE_MATCH,
        NO_MATCH
    }

    private final String tag;

    Tags(String tag) {
        this.tag = tag;
    }

    public Match match(String buffer) {
        if (tag.equals(buffer)) {
            return Match.FULL_MATCH;
        }
        return tag.startsWith(buffer) ? Match.POSSIBLE_MATCH : Match.NO_MATCH;
    }
}
