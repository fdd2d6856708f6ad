/*
 * Converts user HTML into Word documents and into cleaned, Word-ready markup. xhtmlToDocx wraps
 * the HTML through styleHtmlForDocx, imports it with docx4j and saves a temporary .docx file.
 * cleanXhtml uses a jsoup safelist to reduce arbitrary markup to basic text, heading and table
 * tags, and emits XML syntax. formatHtmlForWord overwrites paragraph and heading styles, then has
 * styleHeadingsAndTables add heading classes and table borders. convertNewlinesToHtml turns plain
 * text into one paragraph per line. No method keeps state between calls.
 */
package com.calvitra.service;

import com.calvitra.config.CustomNonceManager;
import com.calvitra.domain.AccountWatchWordsStore;
import com.calvitra.domain.AccountWhitelistStore;
import com.calvitra.domain.ParagraphStore;
import com.calvitra.domain.ScanStore;
import com.calvitra.service.vtapi.ScanExecutor;
import com.calvitra.utils.FileUtils;
import com.calvitra.utils.XMLUtils;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.docx4j.convert.in.xhtml.XHTMLImporterImpl;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EditorService {
	public static final String STYLE = "style";
	@Autowired
	ScanExecutor scanExecutor;
	@Autowired
	public ThresholdService thresholdService;
	@Autowired
	RevisionService revisionService;
	@Autowired
	ScanStore scanStore;
	@Autowired
	ParagraphStore paragraphStore;
	@Autowired
	AuthenticationService authenticationService;

	@Autowired
	AccountWhitelistStore accountWhitelistStore;
	@Autowired
	AccountWatchWordsStore accountWatchWordsStore;
	@Autowired 
	CustomNonceManager customNonceManager;
	

	private static final String[] SUPPORTED_TAGS = {"p", "h1", "h2", "h3", "h4"};
	private static final String BORDER_STYLE = "border: 1px solid black;";
	private static final String TABLE = "table";

	private static final String TABLE_STYLE = "border-collapse: collapse;";
	private static final String BASE_STYLE = "margin: 0; padding: 0;";
	private static final String BASE_STYLE_WITH_FONT = "margin: 0; padding: 0; font-family: %s, sans-serif;";
	private static final String STYLE_SEPARATOR = "; ";
	private static final int MAX_HEADING_LEVEL = 6;

	/**
	 * The numbering part is created and loaded with default numbering before import, so it is in
	 * place when converted content refers to it. The pre-wrap CSS keeps spaces and line breaks
	 * from the source HTML. The result is a temp file restricted to its owner; it is not deleted
	 * here, so the caller must delete it.
	 */
	public File xhtmlToDocx(String html) throws JAXBException, IOException, Docx4JException {
		WordprocessingMLPackage docxOut = WordprocessingMLPackage.createPackage();
		NumberingDefinitionsPart ndp = new NumberingDefinitionsPart();
		docxOut.getMainDocumentPart().addTargetPart(ndp);
		ndp.unmarshalDefaultNumbering();

		XHTMLImporterImpl xhtmlImporter = new XHTMLImporterImpl(docxOut);
		xhtmlImporter.setHyperlinkStyle("Hyperlink");

		String cssRule = "<style>body, p, div, span, li, td, th, pre, code { white-space: pre-wrap; }</style>";
		String formattedHtml = styleHtmlForDocx(html, cssRule);
		
		docxOut.getMainDocumentPart().getContent().addAll(xhtmlImporter.convert(formattedHtml, ""));

		File tempFile = File.createTempFile("xhtml-to-docx-", ".docx");
		FileUtils.setFilePermissionsToOwnerOnly(tempFile);
		docxOut.save(tempFile);
		return tempFile;
	}

	/**
	 * Picks one of three cases, matching tags case-insensitively. If there is no html tag,
	 * "<p>Hi</p>" becomes "<html><head>" + cssRule + "</head><body><p>Hi</p></body></html>". If a
	 * head tag exists, with or without attributes, the rule goes right after it. Otherwise a new
	 * head holding the rule goes right after the html tag. Only the first match is changed in each case.
	 */
	private String styleHtmlForDocx(String html, String cssRule) {
		String lowerHtml = html.toLowerCase();
		
		if (!lowerHtml.contains("<html")) {
			return "<html><head>" + cssRule + "</head><body>" + html + "</body></html>";
		}
		
		if (lowerHtml.matches("(?s).*<head(\\s[^>]*)?>.*")) {
			return html.replaceFirst("(?i)(<head(\\s[^>]*)?>)", "$1" + cssRule);
		} else {
			return html.replaceFirst("(?i)(<html(\\s[^>]*)?>)", "$1<head>" + cssRule + "</head>");
		}
	}
	
	public String cleanXhtml(String xhtml) {
		//Convert HTML-only entities (such as "&nbsp;") to XML entities before and after cleaning
		Safelist whitelist = Safelist.basic();
		// Adds headings h1 to h4 and the table structure tags to jsoup's basic safelist; br is
		// then removed, so line breaks are stripped from the output.
		whitelist.addTags( "h1", "h2", "h3", "h4", "table", "thead", "tbody", "tfoot", "tr", "td", "th", "caption");
		whitelist.removeTags("br");

		// A style attribute survives cleaning only on these tags; jsoup drops it on every other
		// tag.
		String[] styledTags = {"p", "span", "em", "strong", "ul", "ol", "li", "table", "thead", "tbody", "tfoot", "tr", "td", "th"};
		for (String tag: styledTags) {
			whitelist.addAttributes(tag, STYLE);
		}

		// XML syntax gives well-formed output such as self-closed empty elements, and turning off
		// pretty printing adds no whitespace between elements.
		Document.OutputSettings outputSettings = new Document.OutputSettings()
				.syntax(Document.OutputSettings.Syntax.xml)
				.charset(StandardCharsets.UTF_8)
				.prettyPrint(false);

		xhtml = XMLUtils.htmlToXmlEntities(xhtml);
		xhtml = Jsoup.clean(xhtml, "", whitelist, outputSettings);
		xhtml = XMLUtils.htmlToXmlEntities(xhtml);

		// Jsoup.clean returns only the body fragment, so a body wrapper is added back.
		xhtml = "<body>" + xhtml + "</body>";

		return xhtml;
	}

	/**
	 * Any existing style attribute on p and h1 to h4 is replaced, not merged, by the base style.
	 * styleHeadingsAndTables runs after this, so its border styles are appended to the base style
	 * rather than being overwritten. Because Jsoup.parse builds a full document, doc.html()
	 * returns html, head and body tags even for a fragment.
	 */
	public String formatHtmlForWord(String html, String fontFamily) {
		Document doc = Jsoup.parse(html);

		doc.select("br").remove();
		String baseStyle = createBaseStyle(fontFamily);

		for (String element : SUPPORTED_TAGS) {
			doc.select(element).attr(STYLE, baseStyle);
		}

		styleHeadingsAndTables(doc);

		return doc.html();
	}

	/**
	 * A null or blank font gives "margin: 0; padding: 0;". A font of "Arial" gives "margin: 0;
	 * padding: 0; font-family: Arial, sans-serif;".
	 */
	private String createBaseStyle(String fontFamily) {
		if (fontFamily == null || fontFamily.trim().isEmpty()) {
			return BASE_STYLE;
		}
		return String.format(BASE_STYLE_WITH_FONT, fontFamily);
	}

	private void styleHeadingsAndTables(Document doc) {
		// Headings h1 to h6 get the class Heading1 to Heading6, although only h1 to h4 received
		// the base style.
		for (int i = 1; i <= MAX_HEADING_LEVEL; i++) {
			final int headingLevel = i;
			doc.select("h" + headingLevel).forEach(element ->
					element.addClass("Heading" + headingLevel));
		}

		doc.select(TABLE).forEach(element ->
				appendStyleAttribute(element, TABLE_STYLE));

		doc.select("th").forEach(element ->
				appendStyleAttribute(element, BORDER_STYLE));

		doc.select("td").forEach(element ->
				appendStyleAttribute(element, BORDER_STYLE));
	}

	/**
	 * Appends instead of replacing. Given "color: red", the result is "color: red; border: 1px
	 * solid black;". Given "color: red;", only a space is added before the new rule. An empty
	 * value takes the new style alone.
	 */
	private void appendStyleAttribute(Element element, String styleToAdd) {
		String existingStyle = element.attr(STYLE);
		if (existingStyle.isEmpty()) {
			element.attr(STYLE, styleToAdd);
		} else {
			String separator = existingStyle.endsWith(";") ? " " : STYLE_SEPARATOR;
			element.attr(STYLE, existingStyle + separator + styleToAdd);
		}
	}

	public String formatHtmlForWord(String html) {
		return formatHtmlForWord(html, null);
	}

	/**
	 * Alternatives are tried in order, so "\r\n" counts as a single break, not two. Each line is
	 * trimmed. Interior blank lines give "<p></p>", and String.split drops trailing empty lines.
	 * For example, "a\r\n b\n\nc" becomes "<p>a</p><p>b</p><p></p><p>c</p>". An empty string gives
	 * "<p></p>", and null gives "".
	 */
	public String convertNewlinesToHtml(String input) {
		if (input == null) {
			return "";
		}
		String[] lines = input.split("(\r\n|\n\r|\r|\n)");
		StringBuilder html = new StringBuilder();
		for (String line : lines) {
			html.append("<p>").append(line.trim()).append("</p>");
		}
		return html.toString();
	}



}
