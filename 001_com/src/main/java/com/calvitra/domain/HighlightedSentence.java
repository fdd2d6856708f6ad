/*
 * Holds a sentence string, its hints string, an originalSentence string, a paragraph index and two
 * AnnotatedTextChunk arrays for start and end tags. Fields are public and also have getters and
 * setters, so callers can reach them either way with the same effect.
 */
package com.calvitra.domain;

public class HighlightedSentence {
    public String sentence;
    public String hints;
    public String originalSentence;
    public int paragraphIndex;
    public AnnotatedTextChunk[] startTags;
    public AnnotatedTextChunk[] endTags;

    /**
     * The paragraph index comes last, unlike the field order, so check argument positions when
     * calling; both tag arrays are kept by reference, not copied.
     */
    public HighlightedSentence(String sentence, String hints, String originalSentence, AnnotatedTextChunk[] startTags, AnnotatedTextChunk[] endTags, int paraIndex) {
        this.sentence = sentence;
        this.hints = hints;
        this.originalSentence = originalSentence;
        this.startTags = startTags;
        this.endTags = endTags;
        this.paragraphIndex = paraIndex;
    }

    public String getSentence() {
        return sentence;
    }

    public void setSentence(final String sentence) {
        this.sentence = sentence;
    }

    public String getHints() {
        return hints;
    }

    public void setHints(final String hints) {
        this.hints = hints;
    }

    public String getOriginalSentence() {
        return originalSentence;
    }

    public void setOriginalSentence(final String originalSentence) {
        this.originalSentence = originalSentence;
    }

    public int getParagraphIndex() {
        return paragraphIndex;
    }

    public void setParagraphIndex(final int paragraphIndex) {
        this.paragraphIndex = paragraphIndex;
    }

    /**
     * Returns the stored array itself, so element changes by a caller show in this object.
     */
    public AnnotatedTextChunk[] getStartTags() {
        return startTags;
    }

    public void setStartTags(final AnnotatedTextChunk[] startTags) {
        this.startTags = startTags;
    }

    public AnnotatedTextChunk[] getEndTags() {
        return endTags;
    }

    public void setEndTags(final AnnotatedTextChunk[] endTags) {
        this.endTags = endTags;
    }
}
