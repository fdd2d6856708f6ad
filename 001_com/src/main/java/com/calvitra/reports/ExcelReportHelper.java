/*
 * Static helpers that build the shared look of Excel reports: colour constants, named fonts, data
 * formats and cell styles, each registered into caller-owned maps keyed by string. Calls must come
 * in order: registerCommonFonts and registerFormats fill the font and format maps that
 * registerCommonStyles then reads, and generateDocumentInfoRichText needs the "logo" font from
 * registerCommonFonts. Every font and style is created on the given workbook, so calling a
 * registrar again adds more workbook objects and replaces the map entries.
 */
package com.calvitra.reports;

import java.awt.Color;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class ExcelReportHelper {

   /**
    * Private so the class is used only through its static members.
    */
   private ExcelReportHelper() {

   }

   /**
    * Fixed RGB colours shared by every report, each built once when the class loads, through color
    * below.
    */
   public static final XSSFColor LONG_SENTENCE_COLOR = color(31, 78, 120);
   public static final XSSFColor HIDDEN_VERB = color(102, 163, 102);
   public static final XSSFColor PASSIVE_COLOR = color(198, 89, 109);
   public static final XSSFColor VERY_LONG_SENTENCE_COLOR = color(148, 0, 211);
   public static final XSSFColor ADVERB_COLOR = color(255, 0, 128);
   public static final XSSFColor COMPLEX_WORD_COLOR = color(89, 89, 120);
   public static final XSSFColor GRAY_COLOR = color(160, 160, 160);
   public static final XSSFColor watchWordColor = color(100, 100, 30);
   public static final XSSFColor grammarColor = color(31, 66, 240);

   /**
    * Map keys under which registerCommonFonts and registerFormats store entries and
    * registerCommonStyles reads them back; PERCENT_FORMAT equals the literal key registerFormats
    * uses.
    */
   public static final String TITLE_FONT = "titleFont";
   public static final String BOLD_TITLE_FONT = "boldTitleFont";
   public static final String PERCENT_FORMAT = "percentFormat";

   /**
    * Generate a rich text for document info.
    *
    * @param wb    work book
    * @param fonts font set
    * @return docInfo
    */
   public static XSSFRichTextString generateDocumentInfoRichText(SXSSFWorkbook wb, Map<String, XSSFFont> fonts) {
      // The cast holds because the SXSSF creation helper produces XSSF rich text.
      XSSFRichTextString docInfo = (XSSFRichTextString) wb.getCreationHelper().createRichTextString("");
      // Logo
      XSSFFont logo = fonts.get("logo");
      // Needs registerCommonFonts to have run first; without a "logo" entry fonts.get returns null
      // and this call throws NullPointerException.
      logo.setColor(color(83, 63, 251));
      // Colour and bold are set on the font object shared through the map; the colour is set back
      // to black below, but bold stays on after return.
      logo.setBold(true);
      docInfo.append("CalviTra", logo);
      // Reset color
      logo.setColor(color(0, 0, 0));
      return docInfo;
   }

   /**
    * Create a new color
    *
    * @param r red
    * @param g green
    * @param b blue
    * @return XSSFColor
    */
   public static XSSFColor color(int r, int g, int b) {
      // java.awt.Color rejects any component outside 0 to 255 with IllegalArgumentException; the
      // XSSF colour carries the same RGB triple.
      return new XSSFColor(new Color(r, g, b), null);
   }

   /**
    * XSSFFont
    *
    * @param wb    Workbook
    * @param color XSSFColor
    * @param size  fontSize
    * @return XSSFFont
    */
   public static XSSFFont getColoredFont(Workbook wb, XSSFColor color, int size) {
      // Each call adds a new font to the workbook; the point size is narrowed to short, so 12
      // stays 12.
      XSSFFont coloredFont = (XSSFFont) wb.createFont();
      coloredFont.setFontHeightInPoints((short) size);
      coloredFont.setColor(color);
      return coloredFont;
   }

   /**
    * Creates commonly used fonts and registers them to a map
    *
    * @param wb workbook
    * @param fonts map to fill with common fonts
    */
   public static void registerCommonFonts(Workbook wb, Map<String, XSSFFont> fonts) {

      // Each entry is a new workbook font; fonts whose height is never set keep the workbook's
      // default size.
      XSSFFont titleFont = (XSSFFont) wb.createFont();
      titleFont.setFontHeightInPoints((short) 12);
      fonts.put(TITLE_FONT, titleFont);

      XSSFFont boldTitleFont = (XSSFFont) wb.createFont();
      boldTitleFont.setFontHeightInPoints((short) 12);
      boldTitleFont.setBold(true);
      fonts.put(BOLD_TITLE_FONT, boldTitleFont);

      XSSFFont docTitleFont = (XSSFFont) wb.createFont();
      docTitleFont.setFontHeightInPoints((short) 16);
      docTitleFont.setBold(true);
      fonts.put("docTitleFont", docTitleFont);

      // Only the colour is set on these colour fonts, so they keep the default height and weight.
      XSSFFont redFont = (XSSFFont) wb.createFont();
      redFont.setColor(color(194, 47, 31));
      fonts.put("redFont", redFont);

      XSSFFont yellowFont = (XSSFFont) wb.createFont();
      yellowFont.setColor(color(221, 166, 16));
      fonts.put("yellowFont", yellowFont);

      XSSFFont greenFont = (XSSFFont) wb.createFont();
      // indexed color 17 (green)
      greenFont.setColor((short) 17);
      fonts.put("greenFont", greenFont);

      // Height only; generateDocumentInfoRichText sets its colour and bold when it reads it under
      // "logo".
      XSSFFont logo = (XSSFFont) wb.createFont();
      logo.setFontHeightInPoints((short) 14);
      fonts.put("logo", logo);

      // 12-point fonts coloured with the same constants used above, then underlined.
      XSSFFont hiddenVerbUnderline = getColoredFont(wb, HIDDEN_VERB, 12);
      hiddenVerbUnderline.setUnderline(Font.U_SINGLE);
      fonts.put("hiddenVerbUnderline", hiddenVerbUnderline);

      XSSFFont longSentenceFontUnderline = getColoredFont(wb, LONG_SENTENCE_COLOR, 12);
      longSentenceFontUnderline.setUnderline(Font.U_SINGLE);
      fonts.put("longSentenceFontUnderline", longSentenceFontUnderline);

      XSSFFont underlinedFont = (XSSFFont) wb.createFont();
      underlinedFont.setFontHeightInPoints((short) 12);
      underlinedFont.setUnderline(Font.U_SINGLE);
      fonts.put("underlinedFont", underlinedFont);
   }

   /**
    * Create commonly used styles
    *
    * @param wb         workbook
    * @param styles     styles map to fill with common styles
    * @param fonts      fonts map with fonts already saved and created
    * @param formats    data format  map with formats already saved and created
    * @param styleName  name of the custom style to create
    */
   public static void registerCommonStyles(Workbook wb, Map<String, XSSFCellStyle> styles, Map<String, XSSFFont> fonts,
                                           Map<String, Short> formats, String styleName) {

      // Every style looks fonts and formats up by key; a missing format key makes the Short lookup
      // null, and unboxing it for setDataFormat throws NullPointerException.
      XSSFCellStyle docContent = (XSSFCellStyle) wb.createCellStyle();
      docContent.setFont(fonts.get(TITLE_FONT));
      docContent.setVerticalAlignment(VerticalAlignment.TOP);
      docContent.setWrapText(true);
      styles.put("docContent", docContent);

      // Set up exactly like docContent but kept as its own workbook style under its own key.
      XSSFCellStyle dataStyle = (XSSFCellStyle) wb.createCellStyle();
      dataStyle.setFont(fonts.get(TITLE_FONT));
      dataStyle.setVerticalAlignment(VerticalAlignment.TOP);
      dataStyle.setWrapText(true);
      styles.put("dataStyle", dataStyle);

      XSSFCellStyle docTitleStyle = (XSSFCellStyle) wb.createCellStyle();
      docTitleStyle.setFont(fonts.get("docTitleFont"));
      docTitleStyle.setWrapText(true);
      docTitleStyle.setVerticalAlignment(VerticalAlignment.TOP);
      docTitleStyle.setAlignment(HorizontalAlignment.CENTER);
      styles.put("docTitleStyle", docTitleStyle);

      // Document Type styles
      XSSFCellStyle docTypeStyle = (XSSFCellStyle) wb.createCellStyle();
      docTypeStyle.setFont(fonts.get(BOLD_TITLE_FONT));
      docTypeStyle.setWrapText(true);
      docTypeStyle.setVerticalAlignment(VerticalAlignment.TOP);
      docTypeStyle.setAlignment(HorizontalAlignment.CENTER);
      styles.put("docTypeStyle", docTypeStyle);

      // Grey solid fill, thin black top and bottom borders and the text format give the
      // header-cell look; the clones below inherit all of it.
      XSSFCellStyle titleStyle = (XSSFCellStyle) wb.createCellStyle();
      titleStyle.setFont(fonts.get(TITLE_FONT));
      titleStyle.setFillForegroundColor(color(230, 230, 230));
      titleStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
      titleStyle.setDataFormat(formats.get("textFormat"));
      titleStyle.setVerticalAlignment(VerticalAlignment.TOP);
      titleStyle.setBorderBottom(BorderStyle.THIN);
      titleStyle.setBorderTop(BorderStyle.THIN);
      titleStyle.setBottomBorderColor(color(0, 0, 0));
      titleStyle.setTopBorderColor(color(0, 0, 0));
      titleStyle.setWrapText(true);
      styles.put("titleStyle", titleStyle);

      // The clone keeps titleStyle's fill, borders, font and text format and changes only the
      // alignment.
      XSSFCellStyle titleRightAlignStyle = titleStyle.copy();
      titleRightAlignStyle.setAlignment(HorizontalAlignment.RIGHT);
      titleRightAlignStyle.setVerticalAlignment(VerticalAlignment.TOP);
      styles.put("titleRightAlignStyle", titleRightAlignStyle);

      // Cloning again and swapping in the percent format gives a right-aligned grey cell that
      // shows 12.5 as "12.50%".
      XSSFCellStyle titleRightAlignPercentStyle = titleRightAlignStyle.copy();
      titleRightAlignPercentStyle.setDataFormat(formats.get(ExcelReportHelper.PERCENT_FORMAT));
      styles.put("titleRightAlignPercentStyle", titleRightAlignPercentStyle);

      XSSFCellStyle rightAlignStyle = (XSSFCellStyle) wb.createCellStyle();
      rightAlignStyle.setFont(fonts.get(TITLE_FONT));
      rightAlignStyle.setAlignment(HorizontalAlignment.RIGHT);
      rightAlignStyle.setVerticalAlignment(VerticalAlignment.TOP);
      styles.put("rightAlignStyle", rightAlignStyle);

      // Same percent display as above but without the grey fill and borders.
      XSSFCellStyle rightAlignPercentStyle = rightAlignStyle.copy();
      rightAlignPercentStyle.setDataFormat(formats.get(PERCENT_FORMAT));
      styles.put("rightAlignPercentStyle", rightAlignPercentStyle);

      XSSFCellStyle basicWrapStyle = (XSSFCellStyle) wb.createCellStyle();
      basicWrapStyle.setWrapText(true);
      basicWrapStyle.setVerticalAlignment(VerticalAlignment.TOP);
      styles.put("basicWrapStyle", basicWrapStyle);

      // Bold 12-point font with a thin top border; the two clones after it change only the
      // alignment.
      XSSFCellStyle boldStyle = (XSSFCellStyle) wb.createCellStyle();
      boldStyle.setFont(fonts.get(BOLD_TITLE_FONT));
      boldStyle.setWrapText(true);
      boldStyle.setVerticalAlignment(VerticalAlignment.TOP);
      boldStyle.setBorderTop(BorderStyle.THIN);
      boldStyle.setBottomBorderColor(color(0, 0, 0));
      styles.put("boldStyle", boldStyle);

      XSSFCellStyle boldRightAlignStyle = boldStyle.copy();
      boldRightAlignStyle.setAlignment(HorizontalAlignment.RIGHT);
      styles.put("boldRightAlignStyle", boldRightAlignStyle);

      XSSFCellStyle boldCenterAlignStyle = boldStyle.copy();
      boldCenterAlignStyle.setAlignment(HorizontalAlignment.CENTER);
      styles.put("boldCenterAlignStyle", boldCenterAlignStyle);

      // Adds the grey fill and thin top and bottom borders on top of boldStyle's settings.
      XSSFCellStyle boldTitleStyle = boldStyle.copy();
      boldTitleStyle.setFillForegroundColor(color(230, 230, 230));
      boldTitleStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
      boldTitleStyle.setBorderBottom(BorderStyle.THIN);
      boldTitleStyle.setBorderTop(BorderStyle.THIN);
      boldTitleStyle.setBottomBorderColor(color(0, 0, 0));
      boldTitleStyle.setWrapText(true);
      styles.put("boldTitleStyle", boldTitleStyle);

      // Stored under the caller's styleName; a name equal to a key above, such as "docContent",
      // replaces that entry because put overwrites.
      XSSFCellStyle wrapStyle = (XSSFCellStyle) wb.createCellStyle();
      wrapStyle.setWrapText(true);
      wrapStyle.setFont(fonts.get(TITLE_FONT));
      wrapStyle.setVerticalAlignment(VerticalAlignment.TOP);
      styles.put(styleName, wrapStyle);
   }

   /**
    * Creates commonly used data formats and saves them to a map
    *
    * @param wb      workbook
    * @param formats data format  map to fill with common formats
    */
   public static void registerFormats(Workbook wb, Map<String, Short> formats) {
      // getFormat returns the workbook's index for a format string, creating the format if needed;
      // the short indexes go into the map for setDataFormat.
      DataFormat dataFormat = wb.createDataFormat();
      // "@" is Excel's text format, so cell contents show as entered.
      short textFormat = dataFormat.getFormat("@");
      // Sections are positive;negative;zero with a literal percent sign and no scaling: 12.5 shows
      // "12.50%", 0.5 shows ".50%" because ### needs no leading digit, 0 shows "0%", and negatives
      // show nothing because their section is empty.
      short percentFormat = dataFormat.getFormat("###.00\"%\";;0\"%\"");
      formats.put("textFormat", textFormat);
      formats.put("percentFormat", percentFormat);

   }


}
