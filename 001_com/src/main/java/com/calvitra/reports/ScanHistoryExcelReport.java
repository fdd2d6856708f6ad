/*
 * Builds a one-sheet XLSX report of a user's scans with Apache POI's streaming workbook and writes
 * it to a temporary file that only its owner can access. createScanHistoryExcelReport calls
 * generateScanHistoryFile, which fills the static style, font and format maps through
 * initStylesAndFonts and then has populateSheet write a title row, a spacer row, a header row and
 * one row per scan. Each data cell gets its style by joining a base key (a threshold or delta
 * class) with a suffix from styleVariationString, so every key built that way must have been
 * registered by registerStyleVariations. The maps are static and hold the styles of the last
 * workbook initialised, so initStylesAndFonts must run on the same workbook before populateSheet.
 */
package com.calvitra.reports;

import com.calvitra.domain.Revision;
import com.calvitra.domain.Scan;
import com.calvitra.domain.Thresholds;
import com.calvitra.domain.User;
import com.calvitra.utils.FileUtils;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanHistoryExcelReport {

    /**
     * Style-map keys. Data cells look them up with a variation suffix appended, so each key here
     * must also be passed to registerStyleVariations.
     */
    private static final String WRAP_STYLE_CENTER_ALIGN = "wrapStyleCenterAlign";

    private static final String WRAP_STYLE = "wrapStyle";

    private static final String TITLE_FONT = "titleFont";

    private static final String GREEN = "green";

    /**
     * All members are static, so the class is never instantiated.
     */
    private ScanHistoryExcelReport() {
    }

    private static final String BOLD_STYLE = "boldStyle";

    private static final String BOLD_CENTER_ALIGN_STYLE = "boldCenterAlignStyle";

    /**
     * Suffix for the right-aligned variants; it must match the literal "Alignright" used in
     * registerStyleVariations, or the combined keys resolve to no style.
     */
    private static final String ALIGN_RIGHT = "Alignright";

    private static final Logger LOGGER = LoggerFactory.getLogger(ScanHistoryExcelReport.class);
    /**
     * Static maps shared by every call and filled by initStylesAndFonts; their styles and fonts
     * belong to the workbook last passed there, and each later initialisation overwrites the
     * entries.
     */
    static Map<String, XSSFCellStyle> styles = new HashMap<>();
    static Map<String, XSSFFont> fonts = new HashMap<>();
    static Map<String, Short> formats = new HashMap<>();


    /**
     * Returns the written temporary file, or null if any exception is thrown while writing; either
     * way the streaming workbook is closed and disposed.
     */
    public static File createScanHistoryExcelReport(User user, List<Scan> scans, Thresholds thresholdSettings) throws IOException {

        String reportName = "Scan History for " + user.getUserEmail();
        // The user's email forms part of the temporary file's prefix, and the ".xlsx" suffix is
        // appended to the random name.
        File reportFile = File.createTempFile(reportName, ".xlsx");
        FileUtils.setFilePermissionsToOwnerOnly(reportFile);

        // generateScanHistoryFile catches its own errors, so a failed population still returns a
        // workbook and gives a partly filled file here.
        long reportTime = Calendar.getInstance().getTimeInMillis();
        SXSSFWorkbook wb = generateScanHistoryFile(user, scans, thresholdSettings);

        try (SXSSFWorkbook workbook = wb) {

            LOGGER.info("OVERALL TIME TO GENERATE SCAN HISTORY REPORT TOOK_____{}ms.\n", (Calendar.getInstance().getTimeInMillis() - reportTime));
            // write streams out the rows that were flushed to disk and then the rows still in
            // memory, which is why writing happens before dispose in the finally block.
            try (FileOutputStream out = new FileOutputStream(reportFile)) {
                wb.write(out);
            }
            return reportFile;
        } catch (Exception e) {
            LOGGER.error("Error writing scan history excel file", e);
            reportFile.delete();
            return null;
        } finally {
            // dispose deletes the temporary files the streaming workbook used for flushed rows; it
            // runs even on the null-returning path.
            wb.dispose();
        }

    }

    public static SXSSFWorkbook generateScanHistoryFile(User user, List<Scan> scans, Thresholds thresholdSettings) {
        // The window of 10 means only the 10 newest rows stay in memory and older ones are flushed
        // to disk, so rows must be written in ascending order and are never revisited.
        SXSSFWorkbook wb = new SXSSFWorkbook(null, 10, false, true);
        try {
            initStylesAndFonts(wb);
            Sheet sheet = wb.createSheet("Scan History");
            // Zoom of 80%.
            sheet.setZoom(80);
            // Any exception from styling or population is logged and swallowed, so callers always
            // get a workbook back, possibly with fewer rows.
            populateSheet(sheet, scans, thresholdSettings, user);

        } catch (Exception ex) {
            LOGGER.error("Error generating scan history excel file", ex);
        }
        return wb;
    }

    /**
     * The sheet must belong to a streaming workbook that has already been through
     * initStylesAndFonts; the cast fails otherwise, and a failure inside the scan loop stops the
     * later rows but keeps those already written.
     */
    public static void populateSheet(Sheet sheet, List<Scan> scans, Thresholds thresholdSettings, User user) {


        SXSSFWorkbook wb = (SXSSFWorkbook) sheet.getWorkbook();


        // Widths are in 1/256 of a character, so 256 * 50 gives a 50-character Name column; the 16
        // widths cover columns 0 to 15 used by the header and data rows.
        sheet.setColumnWidth(0, 256 * 10);
        sheet.setColumnWidth(1, 256 * 50);
        sheet.setColumnWidth(2, 256 * 15);
        sheet.setColumnWidth(3, 256 * 20);
        sheet.setColumnWidth(4, 256 * 11);
        sheet.setColumnWidth(5, 256 * 15);
        sheet.setColumnWidth(6, 256 * 15);
        sheet.setColumnWidth(7, 256 * 10);
        sheet.setColumnWidth(8, 256 * 15);
        sheet.setColumnWidth(9, 256 * 10);
        sheet.setColumnWidth(10, 256 * 15);
        sheet.setColumnWidth(11, 256 * 10);
        sheet.setColumnWidth(12, 256 * 15);
        sheet.setColumnWidth(13, 256 * 10);
        sheet.setColumnWidth(14, 256 * 15);
        sheet.setColumnWidth(15, 256 * 15);
        try {
            sheet.setAutobreaks(true);
        } catch (Exception e) {
            // Ignore any exceptions setting this
            LOGGER.debug("Ignoring error setting auto break/fit to page for excel doc");
        }
        // Fit width 1 with fit height 0 prints every column on one page width and lets the row
        // count decide how many pages are needed.
        sheet.getPrintSetup().setFitWidth((short) 1);
        sheet.getPrintSetup().setFitHeight((short) 0);
        sheet.setFitToPage(true);

        // title row
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
        Row row = sheet.createRow(0);
        // Four default row heights give room for the multi-line document info plus the
        // generated-on line in the merged A1:B1 cell.
        row.setHeightInPoints(4 * sheet.getDefaultRowHeightInPoints());

        // title row content
        XSSFRichTextString docInfo = ExcelReportHelper.generateDocumentInfoRichText(wb, fonts);

        // Day, abbreviated month, four-digit year and 24-hour time, formatted in the JVM's default
        // locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm");
        // Appended after the helper's rich text so this line uses the title font while the earlier
        // runs keep their own fonts.
        docInfo.append("\nGenerated on " + dateFormat.format(new Date()) + " by " + user.getUserEmail(), fonts.get(TITLE_FONT));
        Cell logoCell = row.createCell(0);
        logoCell.setCellValue(docInfo);
        logoCell.setCellStyle(styles.get("logoStyle"));

        // space between title and headers
        row = sheet.createRow(1);
        // Spacer row of twice the default height between the title and the headers.
        row.setHeightInPoints(2 * sheet.getDefaultRowHeightInPoints());

        // column headers
        row = sheet.createRow(2);
        // A1-style "2:3" means zero-based rows 1 and 2, so the spacer and the header repeat on
        // each printed page.
        sheet.setRepeatingRows(CellRangeAddress.valueOf("2:3"));
        int titleColumn = 0;
        createCell(row, titleColumn++, "Number", styles.get(BOLD_STYLE));
        createCell(row, titleColumn++, "Name", styles.get(BOLD_STYLE));
        createCell(row, titleColumn++, "Revision", styles.get(BOLD_STYLE));
        createCell(row, titleColumn++, "Scan Date", styles.get(BOLD_STYLE));
        createCell(row, titleColumn++, "Language", styles.get(BOLD_STYLE));
        createCell(row, titleColumn++, "Word Count", styles.get(BOLD_STYLE));
        // Each metric spans two columns, value plus revision delta, so the header is merged across
        // both. Tracing titleColumn: Long Sentences 6–7, Average Sentence Length 8–9, Passive
        // Voice 10–11, Grade Level 12–13, then single columns 14 (Flesch) and 15 (LIX).
        sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), titleColumn, titleColumn + 1));
        createCell(row, titleColumn++, "Long Sentences", styles.get(BOLD_CENTER_ALIGN_STYLE));
        // The empty cell fills the second column of the merged pair so it still gets the bold
        // border style.
        createCell(row, titleColumn++, "", styles.get(BOLD_STYLE));
        sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), titleColumn, titleColumn + 1));
        createCell(row, titleColumn++, "Average Sentence Length", styles.get(BOLD_CENTER_ALIGN_STYLE));
        createCell(row, titleColumn++, "", styles.get(BOLD_STYLE));
        sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), titleColumn, titleColumn + 1));
        createCell(row, titleColumn++, "Passive Voice", styles.get(BOLD_CENTER_ALIGN_STYLE));
        createCell(row, titleColumn++, "", styles.get(BOLD_STYLE));
        sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), titleColumn, titleColumn + 1));
        createCell(row, titleColumn++, "Grade Level", styles.get(BOLD_CENTER_ALIGN_STYLE));
        createCell(row, titleColumn++, "", styles.get(BOLD_STYLE));
        createCell(row, titleColumn++, "Readability (Flesch)", styles.get(BOLD_CENTER_ALIGN_STYLE));
        createCell(row, titleColumn, "Readability (LIX)", styles.get(BOLD_CENTER_ALIGN_STYLE));

        // header row repeated every page. freeze panes by 3 rows
        sheet.createFreezePane(0, 3, 0, 3);

        // Data starts below the title (0), spacer (1) and header (2), which is also why the top
        // three rows are frozen.
        int rowNum = 3;

        try {

            int scanCount = 0;

            // List order matters: a latest revision starts a new group number and older revisions
            // of it keep that number until the next new scan, so the latest revision is expected
            // before its older revisions and the original.
            for (Scan s : scans) {

                titleColumn = 0;
                // Rows are created strictly in ascending order, which the streaming workbook's
                // flushed-row window requires.
                row = sheet.createRow(rowNum++);


                XSSFRichTextString categoryStr = (XSSFRichTextString) wb.getCreationHelper().createRichTextString("");
                categoryStr.applyFont(fonts.get(TITLE_FONT));

                DecimalFormat df = new DecimalFormat("#.##");
                String scanName = s.getTitle();
                Date scanDate = s.getCompletedDate();
                // A null language is shown and treated as English.
                String language = s.getLanguage() != null ? s.getLanguage() : "EN";
                int wordCount = s.getWordCount();
                // The fraction is scaled to a percentage, and "#.##" keeps at most two decimals
                // and drops trailing zeros, so 0.5 gives "50%" and 0.125 gives "12.5%".
                String longSent = df.format(s.getTotalLongSentenceFraction() * 100) + "%";
                int avgSent = s.getScanStats().avgSentenceLength;
                String passive = (s.getScanStats()).getPassiveSentencePercentage();
                int readabilityFlesch = s.getScanStats().fleschReadingLevel;
                int readabilityLix = s.getScanStats().getLix();
                String gradeLevel = language.equalsIgnoreCase("EN") ? s.getScanStats().getFleschKincaidGradeLevelFormatted() : s.getScanStats().getLixGradeLevelFormatted();


                // build revision info for worksheet summary
                Boolean isRevision = s.hasRevision();
                Boolean isOriginal = s.isOriginal();
                Boolean isLatestRevision = s.isLatestRevision();
                // A scan without revisions, or the latest revision of a group, starts a new
                // number. For scans [A, B latest, B revision, B original, C] the numbers are 1, 2,
                // 2, 2, 3.
                Boolean isNewScan = !isRevision || isLatestRevision;
                Long revisionIndex = s.getRevisionIndex();
                if (isNewScan) {
                    scanCount++;
                }
                // Shading alternates by group number, not by row: groups 1 and 3 are dark, so
                // every row of group 2 stays white.
                Boolean dark = (scanCount % 2 == 1);
                // Scans other than a latest revision show "---" in the delta columns with the
                // neutral centred style.
                String longSentDelta = "---";
                String avgSentDelta = "---";
                String passiveVoiceDelta = "---";
                String gradeLevelDelta = "---";
                String longSentDeltaClass = WRAP_STYLE_CENTER_ALIGN;
                String avgSentDeltaClass = WRAP_STYLE_CENTER_ALIGN;
                String passiveVoiceDeltaClass = WRAP_STYLE_CENTER_ALIGN;
                String gradeLevelDeltaClass = WRAP_STYLE_CENTER_ALIGN;
                // Only the latest revision shows deltas, in parentheses, each coloured by the sign
                // of its raw value through deltaClass.
                if (isRevision && isLatestRevision) {
                    Revision rev = s.getRevision();
                    longSentDelta = "(" + rev.getLongSentDelta() + ")";
                    avgSentDelta = "(" + rev.getAvgSentDelta() + ")";
                    passiveVoiceDelta = "(" + rev.getPassiveVoiceDelta() + ")";
                    gradeLevelDelta = "(" + rev.getReadingLevelDelta() + ")";
                    longSentDeltaClass = deltaClass(rev.getLongSentDeltaRaw().doubleValue());
                    // longValue drops any fraction, so a raw delta between -1 and 1 that is not an
                    // integer type picks the neutral style.
                    avgSentDeltaClass = deltaClass(rev.getAvgSentDeltaRaw().longValue());
                    passiveVoiceDeltaClass = deltaClass(rev.getPassiveVoiceDeltaRaw().doubleValue());
                    gradeLevelDeltaClass = deltaClass(rev.getReadingLevelDeltaRaw().doubleValue());

                }


                // Each threshold result is used as a style-key prefix, so it must be one of the
                // registered base keys such as "red", "yellow" or "green"; any other value finds
                // no style and the cell is left unstyled.
                String longSentClass = thresholdSettings.getLongSentenceClass(s.getTotalLongSentenceFraction());
                String avgSentClass = thresholdSettings.getAverageSentenceClass(s.getScanStats().avgSentenceLength);
                String passiveClass = thresholdSettings.getPassiveVoiceClass(s.getScanStats().getPassiveSentenceFraction());
                String readabilityClass = thresholdSettings.getReadingLevelClass(readabilityFlesch);
                String lixClass = thresholdSettings.getLixClass(readabilityLix);
                String gradeLevelClass = language.equalsIgnoreCase("EN") ? thresholdSettings.getGradeLevelClass(s.getScanStats().fleschKincaidGradeLevel) : thresholdSettings.getGradeLevelClass(s.getScanStats().lixGradeLevel);

                // Key example: a dark latest revision with a "red" long-sentence class uses
                // "redDarkGroupTopAlignright" in column 6 and "wrapStyleDarkGroupTop" in the text
                // columns.
                createCell(row, titleColumn++, "" + scanCount, styles.get(WRAP_STYLE + styleVariationString(dark, isRevision, isLatestRevision, isOriginal)));
                createCell(row, titleColumn++, scanName, styles.get(WRAP_STYLE + styleVariationString(dark, isRevision, isLatestRevision, isOriginal)));
                String textCellValue = "";
                if (isRevision) {
                    // Revision rows are labelled "Original" or "Revision " plus the index, for
                    // example "Revision 2"; scans without revisions leave the cell blank.
                    textCellValue = isOriginal ? "Original" : "Revision " + revisionIndex;
                }
                createCell(row, titleColumn++, textCellValue, styles.get(WRAP_STYLE + styleVariationString(dark, isRevision, isLatestRevision, isOriginal)));
                // Date.toString uses the JVM's default format and zone; a null completed date
                // throws here, which ends the loop through the catch below.
                createCell(row, titleColumn++, scanDate.toString(), styles.get(WRAP_STYLE + styleVariationString(dark, isRevision, isLatestRevision, isOriginal)));
                createCell(row, titleColumn++, language, styles.get(WRAP_STYLE + styleVariationString(dark, isRevision, isLatestRevision, isOriginal)));
                // Every value goes in as a string through createCell, so counts and scores are
                // stored as text, not as numeric cells.
                createCell(row, titleColumn++, wordCount + "", styles.get(WRAP_STYLE + styleVariationString(dark, isRevision, isLatestRevision, isOriginal)));
                createCell(row, titleColumn++, longSent + "", styles.get(longSentClass + styleVariationString(dark, isRevision, isLatestRevision, isOriginal) + ALIGN_RIGHT));
                createCell(row, titleColumn++, longSentDelta, styles.get(longSentDeltaClass + styleVariationString(dark, isRevision, isLatestRevision, isOriginal)));
                createCell(row, titleColumn++, avgSent + "", styles.get(avgSentClass + styleVariationString(dark, isRevision, isLatestRevision, isOriginal) + ALIGN_RIGHT));
                createCell(row, titleColumn++, avgSentDelta, styles.get(avgSentDeltaClass + styleVariationString(dark, isRevision, isLatestRevision, isOriginal)));
                // Passive voice is reported for English only; other languages show "---" with the
                // neutral right-aligned style in place of the threshold colour.
                createCell(row, titleColumn++, (language != null && !language.equalsIgnoreCase("en")) ? "---" : passive, (language != null && !language.equalsIgnoreCase("en")) ? styles.get(WRAP_STYLE + styleVariationString(dark, isRevision, isLatestRevision, isOriginal) + ALIGN_RIGHT) : styles.get(passiveClass + styleVariationString(dark, isRevision, isLatestRevision, isOriginal) + ALIGN_RIGHT));
                createCell(row, titleColumn++, passiveVoiceDelta, styles.get(passiveVoiceDeltaClass + styleVariationString(dark, isRevision, isLatestRevision, isOriginal)));
                createCell(row, titleColumn++, gradeLevel, styles.get(gradeLevelClass + styleVariationString(dark, isRevision, isLatestRevision, isOriginal) + ALIGN_RIGHT));
                createCell(row, titleColumn++, gradeLevelDelta, styles.get(gradeLevelDeltaClass + styleVariationString(dark, isRevision, isLatestRevision, isOriginal)));
                // The English Flesch score is shown out of 100, so 65 becomes "65/100"; other
                // languages show "---" as in the passive column.
                createCell(row, titleColumn++, ((language != null && !language.equalsIgnoreCase("en")) ? "---" : readabilityFlesch + "/100"), (language != null && !language.equalsIgnoreCase("en")) ? styles.get(WRAP_STYLE + styleVariationString(dark, isRevision, isLatestRevision, isOriginal) + ALIGN_RIGHT) : styles.get(readabilityClass + styleVariationString(dark, isRevision, isLatestRevision, isOriginal) + ALIGN_RIGHT));
                // LIX is written for every language, with its own threshold colour.
                createCell(row, titleColumn, readabilityLix + "", styles.get(lixClass + styleVariationString(dark, isRevision, isLatestRevision, isOriginal) + ALIGN_RIGHT));

            }
        } catch (Exception ex) {
            LOGGER.error("Error when populating the excel sheet", ex);
        }
    }


    /**
     * Must run on the workbook before populateSheet, since all cells take their styles from the
     * maps filled here; running it again replaces the entries with styles of the new workbook.
     */
    public static void initStylesAndFonts(Workbook wb) {

        // order matters here! fonts & formats must be registered before styles
        ExcelReportHelper.registerFormats(wb, formats);
        ExcelReportHelper.registerCommonFonts(wb, fonts);
        // fonts used by this worksheet specifically
        fonts.put("passiveFont", getColoredFont(wb, ExcelReportHelper.PASSIVE_COLOR));
        fonts.put("longWord", getColoredFont(wb, ExcelReportHelper.COMPLEX_WORD_COLOR));
        fonts.put("hiddenVerb", getColoredFont(wb, ExcelReportHelper.HIDDEN_VERB));
        fonts.put("longSentenceFont", getColoredFont(wb, ExcelReportHelper.LONG_SENTENCE_COLOR));
        fonts.put("veryLongSentenceFont", getColoredFont(wb, ExcelReportHelper.VERY_LONG_SENTENCE_COLOR));
        fonts.put("adverbFont", getColoredFont(wb, ExcelReportHelper.ADVERB_COLOR));
        fonts.put("noIssuesGrayFont", getColoredFont(wb, ExcelReportHelper.GRAY_COLOR));

        XSSFFont passiveFontUnderline = getColoredFont(wb, ExcelReportHelper.PASSIVE_COLOR);
        passiveFontUnderline.setUnderline(Font.U_SINGLE);
        fonts.put("passiveFontUnderline", passiveFontUnderline);

        // "redFont", "yellowFont", "greenFont" and the title font are never put into the map by
        // this method, so they must come from the helper calls above; a missing key leaves the
        // style with a null font.
        XSSFCellStyle red = baseTableStyle(wb);
        red.setFont(fonts.get("redFont"));
        red.setVerticalAlignment(VerticalAlignment.TOP);
        red.setAlignment(HorizontalAlignment.CENTER);
        styles.put("red", red);

        XSSFCellStyle yellow = baseTableStyle(wb);
        yellow.setFont(fonts.get("yellowFont"));
        yellow.setVerticalAlignment(VerticalAlignment.TOP);
        yellow.setAlignment(HorizontalAlignment.CENTER);
        styles.put("yellow", yellow);

        XSSFCellStyle green = baseTableStyle(wb);
        green.setFont(fonts.get("greenFont"));
        green.setVerticalAlignment(VerticalAlignment.TOP);
        green.setAlignment(HorizontalAlignment.CENTER);
        styles.put(GREEN, green);


        // The helper registers the shared styles, including "logoStyle", which the title cell
        // looks up.
        ExcelReportHelper.registerCommonStyles(wb, styles, fonts, formats, "logoStyle");

        XSSFCellStyle wrapStyle = baseTableStyle(wb);
        wrapStyle.setWrapText(true);
        wrapStyle.setFont(fonts.get(TITLE_FONT));
        wrapStyle.setVerticalAlignment(VerticalAlignment.TOP);
        styles.put(WRAP_STYLE, wrapStyle);

        // Cloned from the finished wrap style, so the centred variant keeps its wrapping, font,
        // borders and top alignment and changes only the horizontal alignment.
        XSSFCellStyle wrapStyleCenterAlign = wrapStyle.copy();
        wrapStyleCenterAlign.setAlignment(HorizontalAlignment.CENTER);
        styles.put(WRAP_STYLE_CENTER_ALIGN, wrapStyleCenterAlign);

        // The base styles are registered before their variations, because data rows also use the
        // bare key when styleVariationString returns an empty suffix (a light row for a middle
        // revision).
        registerStyleVariations(wrapStyle, WRAP_STYLE, styles);
        registerStyleVariations(wrapStyleCenterAlign, WRAP_STYLE_CENTER_ALIGN, styles);
        registerStyleVariations(red, "red", styles);
        registerStyleVariations(yellow, "yellow", styles);
        registerStyleVariations(green, GREEN, styles);

    }


    /**
     * Registers 15 styles per key on top of the base: dark, group-top, group-bottom and single
     * (both borders), each also in dark form, plus a right-aligned copy of all eight fill and
     * border combinations, base included.
     */
    static void registerStyleVariations(XSSFCellStyle style, String styleKey, Map<String, XSSFCellStyle> styles) {
        XSSFCellStyle styleDark = cloneStyleDark(style);
        XSSFCellStyle styleGroupBottom = cloneStyleGroupBottom(style);
        XSSFCellStyle styleDarkGroupBottom = cloneStyleGroupBottom(styleDark);
        XSSFCellStyle styleGroupTop = cloneStyleGroupTop(style);
        XSSFCellStyle styleDarkGroupTop = cloneStyleGroupTop(styleDark);
        // Single is built from the group-bottom clone, so it carries the dark top and bottom
        // borders that mark a scan without revisions.
        XSSFCellStyle styleSingle = cloneStyleGroupTop(styleGroupBottom);
        XSSFCellStyle styleDarkSingle = cloneStyleGroupTop(styleDarkGroupBottom);

        XSSFCellStyle styleAlignright = cloneStyleAlignRight(style);
        XSSFCellStyle styleDarkAlignright = cloneStyleAlignRight(styleDark);
        XSSFCellStyle styleGroupBottomAlignright = cloneStyleAlignRight(styleGroupBottom);
        XSSFCellStyle styleDarkGroupBottomAlignright = cloneStyleAlignRight(styleDarkGroupBottom);
        XSSFCellStyle styleGroupTopAlignright = cloneStyleAlignRight(styleGroupTop);
        XSSFCellStyle styleDarkGroupTopAlignright = cloneStyleAlignRight(styleDarkGroupTop);
        XSSFCellStyle styleSingleAlignright = cloneStyleAlignRight(styleSingle);
        XSSFCellStyle styleDarkSingleAlignright = cloneStyleAlignRight(styleDarkSingle);

        styles.put(styleKey + "Dark", styleDark);
        styles.put(styleKey + "GroupBottom", styleGroupBottom);
        styles.put(styleKey + "GroupTop", styleGroupTop);
        styles.put(styleKey + "DarkGroupBottom", styleDarkGroupBottom);
        styles.put(styleKey + "DarkGroupTop", styleDarkGroupTop);
        styles.put(styleKey + "Single", styleSingle);
        styles.put(styleKey + "DarkSingle", styleDarkSingle);
        styles.put(styleKey + ALIGN_RIGHT, styleAlignright);
        styles.put(styleKey + "DarkAlignright", styleDarkAlignright);
        styles.put(styleKey + "GroupBottomAlignright", styleGroupBottomAlignright);
        styles.put(styleKey + "GroupTopAlignright", styleGroupTopAlignright);
        styles.put(styleKey + "DarkGroupBottomAlignright", styleDarkGroupBottomAlignright);
        styles.put(styleKey + "DarkGroupTopAlignright", styleDarkGroupTopAlignright);
        styles.put(styleKey + "SingleAlignright", styleSingleAlignright);
        styles.put(styleKey + "DarkSingleAlignright", styleDarkSingleAlignright);

    }

    /**
     * Builds the suffix from shading and group position. Examples: dark, no revision gives
     * "DarkSingle"; light latest revision gives "GroupTop"; light original gives "GroupBottom". A
     * revision that is neither latest nor original gets "" or "Dark", so only the ends of a group
     * get dark borders.
     */
    static String styleVariationString(Boolean dark,
                                       Boolean isRevision, Boolean isLatestRevision,
                                       Boolean isOriginal) {
        String variation = "";
        if (dark)
            variation += "Dark";

        if (isRevision) {
            if (isLatestRevision) {
                variation += "GroupTop";
            } else if (isOriginal) {
                variation += "GroupBottom";
            }
        } else {
            variation += "Single";
        }

        return variation;
    }


    /**
     * Negative deltas map to the "green" style, positive to "red", and zero to the neutral centred
     * style; the long overload below keeps the same mapping for integer deltas.
     */
    static String deltaClass(double delta) {
        if (delta < 0) {
            return GREEN;
        } else if (delta > 0) {
            return "red";
        } else {
            return WRAP_STYLE_CENTER_ALIGN;
        }
    }

    static String deltaClass(long delta) {
        if (delta < 0) {
            return GREEN;
        } else if (delta > 0) {
            return "red";
        } else {
            return WRAP_STYLE_CENTER_ALIGN;
        }
    }

    static XSSFColor color(int r, int g, int b) {
        return new XSSFColor(new Color(r, g, b), null);
    }

    /**
     * Every table style starts here with thin gray top and bottom borders and a solid white fill,
     * so light rows get an explicit fill, not the default background.
     */
    static XSSFCellStyle baseTableStyle(Workbook wb) {

        XSSFCellStyle baseStyle = (XSSFCellStyle) wb.createCellStyle();
        baseStyle.setBorderBottom(BorderStyle.THIN);
        baseStyle.setBottomBorderColor(color(217, 217, 217));
        baseStyle.setBorderTop(BorderStyle.THIN);
        baseStyle.setTopBorderColor(color(217, 217, 217));

        XSSFColor white = color(255, 255, 255);
        baseStyle.setFillForegroundColor(white);
        // solid foreground fill
        baseStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        return baseStyle;
    }

    /**
     * Replaces only the fill with a darker gray and keeps the source's horizontal alignment, so
     * dark variants differ from their source by shading alone.
     */
    static XSSFCellStyle cloneStyleDark(XSSFCellStyle style) {
        XSSFCellStyle cloneStyle = style.copy();

        XSSFColor darkCell = color(242, 242, 242);
        cloneStyle.setFillForegroundColor(darkCell);
        // solid foreground fill
        cloneStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        cloneStyle.setAlignment(style.getAlignment());

        return cloneStyle;
    }

    /**
     * Switches the bottom border to black, marking the last row of a revision group; the
     * top-border variant below does the same for the first row.
     */
    static XSSFCellStyle cloneStyleGroupBottom(XSSFCellStyle style) {
        XSSFCellStyle cloneStyle = style.copy();

        cloneStyle.setBorderBottom(BorderStyle.THIN);
        cloneStyle.setBottomBorderColor(color(0, 0, 0));

        cloneStyle.setAlignment(style.getAlignment());


        return cloneStyle;
    }

    static XSSFCellStyle cloneStyleGroupTop(XSSFCellStyle style) {
        XSSFCellStyle cloneStyle = style.copy();

        cloneStyle.setBorderTop(BorderStyle.THIN);
        cloneStyle.setTopBorderColor(color(0, 0, 0));

        cloneStyle.setAlignment(style.getAlignment());


        return cloneStyle;
    }

    /**
     * Changes only the horizontal alignment, which keeps the fill and borders already set on the
     * style it copies.
     */
    static XSSFCellStyle cloneStyleAlignRight(XSSFCellStyle style) {
        XSSFCellStyle cloneStyle = style.copy();

        cloneStyle.setAlignment(HorizontalAlignment.RIGHT);


        return cloneStyle;
    }

    /**
     * Every font made for this sheet through this method is size 12; only the colour varies.
     */
    static XSSFFont getColoredFont(Workbook wb, XSSFColor color) {
        return ExcelReportHelper.getColoredFont(wb, color, 12);
    }

    /**
     * Sets a string value and a style on a new cell; a null style (a key not in the map) leaves
     * the cell with the default style.
     */
    public static Cell createCell(Row r, int index, String value, CellStyle style) {
        Cell c = r.createCell(index);
        c.setCellValue(value);
        c.setCellStyle(style);
        return c;
    }

}
