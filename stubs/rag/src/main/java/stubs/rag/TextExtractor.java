/*
 * Part of the RAG STAND-IN (see RagStub): gets the plain text out of an uploaded document. PDF through PDFBox,
 * .docx/.pptx/.xlsx by reading the text runs of their XML parts, HTML and XML with tags removed, anything else as
 * UTF-8 text. Binary content it cannot read is refused, so the document's index status becomes FAILED.
 */
package stubs.rag;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

final class TextExtractor {
    private TextExtractor() {
    }

    static String extract(String filename, byte[] content) throws IOException {
        String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        if (startsWith(content, "%PDF")) {
            try (PDDocument pdf = Loader.loadPDF(content)) {
                return new PDFTextStripper().getText(pdf);
            }
        }
        if (startsWith(content, "PK")) return officeText(content);
        String text = new String(content, StandardCharsets.UTF_8);
        if (text.chars().limit(4096).anyMatch(c -> c == 0)) {
            throw new IOException("unsupported binary format");
        }
        if (name.endsWith(".html") || name.endsWith(".htm") || name.endsWith(".xml")) return stripTags(text);
        return text;
    }

    /** Text runs (w:t, a:t, t) of the document, slide and sheet parts of an Office Open XML file. */
    private static String officeText(byte[] content) throws IOException {
        StringBuilder text = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String part = entry.getName();
                if (part.equals("word/document.xml") || part.matches("ppt/slides/slide\\d+\\.xml")
                        || part.equals("xl/sharedStrings.xml")) {
                    String xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8)
                            .replaceAll("</(w:p|a:p|si)>", "\n");
                    text.append(stripTags(xml)).append('\n');
                }
            }
        }
        if (text.length() == 0) throw new IOException("unsupported archive format");
        return text.toString();
    }

    private static String stripTags(String markup) {
        return markup.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]+>", " ")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&nbsp;", " ").replace("&amp;", "&");
    }

    private static boolean startsWith(byte[] content, String prefix) {
        byte[] head = prefix.getBytes(StandardCharsets.ISO_8859_1);
        if (content.length < head.length) return false;
        for (int i = 0; i < head.length; i++) {
            if (content[i] != head[i]) return false;
        }
        return true;
    }
}
