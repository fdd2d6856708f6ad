/*
 * Holds one annotated span of text and the data needed to display it: the span's start and end
 * positions, its text and the full text, a main hint with heading and highlight class, lists of
 * further hints, headings, classes and authors, and tag, tooltip and script strings. Every list
 * field starts as an empty ArrayList, so a new chunk never returns a null list until a setter
 * stores one. Getters hand out the live list and setters keep the passed reference without
 * copying, so a change made through either side shows in the chunk. copy builds a new chunk from
 * another chunk and shares its lists.
 */
package com.calvitra.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines no equals or hashCode, so two chunks holding the same values are still distinct as set
 * members or map keys.
 */
public class AnnotatedTextChunk {

    private String annotationType;
    private List<String> colour;
    private List<String> backgroundColour;
    /**
     * start and end are stored as given: nothing checks that start is not past end or that either
     * lies within fullText, and both are 0 on a new chunk.
     */
    private int start;
    private int end;
    private String text;
    private String fullText;
    private String hint;
    private String hintHeading;
    private String highlightClass;
    /**
     * The four additional lists are separate objects with nothing tying their sizes together, so
     * adding to one never grows the others.
     */
    private List<String> additionalHints;
    private List<String> additionalHintHeadings;
    private List<String> additionalHighlightClass;
    private List<String> additionalDocCommentAuthor;
    /**
     * startTag and endTag start null, while markedUpQtip starts non-null, so on a new chunk only
     * markedUpQtip can be used in string operations without a null check.
     */
    private String startTag = null;
    private String endTag = null;
    /**
     * Starts at 0, so a new chunk cannot be told apart from one whose entry number was set to 0.
     */
    private int mapEntryNumber = 0;
    private String markedUpQtip = "";
    private String annotatedDocCommentAuthor;
    private String javascript;
    /**
     * The only list that copy does not carry over, so a copy keeps its own empty hints list.
     */
    private List<Hint> hints;

    /**
     * Allocates every list so callers can add to them at once; the String fields other than
     * markedUpQtip stay null until set.
     */
    public AnnotatedTextChunk() {
        colour = new ArrayList<>();
        backgroundColour = new ArrayList<>();
        additionalHints = new ArrayList<>();
        additionalHighlightClass = new ArrayList<>();
        additionalHintHeadings = new ArrayList<>();
        additionalDocCommentAuthor = new ArrayList<>();
        hints = new ArrayList<>();
    }

    /**
     * Returns a shallow copy of the specified AnnotatedTextChunk. The list fields
     * are shared with the original and the hints are not copied.
     * 
     * @param original the AnnotatedTextChunk to be copied
     * 
     * @return copy of the AnnotatedTextChunk
     */
    public AnnotatedTextChunk copy(AnnotatedTextChunk original) {
        // The result depends only on the argument, never on the instance copy is called on, and a
        // null argument fails with a NullPointerException on the first getter. The empty lists
        // made by this constructor are replaced below by the original's references.
        AnnotatedTextChunk x = new AnnotatedTextChunk();
        x.setAnnotationType(original.getAnnotationType());
        // From here on the copy and the original share this list, so adding a colour to one adds
        // it to the other; the same holds for the other list setters below.
        x.setColour(original.getColour());
        x.setBackgroundColour(original.getBackgroundColour());
        x.setStart(original.getStart());
        x.setEnd(original.getEnd());
        x.setText(original.getText());
        x.setFullText(original.getFullText());
        x.setHint(original.getHint());
        x.setHintHeading(original.getHintHeading());
        x.setHighlightClass(original.getHighlightClass());
        // The four additional lists are shared the same way, so their sizes stay in step between
        // original and copy because they are the same objects.
        x.setAdditionalHints(original.getAdditionalHints());
        x.setAdditionalHintHeadings(original.getAdditionalHintHeadings());
        x.setAdditionalHighlightClass(original.getAdditionalHighlightClass());
        x.setAdditionalDocCommentAuthor(original.getAdditionalDocCommentAuthor());
        x.setStartTag(original.getStartTag());
        x.setEndTag(original.getEndTag());
        x.setMapEntryNumber(original.getMapEntryNumber());
        x.setMarkedUpQtip(original.getMarkedUpQtip());
        x.setAnnotatedDocCommentAuthor(original.getAnnotatedDocCommentAuthor());
        x.setJavascript(original.getJavascript());

        // hints was never set, so it is still the empty list the constructor made, whatever the
        // original holds.
        return x;
    }

    /**
     * @return the annotationType
     */
    public String getAnnotationType() {
        return annotationType;
    }

    /**
     * @param annotationType the annotationType to set
     */
    public void setAnnotationType(final String annotationType) {
        this.annotationType = annotationType;
    }

    /**
     * @return the colour
     */
    public List<String> getColour() {
        // Returns the live list, not a copy; changes through it alter this chunk and any chunk
        // sharing the list through copy.
        return colour;
    }

    /**
     * @param colour the colour to set
     */
    public void setColour(final List<String> colour) {
        // Stores the reference as passed, so a null here makes getColour return null instead of an
        // empty list.
        this.colour = colour;
    }

    /**
     * @return the backgroundColour
     */
    public List<String> getBackgroundColour() {
        return backgroundColour;
    }

    /**
     * @param backgroundColour the backgroundColour to set
     */
    public void setBackgroundColour(final List<String> backgroundColour) {
        this.backgroundColour = backgroundColour;
    }

    /**
     * @return the start
     */
    public int getStart() {
        return start;
    }

    /**
     * @param start the start to set
     */
    public void setStart(final int start) {
        this.start = start;
    }

    /**
     * @return the end
     */
    public int getEnd() {
        return end;
    }

    /**
     * @param end the end to set
     */
    public void setEnd(final int end) {
        this.end = end;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @param text the text to set
     */
    public void setText(final String text) {
        this.text = text;
    }

    /**
     * @return the fullText
     */
    public String getFullText() {
        return fullText;
    }

    /**
     * @param fullText the fullText to set
     */
    public void setFullText(final String fullText) {
        this.fullText = fullText;
    }

    /**
     * @return the hint
     */
    public String getHint() {
        return hint;
    }

    /**
     * @param hint the hint to set
     */
    public void setHint(final String hint) {
        this.hint = hint;
    }

    /**
     * @return the hintHeading
     */
    public String getHintHeading() {
        return hintHeading;
    }

    /**
     * @param hintHeading the hintHeading to set
     */
    public void setHintHeading(final String hintHeading) {
        this.hintHeading = hintHeading;
    }

    /**
     * @return the highlightClass
     */
    public String getHighlightClass() {
        return highlightClass;
    }

    /**
     * @param highlightClass the highlightClass to set
     */
    public void setHighlightClass(final String highlightClass) {
        this.highlightClass = highlightClass;
    }

    /**
     * @return the additionalHints
     */
    public List<String> getAdditionalHints() {
        return additionalHints;
    }

    /**
     * @param additionalHints the additionalHints to set
     */
    public void setAdditionalHints(final List<String> additionalHints) {
        this.additionalHints = additionalHints;
    }

    /**
     * @return the additionalHintHeadings
     */
    public List<String> getAdditionalHintHeadings() {
        return additionalHintHeadings;
    }

    /**
     * @param additionalHintHeadings the additionalHintHeadings to set
     */
    public void setAdditionalHintHeadings(final List<String> additionalHintHeadings) {
        this.additionalHintHeadings = additionalHintHeadings;
    }
    
    /**
     * @return the additionalHighlightClass
     */
    public List<String> getAdditionalHighlightClass() {
        return additionalHighlightClass;
    }

    /**
     * @param additionalHighlightClass the additionalHighlightClass to set
     */
    public void setAdditionalHighlightClass(final List<String> additionalHighlightClass) {
        this.additionalHighlightClass = additionalHighlightClass;
    }
    
    /**
     * @return the additionalDocCommentAuthor
     */
    public List<String> getAdditionalDocCommentAuthor() {
        return additionalDocCommentAuthor;
    }

    /**
     * @param additionalDocCommentAuthor the additionalDocCommentAuthor to set
     */
    public void setAdditionalDocCommentAuthor(final List<String> additionalDocCommentAuthor) {
        this.additionalDocCommentAuthor = additionalDocCommentAuthor;
    }

    /**
     * @return the startTag
     */
    public String getStartTag() {
        return startTag;
    }

    /**
     * @param startTag the startTag to set
     */
    public void setStartTag(final String startTag) {
        this.startTag = startTag;
    }

    /**
     * @return the endTag
     */
    public String getEndTag() {
        return endTag;
    }

    /**
     * @param endTag the endTag to set
     */
    public void setEndTag(final String endTag) {
        this.endTag = endTag;
    }

    /**
     * @return the mapEntryNumber
     */
    public int getMapEntryNumber() {
        return mapEntryNumber;
    }

    /**
     * @param mapEntryNumber the mapEntryNumber to set
     */
    public void setMapEntryNumber(final int mapEntryNumber) {
        this.mapEntryNumber = mapEntryNumber;
    }

    /**
     * @return the markedUpQtip
     */
    public String getMarkedUpQtip() {
        return markedUpQtip;
    }

    /**
     * @param markedUpQtip the markedUpQtip to set
     */
    public void setMarkedUpQtip(final String markedUpQtip) {
        this.markedUpQtip = markedUpQtip;
    }

    /**
     * @return the annotatedDocCommentAuthor
     */
    public String getAnnotatedDocCommentAuthor() {
        return annotatedDocCommentAuthor;
    }

    /**
     * @param annotatedDocCommentAuthor the annotatedDocCommentAuthor to set
     */
    public void setAnnotatedDocCommentAuthor(final String annotatedDocCommentAuthor) {
        this.annotatedDocCommentAuthor = annotatedDocCommentAuthor;
    }

    /**
     * @return the javascript
     */
    public String getJavascript() {
        return javascript;
    }

    /**
     * @param javascript the javascript to set
     */
    public void setJavascript(final String javascript) {
        this.javascript = javascript;
    }

    /**
     * @return the hints
     */
    public List<Hint> getHints() {
        return hints;
    }

    /**
     * @param hints the hints to set
     */
    public void setHints(final List<Hint> hints) {
        // Replaces the list this chunk uses; later changes to the passed list show up through
        // getHints.
        this.hints = hints;
    }

}
