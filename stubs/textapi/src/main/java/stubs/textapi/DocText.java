/*
 * Part of the TEXT-ANALYSIS API STAND-IN (see TextApiStub): takes the paragraphs out of what the app sends.
 * .docx/.docm with POI, .pdf with PDFBox, .rtf with the JDK's RTF reader, web pages and .html with jsoup,
 * plain text line by line. Paragraph numbers (1-based) follow the app's own count over a .docx (DocxUtils:
 * every w:p in document order, each table row counted after the paragraphs of its cells).
 */
package stubs.textapi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.text.BadLocationException;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

final class DocText {

    /** The content cannot be read as text (answered 415). */
    static final class UnreadableException extends RuntimeException {
        UnreadableException(String message) {
            super(message);
        }
    }

    private static final String BLOCKS = "p, h1, h2, h3, h4, h5, h6, li, blockquote, pre, dt, dd, td, th, figcaption, caption";

    private DocText() {
    }

    static List<Analyzer.Para> paragraphs(byte[] content, String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        try {
            switch (ext) {
                case "docx", "docm", "dotx", "dotm":
                    try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(content))) {
                        List<Analyzer.Para> out = new ArrayList<>();
                        walk(doc.getBodyElements(), out, new int[1]);
                        return out;
                    }
                case "pdf":
                    try (PDDocument pdf = Loader.loadPDF(content)) {
                        PDFTextStripper stripper = new PDFTextStripper();
                        stripper.setParagraphEnd("\n\n");
                        String text = stripper.getText(pdf).replaceAll("-\\n(?=\\p{Ll})", "");
                        List<Analyzer.Para> out = new ArrayList<>();
                        for (String block : text.split("\\n\\s*\\n")) {
                            String para = block.replaceAll("\\s*\\n\\s*", " ").trim();
                            if (!para.isEmpty()) {
                                out.add(new Analyzer.Para(out.size() + 1, para));
                            }
                        }
                        return out;
                    }
                case "rtf":
                    javax.swing.text.Document rtf = new RTFEditorKit().createDefaultDocument();
                    new RTFEditorKit().read(new ByteArrayInputStream(content), rtf, 0);
                    return lines(rtf.getText(0, rtf.getLength()));
                case "html", "htm":
                    return html(org.jsoup.Jsoup.parse(new String(content, StandardCharsets.UTF_8)));
                case "txt", "text", "":
                    return lines(new String(content, StandardCharsets.UTF_8));
                default:
                    throw new UnreadableException("The file type ." + ext + " is not supported.");
            }
        } catch (IOException | BadLocationException | RuntimeException e) {
            if (e instanceof UnreadableException u) {
                throw u;
            }
            throw new UnreadableException("The document " + fileName + " could not be read: " + e.getMessage());
        }
    }

    private static void walk(List<IBodyElement> elements, List<Analyzer.Para> out, int[] index) {
        for (IBodyElement e : elements) {
            if (e instanceof XWPFParagraph p) {
                out.add(new Analyzer.Para(++index[0], p.getText()));
            } else if (e instanceof XWPFTable t) {
                for (XWPFTableRow row : t.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        walk(cell.getBodyElements(), out, index);
                    }
                    index[0]++;
                }
            }
        }
    }

    /** Innermost text blocks of a page, in page order; the whole body text when it has none. */
    static List<Analyzer.Para> html(Document page) {
        List<Analyzer.Para> out = new ArrayList<>();
        Element body = page.body();
        if (body == null) {
            return out;
        }
        Elements blocks = body.select(BLOCKS);
        for (Element block : blocks) {
            String text = block.text().trim();
            if (block.select(BLOCKS).size() == 1 && !text.isEmpty()) {
                out.add(new Analyzer.Para(out.size() + 1, text));
            }
        }
        if (out.isEmpty() && !body.text().isBlank()) {
            out.add(new Analyzer.Para(1, body.text().trim()));
        }
        return out;
    }

    static List<Analyzer.Para> lines(String text) {
        List<Analyzer.Para> out = new ArrayList<>();
        String[] lines = text.split("\\r?\\n");
        for (int i = 0; i < lines.length; i++) {
            out.add(new Analyzer.Para(i + 1, lines[i]));
        }
        return out;
    }
}
