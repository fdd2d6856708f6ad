/*
 * Adds review comments to a WordprocessingML (.docx) document at the character ranges reported by
 * a text analysis, and also builds simple documents from plain text. Both annotation entry points
 * load the package, make sure a comments part exists, and look up each analysed paragraph by its
 * 1-based index among the collected P and Tr elements. They skip paragraphs whose text no longer
 * matches the analysis. For each issue they measure the paragraph's runs as cumulative text
 * offsets, find the runs holding the issue's start and end, split those runs so the issue text
 * stands alone, and wrap it with a comment range start, range end and reference. Runs are
 * collected again for every issue because each insertion changes the paragraph's content list.
 */
package com.calvitra.utils;

import com.google.common.collect.Lists;
import com.calvitra.domain.AnnotatedTextChunk;
import com.calvitra.domain.HighlightedSentence;
import com.calvitra.domain.ScanType;
import com.calvitra.domain.docx.CommentInfo;
import com.calvitra.domain.scanresult.IAnnotatedText;
import com.calvitra.domain.scanresult.ParagraphStats;
import com.calvitra.domain.scanresult.WatchWord;
import com.calvitra.exceptions.DocumentAnnotationException;
import com.calvitra.exceptions.DocumentParseException;

import jakarta.xml.bind.JAXBElement;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.docx4j.Docx4J;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.mce.AlternateContent;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.vml.CTTextbox;
import org.docx4j.vml.VmlShapeElements;
import org.docx4j.wml.CTSmartTagRun;
import org.docx4j.wml.Comments;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.Pict;
import org.docx4j.wml.R;
import org.docx4j.wml.RunDel;
import org.docx4j.wml.RunIns;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ResourceLoader;

/**
 * Holds only static members and constants; the annotation methods change the loaded document tree
 * in place and then save it.
 */
public class DocxUtils {

	/**
	 * Shared WML object factory; initCommentsPart uses it to create an empty Comments element when
	 * the document has none.
	 */
	static ObjectFactory factory = Context.getWmlObjectFactory();
	private static final Logger LOGGER = LoggerFactory.getLogger(DocxUtils.class);
	/**
	 * Space attribute set on every rewritten Text, so the leading and trailing spaces left at
	 * split points are kept when the document is saved.
	 */
	private static final String PRESERVE = "preserve";

	/**
	 * Regex matching trailing whitespace
	 */
	private static final String REGEX = "\\s*$";

	/**
	 * Leading tabs that getText removes when trimLeadingTabs is true.
	 */
	private static final String LEADING_TABS_REGEX = "^\\t*";

	/**
	 * Replacement for curly single quotes
	 */
	private static final String SINGLE_QUOTE_REPLACEMENT = "'";
	/**
	 * Regex used to find trailing whitespace
	 */
	private static final String TRAILING_WHITESPACE_REGEX = "\\s$";
	/**
	 * Escaped pipe sequence removed from paragraph text before comparison
	 */
	private static final String PIPE_CHARACTER = "\\|";
	/**
	 * Non Breaking Space
	 */
	private static final char NON_BREAKING_SPACE = 0x00A0; // non-breaking space

	/**
	 * Not instantiable; every member is static.
	 */
	private DocxUtils() {
	}

	/**
	 * Writes the annotated copy to a temporary file named from name. Issues come from
	 * HighlightedSentence objects, whose chunks are first merged by getNormalizedTerms. A load
	 * failure becomes DocumentParseException, and a start run inside an inserted tracked change
	 * aborts with DocumentAnnotationException. The temp file is created before parsing and is
	 * deleted again when these are thrown.
	 */
	public static File createDocxWithAnnotationsFile(InputStream docIn, String name, List<HighlightedSentence> paras)
			throws IOException, DocumentParseException, DocumentAnnotationException, Docx4JException {
		// The output file is limited to its owner before any content is written to it.
		File docOut = File.createTempFile(name, ".docx");
		FileUtils.setFilePermissionsToOwnerOnly(docOut);
		// Mismatches are collected here and written to the log in the finally block, so they are
		// reported even when a later paragraph throws.
		List<String> unsuitableParagraphs = new ArrayList<>();
		WordprocessingMLPackage wordMLPackage;
		try {
			Comments comments;
			try {
				// load the docx file
				wordMLPackage = Docx4J.load(docIn);
				// get the document comment part
				comments = initCommentsPart(wordMLPackage);
			} catch (Exception e1) {
				// The original cause is not kept: a stream that docx4j cannot read and a failure
				// to set up comments are reported the same way.
				throw new DocumentParseException();
			}

			// The search adds each match after its children, so a table row follows its own
			// paragraphs in this list; paragraphIndex is 1-based into this mixed list.
			List docParagraphs = getAllElementsFromObject(wordMLPackage.getMainDocumentPart(), P.class, Tr.class);
			if (docParagraphs.isEmpty()) // document is invalid for processing
				throw new DocumentParseException();

			for (int i = 0; i < paras.size(); i++) {
				// get the paragraph with all issues
				HighlightedSentence hlPara = paras.get(i);
				// analysed paragraph text without trailing whitespace
				String hlParaText = hlPara.originalSentence.replaceAll(REGEX, "");

				// get actual P object from the original doc
				P p = (P) docParagraphs.get(hlPara.paragraphIndex - 1);

				// preprocess the docx paragraph
				preprocessDocParagraph(p);

				// paragraphs that differ from the analysed text are only logged, not annotated
				if (!isDocParagraphSuitable(p, hlParaText)) {

					// Second comparison before logging: the document text is normalised, the
					// escaped pipe sequence and over-long tokens are removed, and the result is
					// compared again. The paragraph is skipped either way; only the log entry
					// depends on this result.
					String pWithLongWordsRemoved = encodeParagraphText(getText(p, false)).replace(PIPE_CHARACTER, "");
					pWithLongWordsRemoved = removeLongCharacterStrings(pWithLongWordsRemoved, 500);

					if (!pWithLongWordsRemoved.trim().equals(hlParaText.trim())) {
						unsuitableParagraphs.add(name + " unsuitable paragraph, doc index " + i);
					}
					continue;
				}

				List<AnnotatedTextChunk> terms = getNormalizedTerms(hlPara);

				for (AnnotatedTextChunk t : terms) {

					// The chunk end is inclusive here, hence the +1. Trailing whitespace of the
					// match is dropped so that it does not reach into the next run.
					String searchString = hlPara.originalSentence
							.substring(t.getStart(), t.getEnd() + 1).replaceAll(REGEX, "");
					int stringIndex = t.getStart();

					// Collected again for each term because earlier terms split runs and inserted
					// comment markers into p.
					List<R> rs = getAllElementFromObject(true, p, R.class);

					// Example: runs "  ", "Hello " and "world" give lengths 0, 6 and 5, which map
					// to cumulative end offsets 0, 6 and 11.
					LinkedHashMap<R, Integer> rMap = mapRunLengths(rs);
					TreeMap<Integer, R> rMapReverse = mapTextIndexToRun(rMap);

					// now find the run that contains the characters wanted and adds a range start
					int rangeStartIndex = rMapReverse.keySet().stream().sorted()
							.filter(rr -> stringIndex < rr.intValue()).sorted().findFirst().orElse(rMapReverse.lastKey());
					R rangeStartIt = rMapReverse.get(rangeStartIndex);

					if (rangeStartIt.getParent() instanceof RunIns) { // runs in tracked changes are not supported
						throw new DocumentAnnotationException("We cannot create the annotated Document because your"
								+ " document contains tracked changes. Edit the document, accept/reject all changes,"
								+ " re-upload and try again.");
					}

					String rangeStartText = getText(rangeStartIt, false);
					// getLeadingTabs counts the tabs at the start, so this adjustment is the run's
					// leading tabs less those the matched text itself begins with.
					int rangeStartNumTabsToRemove = getLeadingTabs(rangeStartText) - getLeadingTabs(searchString);
					int searchStringLeadingTabs = getLeadingTabs(searchString);
					rangeStartText = rangeStartText.replaceAll("^\\t*", "");

					// A run begins at its end offset minus its length. For start 7 in "world" this
					// gives 7 - (11 - 5) - 0 = 1, so the match begins at index 1 of the run's
					// text.
					int indexWithinRangeStart = stringIndex - (rangeStartIndex - rMap.get(rangeStartIt))
							- rangeStartNumTabsToRemove;

					R rangeEndIt = rangeStartIt;
					String rangeEndText = rangeStartText;
					int length = -1;
					String textBetweenRanges = "";

					// the end of the string is further in the document than the starting R
					boolean endsInLaterRun = indexWithinRangeStart + rangeStartNumTabsToRemove + searchString.length() > rMap
							.get(rangeStartIt);

					// True when the match runs past the start run's length. For example, a
					// 6-character match at index 3 of "Hello " ends in "world".
					if (endsInLaterRun) {

						// The end run is found the same way, using the offset of the match's last
						// character.
						int rangeEndIndex = rMapReverse.keySet().stream().sorted()
								.filter(rr -> stringIndex + searchString.length() - 1 < rr.intValue()).findFirst()
								.orElse(rMapReverse.lastKey());
						rangeEndIt = rMapReverse.get(rangeEndIndex);
						rangeEndText = getText(rangeEndIt, false);
						int rangeEndNumTabsToRemove = getLeadingTabs(rangeEndText);
						rangeEndText = rangeEndText.replaceAll("^\\t*", "");

						// get full text of runs in between start and end runs
						textBetweenRanges = rMapReverse.keySet().stream().sorted()
								.filter(rr -> rr.intValue() > rangeStartIndex && rr.intValue() < rangeEndIndex)
								.map(t1 -> getText(rMapReverse.get(t1), false)).collect(Collectors.joining(""));
						// This is the number of the match's characters that fall inside the end
						// run: the match length, minus what the start run supplies after
						// indexWithinRangeStart, minus what the whole runs in between supply, less
						// the tab adjustments. For "lo wor" at offset 3: 6 - (6 - 3 + 0) = 3, so
						// "wor" stays in the end run.
						length = searchString.length()
								- (rangeStartText.length() - indexWithinRangeStart + textBetweenRanges.length())
								- rangeEndNumTabsToRemove - searchStringLeadingTabs;
					}

					String authorName = t.getAnnotatedDocCommentAuthor();
					String hintText;
					// Issues of the "Long Words" type get a fixed explanation instead of their own
					// hint.
					if (!t.getAnnotationType().equals("Long Words"))
						hintText = t.getHint();// used to construct the annotation for the comment
					else
						hintText = "Long Words are words with more than 3 syllables. Use shorter words with fewer syllables to improve your readability score.";
					// Markup is stripped so the comment holds plain text. "<br/>" is dropped
					// first, then every remaining tag-like span is removed non-greedily, so "Use
					// <b>short</b> words" becomes "Use short words".
					hintText = hintText.replace("<br/>", "").replace(" ?", "?").replaceAll("\\<.*?\\>", "");

					// The comment is created against the comments loaded above, with its author
					// shown as a fixed label followed by the chunk's author name.
					CommentInfo cInfo = CommentInfo.createComment(comments, "CalviTra " + authorName, hintText);

					// adds a range start for that comment before the run at index rangeStartIndex
					int rangeStartRunID = getRunIndexInParagraph(p, rangeStartIt);

					if(rangeStartIt.getParent() instanceof P.Hyperlink) { // if it is already nested of hyperlink skip inserting
						continue;
					}

	                if(rangeStartIt.getParent() instanceof CTSmartTagRun
	                        || rangeEndIt.getParent() instanceof CTSmartTagRun
	                ) {
	                    // runs inside smart tags are skipped
	                    continue;
	                }

					// End of the matched part inside the start run's text; when the match
					// continues into a later run, this is the whole rest of the run.
					int wordEndIndex = endsInLaterRun ? rangeStartText.length()
							: indexWithinRangeStart + searchString.length();

					// The match starts at the run's first character, so the range start goes
					// directly before the run and the run's text is cut down to the matched part.
					if (indexWithinRangeStart == 0) {
						p.getContent().add(rangeStartRunID, cInfo.getCommentRangeStart());
						try {
							// get text out of run from range A to B
							Text text = new Text();
							Optional<Text> opt = getAllElementFromObject(rangeStartIt, Text.class).stream().findFirst();
							if (opt.isPresent()) {
								text = opt.get();

							}
							text.setValue(rangeStartText.substring(indexWithinRangeStart, wordEndIndex));
							text.setSpace(PRESERVE);
						} catch (Exception e) {
							throw new RuntimeException("Error setting text of existing run", e);
						}
					} else {
						// create a copy of rangeStart run and set it with everything from A to B then
						// add it to p
						Text text = new Text();
						Optional<Text> opt = getAllElementFromObject(rangeStartIt, Text.class).stream().findFirst();
						if (opt.isPresent()) {
							text = opt.get();
						}
						try {
							// The original run keeps only the text before the match, for example
							// "H" for a match at index 1 of "Hello".
							text.setValue(rangeStartText.substring(0, indexWithinRangeStart));
							text.setSpace(PRESERVE);
						} catch (Exception e) {
							throw new RuntimeException("Error setting text in run", e);
						}
						try {
							// The range start goes just after the shortened run, and the copy
							// holding the match goes right after the range start. In both branches
							// the matched run therefore sits at rangeStartRunID + 1.
							rangeStartRunID = getRunIndexInParagraph(p, rangeStartIt) + 1;
							p.getContent().add(rangeStartRunID, cInfo.getCommentRangeStart());
							// The original loses its trailing tabs and the copy its leading tabs,
							// so the run's tab elements are not repeated on both sides of the
							// split.
							R copy = XmlUtils.deepCopy(rangeStartIt);
							removeRunTrailingTabs(rangeStartIt);
							removeRunLeadingTabs(copy);
							// orElseThrow requires the run to hold a Text; a run without one ends
							// in the RuntimeException below.
							Text textCopy = getAllElementFromObject(copy, Text.class).stream().findFirst().orElseThrow();
							textCopy.setSpace(PRESERVE);
							textCopy.setValue(rangeStartText.substring(indexWithinRangeStart, wordEndIndex));
							p.getContent().add(rangeStartRunID + 1, copy);
						} catch (Exception e) {
							throw new RuntimeException("Error adding comment to docx file", e);
						}
					}

					/*
					 * if start and end index are same then just add a rangeEnd right after the R
					 * otherwise just create a new R for the end section that goes from leading tabs
					 * to the ending index of the string
					 */
					if (rangeEndIt == rangeStartIt) {
						// createNewRun relies on the matched run sitting at rangeStartRunID + 1,
						// which both branches above ensure.
						createNewRun(p, rangeStartRunID, indexWithinRangeStart, searchString, rangeStartText, rangeStartIt,
								cInfo);
					} else {

						try {
							// setting rangeEnd text to only pieces wanted
							Text rangeEndTextElement = getAllElementFromObject(rangeEndIt, Text.class).stream().findFirst()
									.orElse(null);
							if (rangeEndTextElement != null) {
								// The end run is cut to its first length characters, which belong
								// to the match.
								rangeEndTextElement.setValue(rangeEndText.substring(0, length));
								rangeEndTextElement.setSpace(PRESERVE);
							}
							// The range end and then the reference follow the end run directly;
							// any leftover copy goes after them, at offset 3.
							p.getContent().add(getRunIndexInParagraph(p, rangeEndIt) + 1, cInfo.getCommentRangeEnd());
							p.getContent().add(getRunIndexInParagraph(p, rangeEndIt) + 2, cInfo.getCommentReference());
							if (rangeEndTextElement != null && rangeEndText.length() > length) {// if the endRun still has
																							// unwanted text then create a
																							// copy and add it right after
																							// the end of new comment
								R copy = XmlUtils.deepCopy(rangeEndIt);
								removeRunTrailingTabs(rangeEndIt);
								removeRunLeadingTabs(copy);
								Text text = new Text();
								Optional<Text> opt = getAllElementFromObject(copy, Text.class).stream().findFirst();
								if (opt.isPresent()) {
									text = opt.get();
								}
								text.setSpace(PRESERVE);
								text.setValue(rangeEndText.substring(length));
								// The end run's leftover text goes after the reference, outside
								// the commented range.
								p.getContent().add((getRunIndexInParagraph(p, rangeEndIt) + 3), copy);
							}
						} catch (Exception e) {
							throw new RuntimeException("Error creating new run in docx file", e);
						}
					}
				}

			}

			// Saving happens only after every paragraph is processed; if an exception is thrown,
			// the temp file is deleted instead.
			wordMLPackage.save(docOut);
		} catch (Exception e) {
			docOut.delete();
			throw e;
		} finally {
			if (!unsuitableParagraphs.isEmpty())
				unsuitableParagraphs.forEach(LOGGER::info);
		}

		return docOut;
	}

	/**
	 * In-memory variant driven by ParagraphStats. Each issue type can be switched off by its flag,
	 * and for ScanType.EDITOR the paragraph spacing and left indents are reset before saving.
	 * Unlike the file variant, chunk ends are exclusive and chunks are not merged.
	 */
	public static ByteArrayOutputStream createDocxWithAnnotations(InputStream docIn, String name,
			ScanType source, List<ParagraphStats> paragraphStats, boolean isAdverbs, boolean isHiddenVerb,
			boolean isPassiveVoice, boolean isLongSentence, boolean isVeryLongSentence, boolean isWatchword,
			boolean isGrammar)
			throws DocumentParseException, DocumentAnnotationException, Docx4JException {

		// Output is buffered in memory; the caller receives the whole saved package as bytes.
		ByteArrayOutputStream docOut = new ByteArrayOutputStream();
		List<String> unsuitableParagraphs = new ArrayList<>();
		WordprocessingMLPackage wordMLPackage;
		try {
			Comments comments;
			try {
				// load the docx file
				wordMLPackage = Docx4J.load(docIn);
				// get the document comment part
				comments = initCommentsPart(wordMLPackage);
			} catch (Exception e) {
				LOGGER.error("Error initializing comments in docx", e);
				throw new DocumentParseException();
			}

			List docParagraphs = getAllElementsFromObject(wordMLPackage.getMainDocumentPart(), P.class, Tr.class);
			if (docParagraphs.isEmpty()) // document is invalid for processing
				throw new DocumentParseException();

			for (int i = 0; i < paragraphStats.size(); i++) {

				ParagraphStats pStats = paragraphStats.get(i);

				// analysed paragraph text without trailing whitespace
				String pStatsText = pStats.getText().replaceAll(REGEX, "");

				// get actual P object from the original doc
				P p;
				try {

					// paragraphIndex is 1-based. An index outside the list, or an entry that is
					// not a P, ends in the RuntimeException below.
					p = (P) docParagraphs.get(pStats.getParagraphIndex() - 1);

					// preprocess the docx paragraph
					preprocessDocParagraph(p);
				} catch (Exception e) {
					throw new RuntimeException("Error preprocessing docx para", e);
				}

				if (!isDocParagraphSuitable(p, pStatsText)) {

					String pWithLongWordsRemoved = encodeParagraphText(getText(p, false)).replace(PIPE_CHARACTER, "");
					pWithLongWordsRemoved = removeLongCharacterStrings(pWithLongWordsRemoved, 500);

					if (!pWithLongWordsRemoved.trim().equals(pStatsText.trim())) {
						unsuitableParagraphs.add(name + " unsuitable paragraph, doc index " + i);
					}
					continue;
				}

				// One chunk per issue, in the order the issues are listed.
				List<AnnotatedTextChunk> terms = getAllTerms(pStats);

				for (AnnotatedTextChunk t : terms) {

					// skip disabled issue types and comments authored as "(S)"
					if (t.getAnnotationType().equals("Adverb") && !isAdverbs
							|| t.getAnnotationType().equals("Long Sentence") && !isLongSentence
							|| t.getAnnotationType().equals("Passive Voice") && !isPassiveVoice
							|| t.getAnnotationType().equals("Hidden Verb") && !isHiddenVerb
							|| t.getAnnotationType().equals("Very Long Sentence") && !isVeryLongSentence
							|| t.getAnnotationType().equals("WatchWord") && !isWatchword
							|| t.getAnnotationType().equals("Grammar") && !isGrammar
							|| t.getAnnotatedDocCommentAuthor().equalsIgnoreCase("(S)")) {
						continue;
					}

					// The end offset is exclusive here, so there is no +1 as in the file variant.
					String searchString = pStats.getText().substring(t.getStart(), t.getEnd()).replaceAll(REGEX, "");

					int stringIndex = t.getStart();

					List<R> rs = getAllElementFromObject(true, p, R.class);

					LinkedHashMap<R, Integer> rMap = mapRunLengths(rs);
					TreeMap<Integer, R> rMapReverse = mapTextIndexToRun(rMap);

					// now find the run that contains the characters wanted and adds a range start
					int rangeStartIndex = rMapReverse.keySet().stream().sorted()
							.filter(rr -> stringIndex < rr.intValue()).sorted().findFirst().orElse(rMapReverse.lastKey());
					R rangeStartIt = rMapReverse.get(rangeStartIndex);

					if (rangeStartIt.getParent() instanceof RunIns) { // runs in tracked changes are not supported
	                    throw new DocumentAnnotationException("We cannot create the annotated Document because your "
	                        + "document contains tracked changes. Edit the document, accept/reject all changes, "
	                        + "re-upload and try again.");
					}

					/*
					 * leading tabs of the starting run, relative to the search string, are removed
					 */
					String rangeStartText = getText(rangeStartIt, false);
					int rangeStartNumTabsToRemove = getLeadingTabs(rangeStartText) - getLeadingTabs(searchString);
					int searchStringLeadingTabs = getLeadingTabs(searchString);
					rangeStartText = rangeStartText.replaceAll("^\\t*", "");

					// Same offset conversion as in the file variant: the start offset minus the
					// point where the run begins, less the tab adjustment.
					int indexWithinRangeStart = stringIndex - (rangeStartIndex - rMap.get(rangeStartIt))
							- rangeStartNumTabsToRemove;

					R rangeEndIt = rangeStartIt;
					String rangeEndText = rangeStartText;
					int length = -1;
					String textBetweenRanges = "";

					// the end of the string is further in the document than the starting R
					boolean endsInLaterRun = indexWithinRangeStart + rangeStartNumTabsToRemove + searchString.length() > rMap
							.get(rangeStartIt);

					if (endsInLaterRun) {

						int rangeEndIndex = rMapReverse.keySet().stream().sorted()
								.filter(rr -> stringIndex + searchString.length() - 1 < rr.intValue()).findFirst()
								.orElse(rMapReverse.lastKey());
						rangeEndIt = rMapReverse.get(rangeEndIndex);
						rangeEndText = getText(rangeEndIt, false);
						int rangeEndNumTabsToRemove = getLeadingTabs(rangeEndText);
						rangeEndText = rangeEndText.replaceAll("^\\t*", "");

						// get full text of runs in between start and end runs
						textBetweenRanges = rMapReverse.keySet().stream().sorted()
								.filter(rr -> rr.intValue() > rangeStartIndex && rr.intValue() < rangeEndIndex)
								.map(t1 -> getText(rMapReverse.get(t1), false)).collect(Collectors.joining(""));
						// Same end-run length calculation as in the file variant.
						length = searchString.length() - (rangeStartText.length() - indexWithinRangeStart + textBetweenRanges.length())
								- rangeEndNumTabsToRemove - searchStringLeadingTabs;
					}

					String authorName = t.getAnnotatedDocCommentAuthor();
					String hintText;
					if (!t.getAnnotationType().equals("Long Words"))
						hintText = t.getHint();// used to construct the annotation for the comment
					else
						hintText = "Long Words are words with more than 3 syllables. Use shorter words with fewer syllables to improve your readability score.";
					hintText = hintText.replace("<br/>", "").replace(" ?", "?").replaceAll("\\<.*?\\>", "");

					CommentInfo cInfo = CommentInfo.createComment(comments, "CalviTra " + authorName, hintText);

					// adds a range start for that comment before the run at index rangeStartIndex
					int rangeStartRunID = getRunIndexInParagraph(p, rangeStartIt);

					if(rangeStartIt.getParent() instanceof P.Hyperlink) { // if it is already nested of hyperlink skip inserting
						continue;
					}

	                if(rangeStartIt.getParent() instanceof CTSmartTagRun
	                        || rangeEndIt.getParent() instanceof CTSmartTagRun
	                ) {
	                    // runs inside smart tags are skipped
	                    continue;
	                }

					int wordEndIndex = endsInLaterRun ? rangeStartText.length()
							: indexWithinRangeStart + searchString.length();

					if (indexWithinRangeStart == 0) {
						p.getContent().add(rangeStartRunID, cInfo.getCommentRangeStart());
						try {
							// get text out of run from range A to B
							Text text = new Text();
							Optional<Text> opt = getAllElementFromObject(rangeStartIt, Text.class).stream().findFirst();
							if (opt.isPresent()) {
								text = opt.get();

							}
							text.setValue(rangeStartText.substring(indexWithinRangeStart, wordEndIndex));
							text.setSpace(PRESERVE);
						} catch (Exception e) {
							throw new RuntimeException("Error setting run text in docx", e);
						}
					} else {
						// create a copy of rangeStart run and set it with everything from A to B then
						// add it to p
						Text text = new Text();
						Optional<Text> opt = getAllElementFromObject(rangeStartIt, Text.class).stream().findFirst();
						if (opt.isPresent()) {
							text = opt.get();
						}
						try {
							text.setValue(rangeStartText.substring(0, indexWithinRangeStart));
							text.setSpace(PRESERVE);
						} catch (Exception e) {
							throw new RuntimeException("Error setting run text in docx", e);
						}
						try {
							rangeStartRunID = getRunIndexInParagraph(p, rangeStartIt) + 1;
							p.getContent().add(rangeStartRunID, cInfo.getCommentRangeStart());
							R copy = XmlUtils.deepCopy(rangeStartIt);
							removeRunTrailingTabs(rangeStartIt);
							removeRunLeadingTabs(copy);
							Text copyText = getAllElementFromObject(copy, Text.class).stream().findFirst().orElseThrow();
							copyText.setSpace(PRESERVE);
							// numChars is the match length inside the start run, so this substring
							// equals substring(indexWithinRangeStart, wordEndIndex).
							int numChars = wordEndIndex - indexWithinRangeStart;
							copyText.setValue(rangeStartText.substring(indexWithinRangeStart, indexWithinRangeStart + numChars));
							p.getContent().add(rangeStartRunID + 1, copy);
						} catch (Exception e) {
							throw new RuntimeException("Error adding comments to docx", e);
						}
					}

					// if start and end index are same then just add a rangeEnd right after the R
					// otherwise just create a new R for the end section that goes from leading tabs
					// to the ending index of the string
					if (rangeEndIt == rangeStartIt) {
						createNewRun(p, rangeStartRunID, indexWithinRangeStart, searchString, rangeStartText, rangeStartIt,
								cInfo);
					} else {

						try {
							// setting rangeEnd text to only pieces wanted
							Text rangeEndTextElement = getAllElementFromObject(rangeEndIt, Text.class).stream()
									.findFirst().orElse(null);
							if (rangeEndTextElement != null) {
								rangeEndTextElement.setValue(rangeEndText.substring(0, length));
								rangeEndTextElement.setSpace(PRESERVE);
							}
							// Looked up once; the range end, the reference and any leftover copy
							// go at +1, +2 and +3 after the end run.
							int runIndex = getRunIndexInParagraph(p, rangeEndIt);
							p.getContent().add(runIndex + 1, cInfo.getCommentRangeEnd());
							p.getContent().add(runIndex + 2, cInfo.getCommentReference());
							if (rangeEndTextElement != null && rangeEndText.length() > length) { // if the endRun still has
																							// unwanted text then create a
																							// copy and add it right after
																							// the end of new comment
								R copy = XmlUtils.deepCopy(rangeEndIt);
								removeRunTrailingTabs(rangeEndIt);
								removeRunLeadingTabs(copy);
								Optional<Text> optText = getAllElementFromObject(copy, Text.class).stream().findFirst();
								Text copyText = optText.orElseGet(Text::new);
								copyText.setSpace(PRESERVE);
								copyText.setValue(rangeEndText.substring(length));
								p.getContent().add(runIndex + 3, copy);
							}
						} catch (Exception e) {
							throw new RuntimeException("Error adding comments to docx", e);
						}

					}

				}

			}
		} finally {
			if (!unsuitableParagraphs.isEmpty())
				unsuitableParagraphs.forEach(LOGGER::info);
		}

		// Only editor scans get the spacing reset; other sources keep the document's own paragraph
		// formatting.
		if (source == ScanType.EDITOR) {
			// formatting the output docx for document editor
			formatParasForDocumentEditorDocx(wordMLPackage); // removing unexpected white
			// spaces on the left
		}

		wordMLPackage.save(docOut);
		return docOut;

	}

	/**
	 * Sets spacing before, spacing after and the left indent of each paragraph to zero, but only
	 * where those settings already exist; nothing is added to paragraphs that lack them.
	 * Paragraphs nested inside another P are not reached, because the search does not descend into
	 * a P it has found.
	 */
	public static void formatParasForDocumentEditorDocx(WordprocessingMLPackage wordMLPackage) {
		List<P> paragraphs = getAllElementFromObject(wordMLPackage.getMainDocumentPart(), P.class);

		for (Object ob : paragraphs) {
			if (ob instanceof P) {
				// reset spacing before/after and left indent for the document editor
				P paragraph = (P) ob;
				PPr ppr = paragraph.getPPr();
				if (ppr == null)
					continue;
				PPrBase.Spacing spaces = ppr.getSpacing();
				PPrBase.Ind ind = ppr.getInd();
				if (spaces != null) {
					spaces.setBefore(BigInteger.valueOf(0));
					spaces.setAfter(BigInteger.valueOf(0));
				}
				if (ind != null)
					ind.setLeft(BigInteger.valueOf(0));

			}
		}

	}

	/**
	 * Treats each Point as an interval, with x as the start and y as the end, and reports whether
	 * child lies wholly inside parent, edges included. For example, (2,5) is within (0,9), but
	 * (2,10) is not.
	 */
	static boolean isPointWithinPoint(Point child, Point parent) {
		return parent.x <= child.x && parent.y >= child.y;
	}

	/**
	 * Orders the sentence's start tags by start offset and merges groups of back-to-back chunks
	 * through normalizeTerms. A chunk lying inside the previously kept chunk is still returned,
	 * but it never starts or joins a contiguous group.
	 */
	public static List<AnnotatedTextChunk> getNormalizedTerms(HighlightedSentence pi) {

		List<AnnotatedTextChunk> terms = new ArrayList<>();

		TreeMap<Integer, AnnotatedTextChunk> orderedTerms = new TreeMap<>();

		// Null slots are skipped. Tags that share a start offset overwrite each other, so only the
		// last one survives.
		for (int x = 0; x < pi.startTags.length; x++) {
			if (pi.startTags[x] != null) {
				orderedTerms.put(pi.startTags[x].getStart(), pi.startTags[x]);
			}
		}

		// track contiguous terms, normalize them at the end
		List<AnnotatedTextChunk> contiguousTerms = new ArrayList<>();
		// (-2,-2) cannot contain any real chunk and is not adjacent to one starting at 0, so the
		// first chunk always starts fresh.
		Point previousPoint = new Point(-2, -2);
		AnnotatedTextChunk previousTerm = null;

		for (AnnotatedTextChunk thisTerm : orderedTerms.values()) {

			Point thisPoint = new Point(thisTerm.getStart(), thisTerm.getEnd());

			/*
			 * is this point inside previous point?
			 */
			if (!isPointWithinPoint(thisPoint, previousPoint)) {

				terms.add(thisTerm);

				/*
				 * if these points are contiguous, push out to array for normalization later
				 */
				if (previousPoint.y + 1 == thisTerm.getStart()) {

					if (contiguousTerms.isEmpty())
						contiguousTerms.add(previousTerm);

					contiguousTerms.add(thisTerm);

				} else {

					// A gap closes the current group; normalizeTerms merges it and clears the
					// list.
					normalizeTerms(terms, contiguousTerms);

				}

				previousPoint = thisPoint;
				previousTerm = thisTerm;
			} else {

				terms.add(thisTerm);

			}

		}

		// Flushes the group that reached the last chunk.
		normalizeTerms(terms, contiguousTerms);

		return terms;

	}

    /**
     * Builds one chunk per issue, copying offsets, author and type. Watch-word issues get a
     * composed hint instead of a localised one. For example, pattern "asap", groups "Jargon" and
     * "Style", an empty description and the suggestion "soon" give "'asap' (Jargon, Style) - No
     * description available", a blank line, "Change To Suggestions:" and "soon", each line ending
     * in a newline.
     */
    public static List<AnnotatedTextChunk> getAllTerms(ParagraphStats p) {

        List<AnnotatedTextChunk> terms = new ArrayList<>();

        /*
         * one chunk per issue of the paragraph
         */
        for (IAnnotatedText issue : p.getIssues()) {
            AnnotatedTextChunk term = new AnnotatedTextChunk();
            term.setStart(issue.getStart());
            term.setEnd(issue.getEnd());
            term.setAnnotatedDocCommentAuthor(issue.getAnnotatedDocCommentAuthor());
            term.setAnnotationType(issue.getIssueType());
            StringBuilder hint = new StringBuilder();
            // The type check ignores case, and issues of this type must be WatchWord instances or
            // the casts below fail.
            if (!issue.getIssueType().equalsIgnoreCase("WatchWord")) {
                hint.append(issue.getHint(p.getLocale()));
            } else {
                List<String> cats = Arrays.asList(((WatchWord) issue).getGroup());
                hint.append("'").append(((WatchWord) issue).getPattern()).append("' ").append("(").append(cats.stream().map(Object::toString).collect(Collectors.joining(", "))).append(") - ");
                if (((WatchWord) issue).getDescription().trim().equals("")) {
                    hint.append("No description available\n");
                } else {
                    hint.append(((WatchWord) issue).getDescription()).append("\n");
                }

                // A null or empty suggestion list adds no suggestions section.
                Optional<List<String>> changeTo = Optional.ofNullable(((WatchWord) issue).getChangeTo());

                if (changeTo.isPresent() && !(changeTo.get().isEmpty())) {
                    hint.append("\nChange To Suggestions:\n");
                    for (String changeToSuggestion : changeTo.get()) {
                        hint.append(changeToSuggestion).append("\n");
                    }
                }
            }
            term.setHint(String.valueOf(hint));
            terms.add(term);
        }
        return terms;
    }

	/**
	 * Merges a group of contiguous chunks in place, then empties the group. For each position, a
	 * forward pass stretches that chunk's end over later chunks that have the same hint (removing
	 * them from terms) or that list its hint among their additional hints. A backward pass
	 * stretches its start over earlier chunks that list its hint. For example, chunks [0,4] and
	 * [5,9] both hinted "h" become one chunk [0,9], and the second is dropped from terms.
	 */
	public static void normalizeTerms(List<AnnotatedTextChunk> terms, List<AnnotatedTextChunk> contiguousTerms) {

		if (!contiguousTerms.isEmpty()) {

			AnnotatedTextChunk fullTerm;
			for (int i = 0; i < contiguousTerms.size(); i++) {

				fullTerm = null;

				// starting at the contiguous term, pull in all later contiguous terms that are
				// the same
				for (int j = i; j < contiguousTerms.size(); j++) {

					AnnotatedTextChunk t = contiguousTerms.get(j);

					// Chunks without a type are passed over in both directions.
					if (t.getAnnotationType() == null)
						continue;

					if (fullTerm == null) {
						fullTerm = t;
					}
					// check if the types matches
					else {

						if (fullTerm.getHint().equals(t.getHint())) {
							fullTerm.setEnd(t.getEnd());
							terms.remove(t);// remove t from the original list
						}

						else {

							// This chunk stays in terms, but its range is absorbed; the loop stops
							// at the first chunk that matches neither way.
							if (t.getAdditionalHints().contains(fullTerm.getHint())) {
								fullTerm.setEnd(t.getEnd());
							} else {
								// does not fit anywhere, just exit for now
								break;
							}

						}

					}

				}

				fullTerm = null;

				// now go backwards and pull in all the AT from the previous contiguous
				// terms that are the same
				for (int j = i; j >= 0; j--) {

					AnnotatedTextChunk t = contiguousTerms.get(j);

					if (t.getAnnotationType() == null)
						continue;

					if (fullTerm == null) {
						fullTerm = t;
					} else {

						if (t.getAdditionalHints().contains(fullTerm.getHint())) {
							fullTerm.setStart(t.getStart());
							// remove the matching additional comment author and hint at the same index
							int index = t.getAdditionalHints().indexOf(fullTerm.getHint());
							t.getAdditionalDocCommentAuthor().remove(index);
							t.getAdditionalHints().remove(index);
						} else {
							// does not fit anywhere, just exit for now
							break;
						}

					}

				}

			}

			// Cleared so the caller can start the next group.
			contiguousTerms.clear();

		}

	}

	/**
	 * Returns the document's Comments. If the main document part has no comments part, one is
	 * created and attached. If the part has no readable contents, it gets a new empty Comments; a
	 * read failure is only logged.
	 */
	protected static Comments initCommentsPart(WordprocessingMLPackage wordMLPackage) throws InvalidFormatException {
		CommentsPart cp = wordMLPackage.getMainDocumentPart().getCommentsPart();
		if (cp == null) {
			cp = new CommentsPart();
			wordMLPackage.getMainDocumentPart().addTargetPart(cp);
		}

		Comments comments = null;
		try {
			comments = cp.getContents();
		} catch (Docx4JException e) {
			LOGGER.warn("Error init comments part", e);
		}

		if (comments == null) {
			comments = factory.createComments();
			cp.setJaxbElement(comments);
		}
		return comments;
	}

	/**
	 * Matches one or more tabs at the very start of the text; with ^ and no multiline flag it can
	 * match at most once.
	 */
	static Pattern leadingTabsRegex = Pattern.compile("^(\\t)+");

	/**
	 * checks text for tabs at its beginning
	 *
	 * @param text text to inspect
	 * @return number of tabs that text begins with
	 */
	private static int getLeadingTabs(String text) {
		// The pattern can only match at the start, so the match's end is the number of tabs:
		// "\t\tx" gives 2.
		Matcher m = leadingTabsRegex.matcher(text);
		return m.find() ? m.end() : 0;
	}

	/**
	 * calculate an int count of matches of regex in String text
	 *
	 * @param text  to inspect
	 * @param regex regex expression to use to match in String text
	 * @return number of matches of regex in String text
	 */
	private static int countMatches(String text, Pattern regex) {

		// Counts successive non-overlapping find() hits; with leadingTabsRegex, an empty text
		// gives 0.
		int count = 0;

		Matcher itemMatch = regex.matcher(text);

		while (itemMatch.find()) {
			count++;
		}

		return count;
	}

	/**
	 * Depth-first search returning every node whose exact class is toSearch, unwrapping
	 * JAXBElements first; subclasses do not count. A match is not searched further. When root is
	 * set, any node of root's class other than root itself is skipped together with its whole
	 * subtree, so nested paragraphs or runs of the same kind are left out. Unlike the multi-class
	 * search, AlternateContent and field instruction text get no special handling here.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getElementSkipNestedRoot(Object root, Object obj, Class<T> toSearch) {
		List<T> result = new ArrayList<>();

		if (obj instanceof JAXBElement)
			obj = ((JAXBElement<?>) obj).getValue();

		List<?> children = null;

		// Let's get all its children

		if (root == null || !(obj.getClass() == root.getClass()) || obj == root) {
			if (obj.getClass().equals(toSearch)) {
				result.add((T) obj);
			} else if (obj instanceof ContentAccessor) {
				children = ((ContentAccessor) obj).getContent();

			} else if (obj instanceof Pict) {
				children = ((Pict) obj).getAnyAndAny();

			} else if (obj instanceof VmlShapeElements) {
				children = ((VmlShapeElements) obj).getEGShapeElements();

			} else if (obj instanceof CTTextbox && (((CTTextbox) obj).getTxbxContent() != null)) {
				children = ((CTTextbox) obj).getTxbxContent().getContent();

			} else if (obj instanceof SdtElement && (((SdtElement) obj).getSdtContent() != null)) {
				children = ((SdtElement) obj).getSdtContent().getContent();

			} else if (obj instanceof RunIns) {
				children = ((RunIns) obj).getCustomXmlOrSmartTagOrSdt();

			} else if (obj instanceof RunDel) {
				children = ((RunDel) obj).getCustomXmlOrSmartTagOrSdt();
			}
		}

		if (children != null) {
			for (Object child : children) {
				result.addAll(getElementSkipNestedRoot(root, child, toSearch));
			}
		}
		return result;
	}

	/**
	 * With skipRootOfSameType, obj becomes the root whose nested look-alikes are skipped;
	 * otherwise the whole tree is searched.
	 */
	public static <T> List<T> getAllElementFromObject(boolean skipRootOfSameType, Object obj, Class<T> toSearch) {
		return getElementSkipNestedRoot(skipRootOfSameType ? obj : null, obj, toSearch);
	}

	public static <T> List<T> getAllElementFromObject(Object obj, Class<T> toSearch) {
		return getAllElementFromObject(false, obj, toSearch);
	}

	/**
	 * Searches for several classes at once over the whole tree.
	 */
	public static List getAllElementsFromObject(Object obj, Class... toSearch) {
		return getAllElementsFromObject(false, obj, toSearch);
	}

	// Searches for all instances of multiple Class at once
	public static List getAllElementsFromObject(boolean skipRootOfSameType, Object obj, Class... toSearch) {
		return getElementsSkipNestedRoot(skipRootOfSameType ? obj : null, obj, toSearch);
	}

	/**
	 * Searches for all instances of multiple Class
	 * 
	 * @param root the highest level Object to start searching from
	 * @param obj  <code>Object</code> from specified root to keep recursing in
	 *             search of the specifed Class T toSearch
	 * @param toSearch multiple Class types to search for
	 * @return List<Object> of all object elements in specified root matching one of
	 *         classes in the List toSearch Class varargs param
	 *
	 *         see getAllElementsFromObject
	 */
	public static List getElementsSkipNestedRoot(Object root, Object obj, Class... toSearch) {
		// Multi-class counterpart of getElementSkipNestedRoot. It keeps descending into matches
		// and adds each match after its descendants, so a container appears after what it
		// contains. It skips field instruction text (instrText) and follows only the fallback
		// branch of AlternateContent.
		List result = new ArrayList();

		if (root != null) {
			if (obj.getClass() == root.getClass() && obj != root) {
				return result;
			}

		}

		String qname = "";
		if (obj instanceof JAXBElement) {
			qname = ((JAXBElement) obj).getName().getLocalPart();
			obj = ((JAXBElement) obj).getValue();
		}

		if (qname.equals("instrText")) {
			return result;
		}

		List<?> children = null;

		if (obj instanceof ContentAccessor) {
			children = ((ContentAccessor) obj).getContent();

		}
		// let's descend into alternatecontent fallback

		else if (obj instanceof AlternateContent && ((AlternateContent) obj).getFallback() != null) {
			children = ((AlternateContent) obj).getFallback().getAny();

		} else if (obj instanceof Pict) {
			children = ((Pict) obj).getAnyAndAny();

			// let's descend into shapes
		} else if (obj instanceof VmlShapeElements) {
			children = ((VmlShapeElements) obj).getEGShapeElements();

		} else if (obj instanceof CTTextbox && (((CTTextbox) obj).getTxbxContent() != null)) {
			children = ((CTTextbox) obj).getTxbxContent().getContent();

		} else if (obj instanceof SdtElement && (((SdtElement) obj).getSdtContent() != null)) {
			children = ((SdtElement) obj).getSdtContent().getContent();

		} else if (obj instanceof RunIns) {
			children = ((RunIns) obj).getCustomXmlOrSmartTagOrSdt();

		} else if (obj instanceof RunDel) {
			children = ((RunDel) obj).getCustomXmlOrSmartTagOrSdt();
		}

		if (children != null) {
			for (Object child : children) {
				result.addAll(getElementsSkipNestedRoot(root, child, toSearch));
			}
		}

		// Exact class comparison, as in the single-class search; the node joins the result after
		// its children.
		if (Arrays.asList(toSearch).contains(obj.getClass()))
			result.add(obj);
		return result;

	}

	/**
	 * Concatenates the values of all Text elements under the object, plus one tab character for
	 * each Tab element, in document order. Runs or paragraphs nested inside the object's own type
	 * are not counted, because the object is the skip root. trimLeadingTabs drops tabs at the
	 * start of the result only, not spaces.
	 */
	static String getText(Object runOrPara, boolean trimLeadingTabs) {
		// ALL the Text and Tab elements under runOrPara
		List textPieces = DocxUtils.getAllElementsFromObject(true, runOrPara, Text.class, R.Tab.class);

		String r = (String) textPieces.stream().map(t -> t instanceof Text ? ((Text) t).getValue() : "\t")
				.collect(Collectors.joining());

		return trimLeadingTabs ? r.replaceAll(LEADING_TABS_REGEX, "") : r;

	}

	/**
	 * Removes the run's leading tab pieces, stopping at the first Text.
	 */
	private static void removeRunLeadingTabs(R run) {

		// ALL the Text and Tab elements under run
		List<Object> runPieces = DocxUtils.getAllElementsFromObject(true, run, Text.class, R.Tab.class);

		removeRunTabs(run, runPieces);

	}

	/**
	 * Same from the end: the piece list is reversed, so trailing tabs are removed back to the last
	 * Text.
	 */
	private static void removeRunTrailingTabs(R run) {

		// ALL the Text and Tab elements under run
		List<Object> runPieces = DocxUtils.getAllElementsFromObject(true, run, Text.class, R.Tab.class);
		removeRunTabs(run, Lists.reverse(runPieces));

	}

	/**
	 * Walks the pieces in the given order and removes each tab until the first non-tab piece. Only
	 * tabs held directly in the run's content as wrapped elements are removed.
	 */
	private static void removeRunTabs(R run, List<Object> runPieces) {
		for (Object nextPiece : runPieces) {

			if (nextPiece instanceof R.Tab) {

				/*
				 * remove the wrapped content elements whose value is this tab
				 */
				run.getContent().removeIf(obj -> obj instanceof JAXBElement<?> objCast && objCast.getValue() == nextPiece);
				continue;
			}

			break;
		}

	}

	/**
	 * Splits the first run with visible text when that text starts with whitespace. The original
	 * keeps the leading whitespace, and a copy inserted right after it gets the rest. This puts
	 * the leading whitespace in a run of its own, which mapRunLengths then counts as length 0. For
	 * example, a run "  Hello" becomes "  " followed by "Hello". Whitespace-only runs before it
	 * are left as they are.
	 */
	protected static void preprocessDocParagraph(P p) {

		List<R> rs = getAllElementFromObject(true, p, R.class);
		R splitHere = null;

		for (R r : rs) {
			String rt = getText(r, false);

			if (rt.trim().length() > 0) {
				// True when stripping leading whitespace shortens the text, that is, when the run
				// begins with a space, tab or other whitespace.
				if (rt.replaceAll("^\\s*", "").length() < rt.length()) {
					splitHere = r;
				}
				break;
			}
		}

		if (splitHere != null) {
			R copy = XmlUtils.deepCopy(splitHere);

			/*
			 * denotes non-whitespace character as splitpoint
			 */
			String originalText = getText(splitHere, true).replaceAll("\\t*$", "");

			Pattern nonWhitespacePattern = Pattern.compile("\\S");
			Matcher m = nonWhitespacePattern.matcher(originalText);
			// A match always exists: the run's text was checked to contain non-whitespace, and
			// only tabs were trimmed from it.
			m.find();
			int nonWhitespace = m.start();

			Text existingText = new Text();
			Optional<Text> opt = getAllElementFromObject(splitHere, Text.class).stream().findFirst();
			if (opt.isPresent()) {
				existingText = opt.get();
			}
			existingText.setValue(originalText.substring(0, nonWhitespace));
			existingText.setSpace(PRESERVE);

			// original keeps the leading whitespace, trailing tabs removed
			removeRunTrailingTabs(splitHere);

			// copy gets the text from the first non-whitespace character, leading tabs removed
			removeRunLeadingTabs(copy);

			Text newText = new Text();
			Optional<Text> optNewText = getAllElementFromObject(copy, Text.class).stream().findFirst();
			if (optNewText.isPresent()) {
				newText = optNewText.get();
			}
			newText.setValue(originalText.substring(nonWhitespace));
			newText.setSpace(PRESERVE);

			// Inserted after the top-level entry holding the original, which may be a wrapper when
			// the run is nested.
			p.getContent().add(getRunIndexInParagraph(p, splitHere) + 1, copy);

		}

	}

	/**
	 * Returns the position of run among the paragraph's direct content or, when the run is nested,
	 * the position of the top-level entry that contains it. Returns -1 when the run is not found
	 * at all.
	 */
	protected static int getRunIndexInParagraph(P paragraph, R run) {
		int index = paragraph.getContent().indexOf(run);
		if (index == -1) {
			int count = 0;
			for (Object child : paragraph.getContent()) {
				child = org.docx4j.XmlUtils.unwrap(child);
				// Direct R entries are not searched inside; only wrappers are checked for the
				// nested run.
				if (!(child instanceof R)) {
					List<R> subRuns = getAllElementFromObject(false, child, R.class);
					if (subRuns.contains(run)) {
						index = count;
						break;
					}
				}
				count++;
			}
		}
		return index;
	}

	/**
	 * Normalises document text for comparison: non-breaking spaces become spaces, curly single
	 * quotes become ', and one trailing whitespace character is removed, so "it’s " becomes
	 * "it's".
	 */
	public static String encodeParagraphText(String s) {
		return s.replaceAll(NON_BREAKING_SPACE + "", " ").replaceAll("[\\u2018\\u2019]", SINGLE_QUOTE_REPLACEMENT).replaceAll(TRAILING_WHITESPACE_REGEX, "");
	}

	/**
	 * True when the document paragraph's normalised text equals the analysed text after both are
	 * trimmed and have non-breaking spaces replaced. Any other difference, even inside the text,
	 * makes the paragraph unsuitable.
	 */
	public static boolean isDocParagraphSuitable(P docPara, String analysisText) {
		String docText = encodeParagraphText(getText(docPara, false)).replace(NON_BREAKING_SPACE, ' ');
		return docText.trim().equals(analysisText.replace(NON_BREAKING_SPACE, ' ').trim());
	}

	/**
	 * Drops words longer than the given length and words made of one character
	 * repeated more than 20 times.
	 */
	protected static String removeLongCharacterStrings(String s, int length) {

		// Tokens are split on plain and non-breaking spaces, and each kept token gets one trailing
		// space, so "ab  cd" becomes "ab  cd " (the empty token keeps its space). A token of 21
		// identical characters is dropped; one of 20 is kept.
		StringBuilder sBuffer = new StringBuilder();
		String[] strings = s.split("[ \\u00a0]");
		for (String string : strings) {
			if (string.length() <= length) {
				// skip words consisting of one character repeated more than 20 times
				if (!string.matches("(.)\\1{20,}")) {
					sBuffer.append(string).append(" ");
				}
			}

		}
		return sBuffer.toString();
	}

	/**
	 * Maps the accumulated end offset of each run within the paragraph text to the
	 * run.
	 */
	protected static TreeMap<Integer, R> mapTextIndexToRun(LinkedHashMap<R, Integer> rMap) {

		// Runs arrive in paragraph order, and each key is the running total of lengths up to and
		// including that run. putIfAbsent keeps the first run for a repeated total, so zero-length
		// runs that share an end offset are not mapped: lengths 0, 0 and 6 give only the keys 0
		// and 6.
		AtomicInteger run_end = new AtomicInteger(0);
		TreeMap<Integer, R> rMapReverse = new TreeMap<Integer, R>();
		rMap.forEach((k, v) -> rMapReverse.putIfAbsent(run_end.addAndGet(v), k));

		return rMapReverse;
	}

	/**
	 * Maps each run to the length of its text, in paragraph order. Until the first run with
	 * visible text, runs get 0. The first visible run is measured with its leading tabs trimmed,
	 * and later runs are measured in full, including whitespace-only ones.
	 */
	protected static LinkedHashMap<R, Integer> mapRunLengths(List<R> rs) {
		LinkedHashMap<R, Integer> rMap = new LinkedHashMap<>();
		int textLen = 0;
		for (R r : rs) {

			String rt = getText(r, textLen == 0);
			textLen += rt.trim().length();
			rMap.put(r, textLen == 0 ? 0 : rt.length());

		}

		return rMap;
	}

	/**
	 * Builds a document from text: loads the template from the classpath, adds one paragraph per
	 * CRLF-separated line (skipping empty lines), and saves it to an owner-only temp file. Lines
	 * separated by a bare newline stay in one paragraph, and any failure is rethrown unchecked.
	 */
	public static File parseStringToDocx(StringBuilder textContent, ResourceLoader resourceLoader) {

		try {

			WordprocessingMLPackage wordprocessingMLPackage = DocxUtils
					.getTemplate(resourceLoader.getResource("classpath:data/template.docx").getInputStream());
			MainDocumentPart mdp = wordprocessingMLPackage.getMainDocumentPart();
			String[] contentParagraphs = textContent.toString().split("\r\n");

			for (String contentParagraph : contentParagraphs) {
				if (!contentParagraph.isEmpty()) {
					mdp.addParagraphOfText(contentParagraph);
				}
			}
			File temp = File.createTempFile("tem-docx-file", ".docx");
			FileUtils.setFilePermissionsToOwnerOnly(temp);
			Docx4J.save(wordprocessingMLPackage, temp, 1);
			return temp;

		} catch (Exception e) {

			throw new RuntimeException(e);

		}

	}

	/**
	 * Loads the template document
	 * 
	 * @param temp the InputStream from classpath:data/template.docx
	 * @return WordprocessingMLPackage is a template with styles defined
	 * @throws Docx4JException
	 */
	public static WordprocessingMLPackage getTemplate(InputStream temp) throws Docx4JException {

		return org.docx4j.openpackaging.packages.WordprocessingMLPackage.load(temp);

	}

	/**
	 * Finishes the single-run case. The range end and reference go right after the matched run at
	 * rangeStartRunID + 1, and any text after the match moves into a copy placed after the
	 * reference. For example, matching "ell" at index 1 of "Hello" leaves "H", the matched "ell",
	 * the markers, and then "o".
	 */
	private static void createNewRun(P p, int rangeStartRunID, int indexWithinRangeStart, String searchString,
			String rangeStartText, R rangeStartIt, CommentInfo cInfo) {
		p.getContent().add(rangeStartRunID + 2, cInfo.getCommentRangeEnd());
		p.getContent().add(rangeStartRunID + 3, cInfo.getCommentReference());
		if (rangeStartText.length() > indexWithinRangeStart + searchString.length()) {
			R copy = XmlUtils.deepCopy(rangeStartIt);
			removeRunTrailingTabs(rangeStartIt);
			removeRunLeadingTabs(copy);
			Text text = new Text();
			Optional<Text> opt = getAllElementFromObject(copy, Text.class).stream().findFirst();
			if (opt.isPresent()) {
				text = opt.get();
			}
			text.setSpace(PRESERVE);
			text.setValue(rangeStartText.substring(indexWithinRangeStart + searchString.length()));
			p.getContent().add(rangeStartRunID + 4, copy);
		}

	}

}
