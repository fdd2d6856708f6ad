/*
 * Carries one adverb annotation found in scanned text as a mutable value, with its span, text,
 * issue type, display styling and hint. All nine fields are filled once from an Adverb. Afterwards
 * only position, text and styling can be changed through setters.
 */
package com.calvitra.domain.dto;

import com.calvitra.domain.scanresult.AbstractAnnotationType;
import com.calvitra.domain.scanresult.Adverb;
import com.calvitra.domain.scanresult.IAnnotatedText;

import java.util.Locale;

public class AdverbDTO extends AbstractAnnotationType implements IAnnotatedText {

	private int start;
	private int end;
	private String text;
	private String issueType;
	private String legendClass;
	private String backgroundColor;
	private String hint;
	private String highlightClass;
	private String annotatedDocCommentAuthor;

	/**
	 * Each field is read from the adverb once, so later changes to the adverb are not seen here.
	 */
	public AdverbDTO(Adverb adverb) {

		this.start = adverb.getStart();
		this.end = adverb.getEnd();
		this.text = adverb.getText();
		this.issueType = adverb.getIssueType();
		this.legendClass = adverb.getLegendClass();
		this.backgroundColor = adverb.getBackgroundColor();
		this.hint = adverb.getHint();
		this.highlightClass = adverb.getHighlightClass();
		this.annotatedDocCommentAuthor = adverb.getAnnotatedDocCommentAuthor();
	}

	/**
	 * The locale is ignored, so the stored issue type is returned for every language.
	 */
	@Override
	public String getIssueType(Locale locale) {
		return issueType;
	}

	/**
	 * Returns the hint rather than the text, so printing or logging the object shows only the
	 * hint, or "null" when none was set.
	 */
	@Override
	public String toString() {
		return hint;
	}

	/**
	 * Also ignores the locale and returns the same hint as the no-argument getter.
	 */
	@Override
	public String getHint(Locale locale) {
		return getHint();
	}

	@Override
	public int getStart() {
		return start;
	}

	@Override
	public void setStart(final int start) {
		this.start = start;
	}

	@Override
	public int getEnd() {
		return end;
	}

	@Override
	public void setEnd(final int end) {
		this.end = end;
	}

	public String getText() {
		return text;
	}

	public void setText(final String text) {
		this.text = text;
	}

	@Override
	public String getIssueType() {
		return issueType;
	}

	public void setIssueType(final String IssueType) {
		this.issueType = IssueType;
	}

	@Override
	public String getLegendClass() {
		return legendClass;
	}

	@Override
	public void setLegendClass(final String LegendClass) {
		this.legendClass = LegendClass;
	}

	@Override
	public String getBackgroundColor() {
		return backgroundColor;
	}

	@Override
	public void setBackgroundColor(final String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	@Override
	public void setHint(final String Hint) {
		this.hint = Hint;
	}

	@Override
	public String getHint() {
		return hint;
	}

	@Override
	public String getHighlightClass() {
		return highlightClass;
	}

	@Override
	public void setHighlightClass(final String highlightClass) {
		this.highlightClass = highlightClass;
	}

	/**
	 * This value is set only in the constructor, since no setter exists for it.
	 */
	@Override
	public String getAnnotatedDocCommentAuthor() {
		return annotatedDocCommentAuthor;
	}
}
