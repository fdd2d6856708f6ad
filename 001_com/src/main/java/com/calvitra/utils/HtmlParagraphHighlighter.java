/*
 * Renders a paragraph as highlighted HTML inside a Thymeleaf template. As an attribute processor,
 * it evaluates the attribute's expression to a ParagraphStats and hands that to
 * SentenceHighlighter.annotateParagraph, with every hint category on and itself as the highlight
 * strategy. It then replaces the element's body with the resulting markup. As the strategy, it
 * supplies the markup for each annotated chunk: an opening span carrying the hint classes and
 * mouse handlers that pass hint bodies, headings and classes to page script, a bare closing span,
 * and no spacer. Hints are sorted by a fixed precedence first, so every list sent to script
 * follows the same order.
 */
package com.calvitra.utils;

import com.calvitra.domain.AnnotatedTextChunk;
import com.calvitra.domain.HighlightedSentence;
import com.calvitra.domain.Hint;
import com.calvitra.domain.ITextHighlightStrategy;
import com.calvitra.domain.scanresult.IAnnotatedText;
import com.calvitra.domain.scanresult.ParagraphStats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.text.StringEscapeUtils;
import org.thymeleaf.IEngineConfiguration;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.engine.AttributeName;
import org.thymeleaf.model.IProcessableElementTag;
import org.thymeleaf.processor.element.AbstractAttributeTagProcessor;
import org.thymeleaf.processor.element.IElementTagStructureHandler;
import org.thymeleaf.standard.expression.IStandardExpression;
import org.thymeleaf.standard.expression.IStandardExpressionParser;
import org.thymeleaf.standard.expression.StandardExpressions;
import org.thymeleaf.templatemode.TemplateMode;

public class HtmlParagraphHighlighter extends AbstractAttributeTagProcessor  implements ITextHighlightStrategy  {
    private static final String ATTR_NAME = "paragraphhighlighter";
    private static final int PRECEDENCE = 10000;
    /**
     * These type strings are matched against Hint.getHintType() in reorderHints, so they must
     * equal exactly the types the hints carry.
     */
    public static final String VERY_LONG_SENTENCE = "Very Long Sentence";
    public static final String LONG_SENTENCE = "Long Sentence";
    public static final String LONG_WORD = "Long Word";
    public static final String PASSIVE_VOICE = "Passive Voice";
    public static final String HIDDEN_VERB = "Hidden Verb";
    public static final String ADVERB = "Adverb";
    public static final String WATCH_WORD = "WatchWord";

    public HtmlParagraphHighlighter(final String dialectPrefix) {
        // The arguments are, in order: HTML mode, the dialect prefix, no element-name filter, the
        // unprefixed element flag, the attribute name "paragraphhighlighter" (prefixed with the
        // dialect prefix), the precedence, and removal of the attribute once processed.
        super(TemplateMode.HTML, dialectPrefix, null, false, ATTR_NAME, true, PRECEDENCE, true);
    }

    @Override
    protected void doProcess(final ITemplateContext context, final IProcessableElementTag tag,
                             final AttributeName attributeName, final String attributeValue,
                             final IElementTagStructureHandler structureHandler) {
                             final IEngineConfiguration configuration = context.getConfiguration();
                             final IStandardExpressionParser parser = StandardExpressions.getExpressionParser(configuration);
                             final IStandardExpression expression = parser.parseExpression(context, attributeValue);
                             // The expression must evaluate to a ParagraphStats; any other result
                             // type throws ClassCastException here.
                             ParagraphStats sourceParagraph = (ParagraphStats) expression.execute(context);
                             // All six categories are fixed to true, so every kind of hint is
                             // always annotated for this paragraph.
                             boolean longSentences = true;
                             boolean veryLongSentences = true;
                             boolean adverbs = true;
                             boolean hiddenVerbs = true;
                             boolean passiveVoice = true;
                             boolean watchwords = true;
                             HighlightedSentence atc = SentenceHighlighter.annotateParagraph(sourceParagraph, this, adverbs,hiddenVerbs,passiveVoice,longSentences,veryLongSentences,watchwords);
                             // The body is marked not processable, so Thymeleaf runs no further
                             // processors over the generated span markup.
                             structureHandler.setBody(atc.sentence, false);
    }

    /**
     * Ranks each hint by type, lowest first: watch words 0, "Grammar" 1, adverbs 2, hidden verbs
     * and passive voice 3, long words 4, long and very long sentences 5, anything else 6. It then
     * sorts the chunk's own hint list in place and returns the same chunk. Example: [Long
     * Sentence, WatchWord, Adverb] becomes [WatchWord, Adverb, Long Sentence]. List.sort is
     * stable, so hints of equal rank keep their order.
     */
    public AnnotatedTextChunk reorderHints(AnnotatedTextChunk chunk) {
        for(Hint h : chunk.getHints()) {
            switch (h.getHintType()) {
                case WATCH_WORD ->h.setPrecedence(0);
                case "Grammar" -> h.setPrecedence(1);
                case ADVERB -> h.setPrecedence(2);
                case HIDDEN_VERB,PASSIVE_VOICE -> h.setPrecedence(3);
                case LONG_WORD -> h.setPrecedence(4);
                case LONG_SENTENCE,VERY_LONG_SENTENCE -> h.setPrecedence(5);
                default -> h.setPrecedence(6);
            }
        }
        chunk.getHints().sort(Comparator.comparingInt(Hint::getPrecedence));
        return chunk;
    }

    @Override
    public String markStartTerm(AnnotatedTextChunk chunk, List<String> hint) {
        // Sorting first keeps the bodies, headings and classes built below aligned index for
        // index.
        chunk = reorderHints(chunk);

        List<String> hints = new ArrayList<>();
        for (int i = 0; i <chunk.getHints().size(); i++) {
            // replace all apostrophes with `
            String hintText = "'" + chunk.getHints().get(i).getHintBody().replace("'","`").replace(",", "&#44;")+ "'" ;
            hintText = StringEscapeUtils.escapeHtml4(hintText);
            hints.add(hintText);

        }

        List<String> hintHeadings = new ArrayList<>();
        for (int i = 0; i <chunk.getHints().size(); i++) {
            // Headings drop apostrophes entirely, where bodies swap them for backticks.
            String hintHeading = "'" + chunk.getHints().get(i).getHintHeading().replace("'","") + "'";
            hintHeading = StringEscapeUtils.escapeHtml4(hintHeading);
            hintHeadings.add(hintHeading);
        }

        StringBuilder highlightClass = new StringBuilder();
        List<String> classes = new ArrayList<>();

        // The class attribute gets each hint's full class string, while the script list gets only
        // the first space-separated class of each hint. Example: "adverb hl" and "watch" give the
        // class "adverb hl watch " and the list ['adverb', 'watch'].
        for (int i = 0; i <chunk.getHints().size(); i++) {
            try {
                // set the hint heading
                chunk.getHints().get(i).setHintHeading("'" + chunk.getHints().get(i).getHintHeading().replace("'","") + "'");
                highlightClass.append(chunk.getHints().get(i).getHintClass().replace("'","")).append(" ");
                classes.add("'" + chunk.getHints().get(i).getHintClass().split(" ")[0].replace("'","") + "'");
            } catch (Exception e) {
                // swallow
            }
        }

        // List.toString renders each list as [a, b], which with the quoted entries reads as a
        // script array literal such as ['x', 'y']. The same class list is passed to both handlers,
        // with false on mouseover and true on mouseout as the last argument.
        String javascriptCode =  " " +
                "onmouseover=\"miniHoverDiv(event,'miniHoverDiv', " + hints + ", "  + classes + ", " + hintHeadings + "); " +
                "hoverSiblingsOfActiveClassName(this, " + classes + ", false); " +
                "\" " +
                "onmouseout=\"miniHoverDivHide(event,'miniHoverDiv', " + hints + ", " + classes + "); " +
                "hoverSiblingsOfActiveClassName(this, " + classes + ", true); " +
                "\"";

        // The class value keeps the builder's trailing space. The span stays open until
        // markEndTerm closes it.
        return "<span  style='line-height: 16px;padding:1px 0;' class = '" + highlightClass + "' " + javascriptCode + ">";
    }



    @Override
    public String markEndTerm(AnnotatedTextChunk mapEntry) {
        // This is always a bare closing tag, matching the span opened in markStartTerm.
        return "</span>";
    }

    @Override
    public String markInterTermSpacer(AnnotatedTextChunk mapEntry, AnnotatedTextChunk previousEntry) {
        // Adjacent chunks are joined with nothing between them.
        return "";
    }

    @Override
    public String getTermHint(IAnnotatedText p) {
        // Hint text and highlight classes are taken directly from the annotated text, with no
        // escaping added here.
        return p.getHint();
    }

    @Override
    public String getTermHint(IAnnotatedText p, Locale locale) {
        // The locale lookup is left entirely to the annotated text.
        return p.getHint(locale);
    }

    @Override
    public String getTermHighlightClass(IAnnotatedText p) {
        return p.getHighlightClass();
    }

}
