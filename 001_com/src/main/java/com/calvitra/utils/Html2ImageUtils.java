/*
 * Renders an HTML fragment to a PNG of fixed width 1280 and height 175 and writes it to the given
 * file. jsoup first rewrites the markup as well-formed XML, because the XHTML renderer reads it
 * from a temporary file by URL; that file is deleted after the image is written.
 */
package com.calvitra.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.xhtmlrenderer.simple.Graphics2DRenderer;

public final class Html2ImageUtils {

    private static final int DEFAULT_WIDTH = 1280;
    private static final int DEFAULT_HEIGHT = 175;
    private static final String IMAGE_FORMAT = "png";

    private Html2ImageUtils() {
        throw new UnsupportedOperationException("Utility class should not be instantiated");
    }

    public static File parseHtmlToImage(String html, File imageFile) throws IOException {
        // Blank or whitespace-only HTML is rejected as well as null.
        if (null == html || html.trim().isEmpty() || null == imageFile) {
            throw new IllegalArgumentException("HTML content and image file cannot be null");
        }

        Document cleanedHtml = Jsoup.parse(html);
        // XML output syntax closes every tag, which the XHTML renderer needs to parse the page.
        cleanedHtml.outputSettings().syntax(Document.OutputSettings.Syntax.xml);
        String cleanedHtmlString = cleanedHtml.html();

        File tempHtmlFile = File.createTempFile("tempHtml", ".html");
        try {
            org.apache.commons.io.FileUtils.writeStringToFile(tempHtmlFile, cleanedHtmlString, StandardCharsets.UTF_8);
            BufferedImage img = Graphics2DRenderer.renderToImage(tempHtmlFile.toURI().toURL().toExternalForm(), DEFAULT_WIDTH, DEFAULT_HEIGHT, 2);
            ImageIO.write(img, IMAGE_FORMAT, imageFile);
        } finally {
            Files.delete(tempHtmlFile.toPath());
        }

        return imageFile;
    }

}
