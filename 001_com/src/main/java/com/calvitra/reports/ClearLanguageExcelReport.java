/*
 * Builds a clear-language Excel workbook from a finished Scan and writes it to an owner-only
 * temporary .xlsx file. createPlainLanguageExcelReport first stores the eight issue-visibility
 * flags in static fields. It then calls generateReportFile, which registers fonts and styles into
 * the static maps and fills a "Clear Language" sheet, adding "Watchwords" and "Long words" sheets
 * only when the scan has that data. Every populate method reads fonts, styles and flags from this
 * shared static state, so initStylesAndFonts must run on a workbook before any of its sheets are
 * filled. For each paragraph, annotated issues become character ranges keyed by Point in a
 * TreeMap, painted onto the paragraph text as rich-text fonts, while threshold classes pick the
 * colour of score cells.
 */
package com.calvitra.reports;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.domain.Paragraph;
import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanType;
import com.calvitra.domain.Thresholds;
import com.calvitra.domain.User;
import com.calvitra.domain.dto.ParagraphStatsDTO;
import com.calvitra.domain.scanresult.IAnnotatedText;
import com.calvitra.domain.scanresult.LongWord;
import com.calvitra.domain.scanresult.ParagraphStats;
import com.calvitra.domain.scanresult.WatchWordEntry;
import com.calvitra.utils.FileUtils;
import com.calvitra.utils.JsonParserUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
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
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean, but every member is static, so all reports built in the JVM share
 * the same style, font and flag state; createPlainLanguageExcelReport builds them one at a time.
 */
@Service
public class ClearLanguageExcelReport {

  /**
   * Named by the simple class name, not the fully qualified one.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(
    ClearLanguageExcelReport.class.getSimpleName()
  );

  /**
   * Keys into the static fonts and styles maps; each must match a name registered in
   * initStylesAndFonts or by ExcelReportHelper, or the lookup returns null.
   */
  private static final String WRAP_STYLE = "wrapStyle";
  private static final String UNDERLINED_FONT = "underlinedFont";
  private static final String TITLE_FONT = "titleFont";
  private static final String BOLD_STYLE = "boldStyle";
  private static final String COM_CALVITRA_I18N_READABILITY =
    "com.calvitra.i18n.readability";
  private static final String WATCH_WORD_FONT = "watchWordFont";
  private static final String ADVERB_FONT = "adverbFont";
  private static final String VERY_LONG_SENTENCE_FONT =
    "veryLongSentenceFont";
  private static final String PASSIVE_FONT = "passiveFont";
  private static final String HIDDEN_VERB = "hiddenVerb";
  /**
   * Issue-type names, compared case-insensitively against IAnnotatedText.getIssueType() when
   * choosing category labels and highlight fonts.
   */
  private static final String LONG_WORD = "Long Word";
  private static final String LONG_WORD_FONT = "longWordFont";
  private static final String LONG_WORD_UNDERLINED = "Long Word Underlined";
  private static final String LONG_SENTENCE_FONT = "longSentenceFont";
  private static final String WATCH_WORD = "WatchWord";
  private static final String ADVERB = "Adverb";
  private static final String WATCH_WORD_UNDERLINED =
    "WatchWord Underlined";
  private static final String ADVERB_UNDERLINED = "Adverb Underlined";
  private static final String GRAMMAR_FONT = "grammarFontColor";
  private static final String GRAMMAR_UNDERLINED_FONT =
    "grammarUnderlinedFont";
  private static final String GRAMMAR = "Grammar";
  private static final String PASSIVE_UNDERLINED_FONT =
    "passiveFontUnderline";
  /**
   * Unlike the other keys this one is public; it names the underlined font that both
   * long-word-underlined and watchword-underlined issues are painted with in setIAnnotatedText.
   */
  public static final String LONG_WORD_UNDERLINED_FONT =
    "longWordUnderlinedFont";

  /**
   * Excel's per-cell text limit of 32767 characters; highlight ranges beyond it are clamped or
   * skipped in populateSheet.
   */
  static int maxCellLength = Short.MAX_VALUE; // POI specific

  /**
   * Shared by every workbook built through this class and refilled by initStylesAndFonts; POI
   * fonts and styles belong to the workbook that created them, so entries left from an earlier
   * workbook must be replaced before a new one is filled.
   */
  static Map<String, XSSFCellStyle> styles = new HashMap<>();
  static Map<String, XSSFFont> fonts = new HashMap<>();
  static Map<String, Short> formats = new HashMap<>();
  
  /**
   * Assigned from the arguments of createPlainLanguageExcelReport, or through setShowWatchWords,
   * and read while populating; they decide which issue types are highlighted, listed as categories
   * and given suggestions.
   */
  private static boolean showAdverbs;
  private static boolean showHiddenVerbs;
  private static boolean showPassiveVoice;
  private static boolean showLongSentences;
  private static boolean showVeryLongSentences;
  private static boolean showLongWords;
  private static boolean showWatchWords;
  private static boolean showGrammar;

  /**
   * Returns the written temporary file, or null if building or writing the workbook throws;
   * nothing here deletes the file afterwards.
   */
  public static synchronized File createPlainLanguageExcelReport(
    Scan scan,
    User user,
    Thresholds tresholdSettings,
    boolean adv,
    boolean hVerbs,
    boolean pVoice,
    boolean lSentences,
    boolean vLSentences,
    boolean lWords,
    boolean wWords,
    boolean grammar
  )
    throws IOException {
    String reportName;
    // Text scans may have long, multi-line titles, so only the first ten characters are kept and
    // newlines removed after cutting, e.g. "Hello\nWorld!!" gives "Hello\nWorl" and then
    // "HelloWorl".
    if (scan.getScanType().equals(ScanType.TEXT)) {
      String title = scan.getTitle();
      reportName =
        scan
          .getTitle()
          .substring(0, Math.min(title.length(), 10))
          .replace("\n", ""); // limit report file name
    } else {
      reportName = scan.getTitle();
    }
    File reportFile;
    try {
      // File.createTempFile rejects prefixes shorter than three characters and fails on names the
      // file system refuses; either failure falls back to a prefix built from "Scan", the scan
      // type and the scan id.
      reportFile = File.createTempFile(reportName, ".xlsx");
      FileUtils.setFilePermissionsToOwnerOnly(reportFile);
    } catch (Exception ex) {
      LOGGER.error("Error creating report file", ex);
      reportFile =
        File.createTempFile(
          "Scan" +
          scan.getScanType().toString() +
          scan.getId(),
          ".xlsx"
        );
      FileUtils.setFilePermissionsToOwnerOnly(reportFile);
    }

    // Must be assigned before generateReportFile, which reads them while populating the main
    // sheet; they keep these values after this call returns.
    showAdverbs = adv;
    showHiddenVerbs = hVerbs;
    showPassiveVoice = pVoice;
    showLongSentences = lSentences;
    showVeryLongSentences = vLSentences;
    showLongWords = lWords;
    showWatchWords = wWords;
    showGrammar = grammar;

    // generateReportFile catches its own errors, so a workbook is always returned here, possibly
    // with only some sheets filled.
    SXSSFWorkbook wb = generateReportFile(scan, tresholdSettings, user);
    try (SXSSFWorkbook workbook = wb) {
      long reportTime = Calendar.getInstance().getTimeInMillis();
      LOGGER.info(
        "OVERALL TIME TO GENERATE REPORT TOOK_____{}ms.\n",
        (Calendar.getInstance().getTimeInMillis() - reportTime)
      );

      // The stream is closed by its own try block before the outer one closes the workbook.
      try (FileOutputStream out = new FileOutputStream(reportFile)) {
        wb.write(out);
      }
    } catch (Exception e) {
      LOGGER.error("Error generating Plain Language Excel report", e);
      // Any failure while writing gives a null result rather than a file with partial content.
      return null;
    } finally {
      // Runs after the try-with-resources has closed the workbook; dispose removes the temporary
      // files SXSSF streams rows to.
      wb.dispose();
    }
    return reportFile;
  }

  public static SXSSFWorkbook generateReportFile(
    Scan scan,
    Thresholds tresholdSettings,
    User user
  ) {
    SXSSFWorkbook wb = new SXSSFWorkbook(
      null,
      10,
      false,
      true
    );
    try {
      // Fonts and styles are registered on this workbook before any sheet is populated, because
      // every populate method looks them up by key in the static maps.
      initStylesAndFonts(wb);
      boolean longWords = false;

      Sheet sheet = wb.createSheet("Clear Language");
      // A zoom of 80 percent.
      sheet.setZoom(80);
      populateSheet(sheet, scan, tresholdSettings, user);

      // Populating the new sheet for watchwords
      if (
        !(
          scan.getWatchWords() == null ||
          scan.getWatchWords().getEntries() == null ||
          scan.getWatchWords().getEntries().isEmpty()
        )
      ) {
        // Reached only when the scan has at least one watchword entry.
        Sheet watchwordSheet = wb.createSheet("Watchwords");
        watchwordSheet.setZoom(80);
        populateWatchWordsSheet(watchwordSheet, scan);
      }
      // Stops at the first paragraph with a non-empty long-word list; the long-words sheet is
      // added only in that case.
      for (Paragraph paragraph : scan.getScanParagraphs()) {
        if (
          paragraph.getParagraphStats().getLongWords() != null &&
          !paragraph.getParagraphStats().getLongWords().isEmpty()
        ) {
          // We only want to create the sheet if there are longwords
          longWords = true;
          break;
        }
      }

      if (longWords) {
        Sheet longWordsSheet = wb.createSheet("Long words");
        longWordsSheet.setZoom(80);
        populateLongWordsSheet(longWordsSheet, scan);
      }
    } catch (Exception e) {
      // Any failure is logged and the partly filled workbook is still returned, so the caller
      // writes whatever was built.
      LOGGER.error("Error generating Excel report", e);
    }
    return wb;
  }

  public static String getChangeToCellString(
    WatchWordEntry watchWordEntry
  ) {
    // Joins the change-to suggestions with " | ", e.g. ["use", "utilise"] gives "use | utilise"; a
    // null or empty list gives an empty string. A separator is added after an element only when
    // that element's first index is before the last position, and the result is trimmed.
    StringBuilder changeToParsed = new StringBuilder();
    Optional<List<String>> changeTo = Optional.ofNullable(
      watchWordEntry.getChangeTo()
    );
    if (changeTo.isPresent() && !changeTo.get().isEmpty()) {
      for (String changeToSuggestion : changeTo.get()) {
        changeToParsed.append(changeToSuggestion);
        if (
          changeTo.get().indexOf(changeToSuggestion) <
          changeTo.get().size() - 1
        ) {
          changeToParsed.append(" | ");
        }
      }
    }

    return changeToParsed.toString().trim();
  }

  private static void populateWatchWordsSheet(Sheet sheet, Scan scan) {
    // This is a new sheet in the excel document to display the Watchword results
    // Set up the heading for the sheet
    Locale locale;
    // Non-English scans load the bundle for their language code; English scans use the JVM default
    // locale, so English labels come from whatever bundle that default resolves to.
    locale =
      scan.getLanguage() != null && !scan.getLanguage().equalsIgnoreCase("EN")
        ? new Locale.Builder().setLanguage(scan.getLanguage()).build()
        : Locale.getDefault();
    ResourceBundle i18n = ResourceBundle.getBundle(
      COM_CALVITRA_I18N_READABILITY,
      locale
    );

    int columnIndex = 0;
    int rowIndex = 0;
    Map<String, Integer> occurrencesMap = new HashMap<>();

    Row row = sheet.createRow(rowIndex);
    // Widths are in 1/256 of a character: 3840 is 15 characters, 12800 is 50, 19200 is 75 and 6400
    // is 25.
    sheet.setColumnWidth(0, 3840);
    sheet.setColumnWidth(1, 12800);
    sheet.setColumnWidth(2, 19200);
    sheet.setColumnWidth(3, 19200);
    sheet.setColumnWidth(4, 6400);
    createCell(
      row,
      columnIndex++,
      i18n.getString("category"),
      styles.get(BOLD_STYLE)
    );
    createCell(
      row,
      columnIndex++,
      i18n.getString("search-term"),
      styles.get(BOLD_STYLE)
    );
    createCell(
      row,
      columnIndex++,
      i18n.getString("change-to"),
      styles.get(BOLD_STYLE)
    );
    createCell(
      row,
      columnIndex++,
      i18n.getString("description"),
      styles.get(BOLD_STYLE)
    );
    // The last header uses columnIndex without incrementing, since data rows reset it to 0 for
    // each entry.
    createCell(
      row,
      columnIndex,
      i18n.getString("occurrences"),
      styles.get(BOLD_STYLE)
    );


    rowIndex++;

    // Maps each result pattern to its occurrence count; if a pattern appears twice among the
    // results, the later entry's count wins.
    for (
      int j = 0;
      j < scan.getWatchWordsResults().getDictionaryEntries().length;
      j++
    ) {
      WatchWordEntry[] wWordArray = scan
        .getWatchWordsResults()
        .getDictionaryEntries();
      occurrencesMap.put(wWordArray[j].getPattern(), wWordArray[j].getOccurrences());
    }

    // One row per configured watchword entry, starting below the header at row 1.
    for (
      int i = 0;
      i < scan.getWatchWords().getEntries().size();
      i++
    ) {
      row = sheet.createRow(rowIndex++);

      List<WatchWordEntry> wWordList = scan.getWatchWords().getEntries();
      // A new ObjectMapper is built on each iteration; the entry is serialized to JSON and parsed
      // back into a WatchWordEntry before its fields are read.
      ObjectMapper objectMapper = new ObjectMapper();
      String jsonString = "";
      try {
        jsonString =
          objectMapper.writeValueAsString(wWordList.get(i));
      } catch (JsonProcessingException e) {
        LOGGER.error("Error generating Plain Language Excel report", e);
      }
      WatchWordEntry watchword = JsonParserUtil.readFromString(
        jsonString,
        WatchWordEntry.class
      );
      columnIndex = 0;
      createCell(
        row,
        columnIndex++,
        watchword.getGroup(),
        null
      );
      createCell(
        row,
        columnIndex++,
        watchword.getPattern(),
        null
      );
      createCell(
        row,
        columnIndex++,
        getChangeToCellString(watchword),
        null
      );
      createCell(
        row,
        columnIndex++,
        watchword.getDescription(),
        null
      );
      Cell occurrencesCell = row.createCell(columnIndex);
      // Entries whose pattern has no result in occurrencesMap show 0 occurrences.
      occurrencesCell.setCellValue(occurrencesMap.getOrDefault(watchword.getPattern(), 0));
    }
  }

  private static void populateLongWordsSheet(Sheet sheet, Scan scan) {
    Locale locale;
    locale =
      scan.getLanguage() != null && !scan.getLanguage().equalsIgnoreCase("EN")
        ? new Locale.Builder().setLanguage(scan.getLanguage()).build()
        : Locale.getDefault();
    ResourceBundle.getBundle(COM_CALVITRA_I18N_READABILITY, locale);
    int rowIndex = 0;
    Map<String, Integer> occurrencesMap = new HashMap<>();

    sheet.getWorkbook();
    Row row = sheet.createRow(rowIndex);
    // Widths in 1/256 of a character: 8960 is 35 characters for the word, 2560 is 10 for the
    // count.
    sheet.setColumnWidth(0, 8960);
    sheet.setColumnWidth(1, 2560);

    // Counts long words across all paragraphs by exact text, so case variants get separate rows; a
    // word found once in each of two paragraphs ends with a count of 2.
    for (
      Paragraph paragraph : scan.getScanParagraphs()
    ) {
      // build map of long  words and their occurrences
      if (paragraph.getParagraphStats().getLongWords() != null) {
        for (
          LongWord longWord : (paragraph
            .getParagraphStats()
            .getLongWords())
        ) {
          if (occurrencesMap.containsKey(longWord.getText())) {
            String word = longWord.getText();
            occurrencesMap.put(word, occurrencesMap.get(word) + 1);
          } else {
            occurrencesMap.put(longWord.getText(), 1);
          }
        }
      }
    }

    // Rows follow HashMap key order, not text or count order; column 0 holds the word and column 1
    // its count, with no header row.
    List<String> keyList = new ArrayList<>(occurrencesMap.keySet());
    for (String s : keyList) {
      row = sheet.createRow(rowIndex++);
      int columnIndex = 0;

      createCell(row, columnIndex++, s, null);
      Cell countCell = row.createCell(columnIndex);
      countCell.setCellValue(occurrencesMap.get(s));
    }
  }

  /**
   * Row 0 holds document info and scan-wide statistics, row 1 is a spacer, row 2 the headers, and
   * from row 3 there is one row per paragraph in paragraph-counter order.
   */
  private static void populateSheet(
    Sheet sheet,
    Scan scan,
    Thresholds tresholdSettings,
    User user
  ) {
    Locale locale;
    locale =
      scan.getLanguage() != null && !scan.getLanguage().equalsIgnoreCase("EN")
        ? new Locale.Builder().setLanguage(scan.getLanguage()).build()
        : Locale.getDefault();
    ResourceBundle i18n = ResourceBundle.getBundle(
      COM_CALVITRA_I18N_READABILITY,
      locale
    );

    SXSSFWorkbook wb = (SXSSFWorkbook) sheet.getWorkbook();
    sheet.setColumnWidth(0, 10240); // paragraph #
    sheet.setColumnWidth(1, 3840); // category
    sheet.setColumnWidth(2, 19200); // document content
    sheet.setColumnWidth(3, 3072); // readability level
    sheet.setColumnWidth(4, 3072); // grade level
    sheet.setColumnWidth(5, 12800); // suggestions
    // The watchword column exists only when watchwords are shown, and the header and data cells at
    // index 6 follow the same flag.
    if (showWatchWords) {
      sheet.setColumnWidth(6, 12800); // Watchwords
    }

    // PAGE SETUP
    // Autobreaks
    try {
      // A failure here is only logged, so page setup continues.
      sheet.setAutobreaks(true);
    } catch (Exception e) {
      LOGGER.info(
        "Ignoring error setting auto break/fit to page for excel doc"
      );
    }
    // Fits the print to one page wide and, with height 0, as many pages tall as needed;
    // setFitToPage turns these settings on.
    sheet.getPrintSetup().setFitWidth((short) 1);
    sheet.getPrintSetup().setFitHeight((short) 0);
    sheet.setFitToPage(true);

    Row row = sheet.createRow(0);
    // Row 0 is five default rows tall to hold the multi-line document info.
    row.setHeightInPoints(
      5 * sheet.getDefaultRowHeightInPoints()
    );

    // The helper builds the opening rich text from the fonts map; generation time, the user's
    // email and the scan language are appended in the title font.
    XSSFRichTextString docInfo = ExcelReportHelper.generateDocumentInfoRichText(
      wb,
      fonts
    );
    // Pattern gives day, short month name, four-digit year and 24-hour time.
    SimpleDateFormat dateFormat = new SimpleDateFormat(
      "d MMM yyyy HH:mm"
    );
    docInfo.append(
      ("\nGenerated on " +
        dateFormat.format(new Date()) +
        "\nby " +
        user.getUserEmail()),
      fonts.get(TITLE_FONT)
    );
    docInfo.append(
      "\nLanguage: " +
      (scan.getLanguage() == null ? "EN" : scan.getLanguage()),
      fonts.get(TITLE_FONT)
    );

    Cell logoCell = row.createCell(0);
    logoCell.setCellValue(docInfo);
    logoCell.setCellStyle(styles.get(WRAP_STYLE));

    // Long-sentence totals include very long sentences, and fractions become percentages: 0.12 +
    // 0.03 gives 15.0, printed below as "(15.00%)".
    int longSentenceCount =
      (scan.getScanStats().longSentenceCount +
        scan.getScanStats().veryLongSentenceCount);
    double longSentenceDensity =
      (scan.getScanStats().getLongSentenceFraction() +
        scan
          .getScanStats()
          .getVeryLongSentenceFraction()) *
      100;
    int passiveSentenceCount =
      scan.getScanStats().passiveSentenceCount;
    double passiveDensity =
      scan.getScanStats().getPassiveSentenceFraction() * 100;
    int readability = scan.getScanStats().fleschReadingLevel;
    int lix = scan.getScanStats().lixReadabilityScore;
    // English scans report the Flesch-Kincaid grade, every other language the LIX grade.
    String gradeLvl =
      scan.getLanguage() == null ||
      scan
        .getLanguage()
        .equalsIgnoreCase("EN")
        ? scan.getScanStats().getFleschKincaidGradeLevelFormatted()
        : scan.getScanStats().getLixGradeLevelFormatted();

    XSSFRichTextString statInfo = (XSSFRichTextString) wb
      .getCreationHelper()
      .createRichTextString("");
    // The threshold class names the font: the class plus "Font" must match a registered key such
    // as "redFont" for the line to be coloured.
    String readabilityClass = tresholdSettings.getLongSentenceClass(
      scan.getScanStats().getTotalLongSentenceFraction()
    );
    statInfo.append(
      i18n.getString("number-of-long-sentences") +
      ": " +
      longSentenceCount +
      " ",
      fonts.get(readabilityClass + "Font")
    );
    statInfo.append(
      ("\t" + String.format("(%1$.2f%%)", longSentenceDensity)),
      fonts.get(readabilityClass + "Font")
    );

    // Passive-voice statistics are shown only for English scans or scans with no language.
    if (
      scan.getLanguage() == null ||
      scan.getLanguage().equalsIgnoreCase("EN")
    ) {
      readabilityClass =
        tresholdSettings.getPassiveVoiceClass(
          scan.getScanStats().getPassiveSentenceFraction()
        );
      statInfo.append(
        "\nNumber of Passive Sentences: " +
        passiveSentenceCount +
        " ",
        fonts.get(readabilityClass + "Font")
      );
      statInfo.append(
        ("\t" + String.format("(%1$.2f%%)", passiveDensity)),
        fonts.get(readabilityClass + "Font")
      );
    }

    // The readability class comes from the Flesch reading level for English and the LIX score
    // otherwise, and colours the readability line appended next.
    readabilityClass =
      scan.getLanguage() == null ||
      scan
        .getLanguage()
        .equalsIgnoreCase("EN")
        ? tresholdSettings.getReadingLevelClass(
          scan.getScanStats().fleschReadingLevel
        )
        : tresholdSettings.getLixClass(
          scan.getScanStats().lixReadabilityScore
        );

    if (
      scan.getLanguage() != null &&
      !scan.getLanguage().equalsIgnoreCase("EN")
    ) {
      statInfo.append(
        "\nReadability (LIX): " + lix,
        fonts.get(readabilityClass + "Font")
      );
    } else {
      statInfo.append(
        "\nReadability: " + readability,
        fonts.get(readabilityClass + "Font")
      );
    }

    // Grade-level thresholds are applied to whichever grade matches the language, the same choice
    // made for gradeLvl above.
    readabilityClass =
      scan.getLanguage() == null ||
      scan
        .getLanguage()
        .equalsIgnoreCase("EN")
        ? tresholdSettings.getGradeLevelClass(
          scan.getScanStats().fleschKincaidGradeLevel
        )
        : tresholdSettings.getGradeLevelClass(
          scan.getScanStats().lixGradeLevel
        );
    statInfo.append(
      "\nGrade Level: " + gradeLvl,
      fonts.get(readabilityClass + "Font")
    );

    Cell statsCell = row.createCell(1);
    statsCell.setCellValue(statInfo);
    statsCell.setCellStyle(styles.get(WRAP_STYLE));

    // Merges columns 1 to 3 of row 0 so the statistics text spans the category, content and
    // readability columns.
    sheet.addMergedRegion(new CellRangeAddress(0, 0, 1, 3));

    row = sheet.createRow(1);
    // Row 1 is an empty spacer, twice the default height.
    row.setHeightInPoints(
      2 * sheet.getDefaultRowHeightInPoints()
    );

    // HEADERS
    row = sheet.createRow(2);
    // repeat the top rows on each printed page
    sheet.setRepeatingRows(CellRangeAddress.valueOf("2:3"));
    // Header labels fill columns 0 to 5 in the order the paragraph rows use below; titleColumn is
    // reused there as the running column index.
    int titleColumn = 0;
    createCell(
      row,
      titleColumn++,
      i18n.getString("paragraph-number"),
      styles.get(BOLD_STYLE)
    );
    createCell(
      row,
      titleColumn++,
      i18n.getString("category"),
      styles.get(BOLD_STYLE)
    );
    createCell(
      row,
      titleColumn++,
      i18n.getString("document-content"),
      styles.get(BOLD_STYLE)
    );
    // Only the readability header changes with language; the other fixed labels are not
    // translated.
    createCell(
      row,
      titleColumn++,
      (scan.getLanguage() != null && !scan.getLanguage().equalsIgnoreCase("EN"))
        ? "Readability (LIX)"
        : "Readability",
      styles.get(BOLD_STYLE)
    );
    createCell(
      row,
      titleColumn++,
      "Grade Level",
      styles.get(BOLD_STYLE)
    );
    createCell(
      row,
      titleColumn++,
      "Suggestions",
      styles.get(BOLD_STYLE)
    );
    if (showWatchWords) {
      createCell(
        row,
        titleColumn,
        "Watchwords",
        styles.get(BOLD_STYLE)
      );
    }

    // Freezes rows 0 to 2 so the info block and headers stay visible while scrolling; paragraph
    // rows start at index 3.
    sheet.createFreezePane(0, 3, 0, 3);
    int rowNum = 3;
    try {
      List<Paragraph> paragraphs = scan.getScanParagraphs();
      // Sorts the scan's own paragraph list in place, so the list keeps this order after the
      // report is built.
      paragraphs.sort(
        Comparator.comparingInt(Paragraph::getParagraphCounter)
      );
      for (
        Paragraph p : paragraphs
      ) {
        titleColumn = 0;
        row = sheet.createRow(rowNum++);

        XSSFRichTextString categoryStr = (XSSFRichTextString) wb
          .getCreationHelper()
          .createRichTextString("");
        // Applying a font to an empty rich string sets its default font; each later append passes
        // its own font.
        categoryStr.applyFont(fonts.get(TITLE_FONT));

        ParagraphStats pStats = p.getParagraphStats();
        ParagraphStatsDTO paragraphStatsDTO = new ParagraphStatsDTO(
          p.getParagraphStats()
        );
        // Issues are filtered by the visibility flags and the scan's whitelist results.
        List<IAnnotatedText> annotatedText = paragraphStatsDTO.getIssues(
          showAdverbs,
          showHiddenVerbs,
          showPassiveVoice,
          showLongSentences,
          showVeryLongSentences,
          showWatchWords,
          showLongWords,
          showGrammar,
          scan.getWhitelistResults()
        );

        if (annotatedText != null && !annotatedText.isEmpty()) {
          // Reduces the annotations to distinct category names: adverb-underlined becomes
          // "Adverb", watchword-underlined becomes "WatchWord", long-word-underlined adds nothing,
          // and any other type is added under its own name. Being a HashSet, the category lines
          // come out in no fixed order.
          Set<String> issueFound = new HashSet<>();

          annotatedText.forEach(
            a -> {
              if (
                a
                  .getIssueType()
                  .equalsIgnoreCase(ADVERB_UNDERLINED) &&
                !issueFound.contains(ADVERB)
              ) {
                issueFound.add(ADVERB);
              } else if (
                a
                  .getIssueType()
                  .equalsIgnoreCase(WATCH_WORD_UNDERLINED)
              ) {
                issueFound.add(WATCH_WORD);
              } else if (
                !a
                  .getIssueType()
                  .equalsIgnoreCase(ADVERB_UNDERLINED) &&
                !a
                  .getIssueType()
                  .equalsIgnoreCase(LONG_WORD_UNDERLINED) &&
                !a
                  .getIssueType()
                  .equalsIgnoreCase(WATCH_WORD_UNDERLINED)
              ) {
                issueFound.add(a.getIssueType());
              }
            }
          );
          // Each category becomes one line in its highlight font; long sentence, very long
          // sentence and long word labels are translated, the others printed as stored, and
          // "Suggestion" is left out.
          issueFound.forEach(
            i -> {
              if (i.equalsIgnoreCase("Long Sentence")) {
                String issueTitle = i18n.getString("long-sentence");
                categoryStr.append(
                  issueTitle + "\n",
                  fonts.get(LONG_SENTENCE_FONT)
                );
              } else if (i.equalsIgnoreCase(LONG_WORD)) {
                String issueTitle = i18n.getString("long-word");
                categoryStr.append(
                  issueTitle + "\n",
                  fonts.get(LONG_WORD_FONT)
                );
              } else if (i.equalsIgnoreCase("Hidden Verb")) {
                categoryStr.append(
                  i + "\n",
                  fonts.get(HIDDEN_VERB)
                );
              } else if (
                i.equalsIgnoreCase("Passive Voice")
              ) {
                categoryStr.append(
                  i + "\n",
                  fonts.get(PASSIVE_UNDERLINED_FONT)
                );
              } else if (
                i.equalsIgnoreCase("Very Long Sentence")
              ) {
                String issueTitle = i18n.getString(
                  "very-long-sentence"
                );
                categoryStr.append(
                  issueTitle + "\n",
                  fonts.get(VERY_LONG_SENTENCE_FONT)
                );
              } else if (i.equalsIgnoreCase(ADVERB)) {
                categoryStr.append(
                  ADVERB + "\n",
                  fonts.get(ADVERB_FONT)
                );
              } else if (i.equalsIgnoreCase(WATCH_WORD)) {
                categoryStr.append(
                  WATCH_WORD + "\n",
                  fonts.get(WATCH_WORD_FONT)
                );
              } else if (i.equalsIgnoreCase(GRAMMAR)) {
                categoryStr.append(
                  GRAMMAR + "\n",
                  fonts.get(GRAMMAR_UNDERLINED_FONT)
                );
              } else if (!i.equalsIgnoreCase("Suggestion")) {
                categoryStr.append(
                  i + "\n",
                  fonts.get(UNDERLINED_FONT)
                );
              }
            }
          );
        }

        // READABILITY SCORES
        // LIX and ease
        String readabilityScore = String.valueOf(paragraphStatsDTO.getSentenceStats().fleschReadingLevel);
        // show the reading ease score out of 100
        readabilityScore = readabilityScore + "/100";
        // Both scores are built; the language decides below which one fills the readability cell,
        // which shows the ease score with a "/100" suffix.
        String lixScore = String.valueOf(paragraphStatsDTO.getSentenceStats().lixReadabilityScore);

        // Grade Level
        String readingLevel = scan.getLanguage() == null || scan.getLanguage().equalsIgnoreCase("EN")
          ? paragraphStatsDTO.getSentenceStats().getFleschKincaidGradeLevelFormatted()
          : paragraphStatsDTO.getSentenceStats().getLixGradeLevelFormatted();
        // Prefixes the formatted grade with "Grade " for the grade-level cell.
        readingLevel = "Grade " + readingLevel;

        //SUGGESTIONS
        XSSFRichTextString suggestions = (XSSFRichTextString) wb
          .getCreationHelper()
          .createRichTextString("");
        // Each enabled issue type with at least one hit adds its hint block followed by a blank
        // line, in a fixed order: long sentences, hidden verbs, very long sentences, adverbs,
        // passive voice, grammar.
        if (
          (paragraphStatsDTO.getLongSentences() != null &&
            !paragraphStatsDTO.getLongSentences().isEmpty()) &&
          showLongSentences
        ) {
          String longSentenceHints = pStats.getLongSentenceHintsRefactor();
          suggestions.append(longSentenceHints + "\n\n");
        }

        if (
          (paragraphStatsDTO.getHiddenVerbs() != null &&
            !paragraphStatsDTO.getHiddenVerbs().isEmpty()) &&
          showHiddenVerbs
        ) {
          String hiddenHints = pStats.getHiddenHintsRefactor();
          suggestions.append(hiddenHints + "\n\n");
        }

        if (
          (paragraphStatsDTO.getVeryLongSentences() != null &&
            !paragraphStatsDTO.getVeryLongSentences().isEmpty()) &&
          showVeryLongSentences
        ) {
          String vLS_hints =
            pStats.getVeryLongSentenceHintsRefactor();
          suggestions.append(vLS_hints + "\n\n");
        }

        if (
          (paragraphStatsDTO.getAdverbs() != null &&
            !paragraphStatsDTO.getAdverbs().isEmpty()) &&
          showAdverbs
        ) {
          String hints = pStats.getAdverbHintsReport();
          suggestions.append(hints + "\n\n");
        }

        if (
          (paragraphStatsDTO.getPassiveSentences() != null &&
            !paragraphStatsDTO.getPassiveSentences().isEmpty()) &&
          showPassiveVoice
        ) {
          String passiveHints = pStats.getPassiveHintsExcel();
          suggestions.append(passiveHints + "\n\n");
        }

        if (
          (paragraphStatsDTO.getGrammarIssues() != null &&
            !paragraphStatsDTO.getGrammarIssues().isEmpty()) &&
          showGrammar
        ) {
          String grammarIssueString = getGrammarIssuesText(p);
          suggestions.append(grammarIssueString + "\n\n");
        }

        // A second getIssues list is passed here; setIAnnotatedText sorts it in place and fills
        // colorRegions with ranges ordered by start, then end.
        Map<Point, XSSFFont> colorRegions = new TreeMap<>();
        setIAnnotatedText(
          colorRegions,
          paragraphStatsDTO.getIssues(
            showAdverbs,
            showHiddenVerbs,
            showPassiveVoice,
            showLongSentences,
            showVeryLongSentences,
            showWatchWords,
            showLongWords,
            showGrammar,
            scan.getWhitelistResults()
          )
        );

        // Sets the title font on the whole suggestions text at once, after all appends.
        suggestions.applyFont(fonts.get(TITLE_FONT));

        // Cell one - Paragraph Number
        createCell(row, titleColumn++, ("" + p.getParagraphCounter()), styles.get(WRAP_STYLE));

        // Cell two - Category
        Cell categoryCell = row.createCell(titleColumn++);
        // The category cell holds the rich text built from issueFound, one coloured line per
        // category.
        categoryCell.setCellValue(categoryStr);
        categoryCell.setCellStyle(styles.get(WRAP_STYLE));

        // Cell three - Paragraph Text
        titleColumn++;

        // color the readability cell based on LIX or reading level thresholds
        readabilityClass =
          scan.getLanguage() != null && !scan.getLanguage().equalsIgnoreCase("EN")
            ? tresholdSettings.getLixClass(paragraphStatsDTO.getSentenceStats().lixReadabilityScore)
            : tresholdSettings.getReadingLevelClass(
            paragraphStatsDTO.getSentenceStats().fleschReadingLevel
          );

        // color grade level cell based on grade level thresholds
        String gradeLevelClass = scan.getLanguage() == null || scan.getLanguage().equalsIgnoreCase("EN")
          ? tresholdSettings.getGradeLevelClass(
          paragraphStatsDTO.getSentenceStats().fleschKincaidGradeLevel
        )
          : tresholdSettings.getGradeLevelClass(
          paragraphStatsDTO.getSentenceStats().lixGradeLevel
        );

        // The whole paragraph starts in the gray no-issue font; each region then overrides its own
        // span, and a later region repaints any characters an earlier one already covered.
        XSSFRichTextString richString = (XSSFRichTextString) wb
          .getCreationHelper()
          .createRichTextString(paragraphStatsDTO.getText());
        richString.applyFont(fonts.get("noIssuesGrayFont"));

        for (
          Map.Entry<Point, XSSFFont> colorRegion : colorRegions.entrySet()
        ) {
          Point range = colorRegion.getKey();
          // Regions starting at 32765 or later are skipped and ends are capped at 32766, so
          // (32760, 40000) becomes (32760, 32766).
          if (range.x < maxCellLength - 2) {
            // keep the range within the maximum cell length
            range.y = Math.min(range.y, maxCellLength - 1);
            // A range that still falls outside the text, such as one past the end of a short
            // paragraph, is logged together with the paragraph and skipped.
            try {
              richString.applyFont(
                range.x,
                range.y,
                colorRegion.getValue()
              );
            } catch (Exception e) {
              LOGGER.warn(
                "Range error {}, {} : {}",
                range.x,
                range.y,
                paragraphStatsDTO.getText()
              );
            }
          }
        }
        // Column 2 is addressed directly; titleColumn was advanced past it above, so the following
        // cells land in columns 3, 4 and 5.
        Cell contentCell = row.createCell(2);
        contentCell.setCellStyle(styles.get("docContent"));
        contentCell.setCellValue(richString);

        // Cell four - LIX score or Readability score of the paragraph
        createCell(row, titleColumn++, (scan.getLanguage() != null && !scan.getLanguage().equalsIgnoreCase("EN") ? lixScore : readabilityScore), styles.get(readabilityClass));

        // Cell five - Grade level scores
        createCell(row, titleColumn++, readingLevel, styles.get(gradeLevelClass));

        // Cell six - Suggestions
        Cell suggestionsCell = row.createCell(titleColumn++);
        suggestionsCell.setCellValue(suggestions);
        suggestionsCell.setCellStyle(styles.get(WRAP_STYLE));

        // Cell seven - Watchwords
        if (showWatchWords && paragraphStatsDTO.getWatchWords() != null) {
          Cell watchWordsCell = row.createCell(titleColumn);
          watchWordsCell.setCellStyle(styles.get(WRAP_STYLE));
          watchWordsCell.setCellValue(pStats.getWatchWordsFormatted());
        }
      }
    } catch (Exception e) {
      // An error in one paragraph stops the remaining rows but keeps those already written.
      LOGGER.error("Error while populating report", e);
    }
  }

  private static String getGrammarIssuesText(final Paragraph p) {
    // Removes every tag between angle brackets, matched non-greedily, then prefixes the grammar
    // header: the hint "<b>its</b> misuse" becomes "its misuse", giving "header - its misuse".
    String shortHints = p.getParagraphStats().getGrammarHintText();
    String sanitizedHint = shortHints.replaceAll("\\<.*?\\>", "");
    return p.getParagraphStats().getGrammarHeader() +
      " - " +
      sanitizedHint;
  }

  private static void setIAnnotatedText(
    Map<Point, XSSFFont> colorRegions,
    List<IAnnotatedText> annotatedTextList
  ) {
    // Sorts issues by start then end, in place, so wider issues come after narrower ones that
    // share their start.
    annotatedTextList.sort((o1, o2) -> {
      if (o1.getStart() == o2.getStart()) {
        return Integer.compare(o1.getEnd(), o2.getEnd());
      } else {
        return Integer.compare(o1.getStart(), o2.getStart());
      }
    });
    // For each issue, a region already recorded inside its span moves the new region's start to
    // that region's end: with sorted issues (0,5) and (0,20), the second is stored as (5,20), so
    // the two don't repaint the same characters.
    annotatedTextList.forEach(i -> {
      Point location = new Point(i.getStart(), i.getEnd());
      Point overlappingPoint = getOverLappingPoint(
        location,
        colorRegions
      );
      // f stays null when the issue has no highlight class, and that null is still stored as the
      // region's font.
      XSSFFont f = null;
      if (i.getHighlightClass() != null) {
        if (i.getIssueType().equalsIgnoreCase("Long Sentence")) {
          f = fonts.get(LONG_SENTENCE_FONT);
        } else if (
          i.getIssueType().equalsIgnoreCase("Hidden Verb")
        ) {
          f = fonts.get(HIDDEN_VERB);
        } else if (
          i.getIssueType().equalsIgnoreCase("Passive Voice")
        ) {
          f = fonts.get(PASSIVE_UNDERLINED_FONT);
        } else if (
          i.getIssueType().equalsIgnoreCase("Very Long Sentence")
        ) {
          f = fonts.get(VERY_LONG_SENTENCE_FONT);
        } else if (i.getIssueType().equalsIgnoreCase(WATCH_WORD)) {
          f = fonts.get(WATCH_WORD_FONT);
        } else if (
          i.getIssueType().equalsIgnoreCase(ADVERB_UNDERLINED)
        ) {
          f = fonts.get("adverbUnderlinedFont");
        } else if (i.getIssueType().equalsIgnoreCase(ADVERB)) {
          f = fonts.get(ADVERB_FONT);
        } else if (i.getIssueType().equalsIgnoreCase(LONG_WORD)) {
          f = fonts.get(LONG_WORD_FONT);
        } else if (
                i.getIssueType().equalsIgnoreCase(WATCH_WORD_UNDERLINED)
        ) {
          f = fonts.get(LONG_WORD_UNDERLINED_FONT);
        } else if (
          i.getIssueType().equalsIgnoreCase(LONG_WORD_UNDERLINED)
        ) {
          f = fonts.get(LONG_WORD_UNDERLINED_FONT);
        } else if (i.getIssueType().equalsIgnoreCase(GRAMMAR)) {
          f = fonts.get(GRAMMAR_UNDERLINED_FONT);
        } else {
          f = fonts.get(UNDERLINED_FONT);
        }
      }

      Point region;
      if (overlappingPoint != null) {
        region = new Point(overlappingPoint.y, i.getEnd());
      } else {
        region = new Point(i.getStart(), i.getEnd());
      }
      // A region with the same start and end as an existing key replaces that entry's font, since
      // Point compares by both coordinates.
      colorRegions.put(region, f);
    });
  }

  /**
   * Must run on each new workbook before its sheets are filled, because it replaces the static map
   * entries with fonts and styles created on wb. The red, yellow and green styles read "redFont",
   * "yellowFont" and "greenFont", so registerCommonFonts must put those in first, and
   * registerCommonStyles runs last so it can use every font registered above.
   */
  public static void initStylesAndFonts(Workbook wb) {
    ExcelReportHelper.registerFormats(wb, formats);
    ExcelReportHelper.registerCommonFonts(wb, fonts);
    fonts.put(PASSIVE_FONT, getColoredFont(wb, ExcelReportHelper.PASSIVE_COLOR));
    fonts.put(HIDDEN_VERB, getColoredFont(wb, ExcelReportHelper.HIDDEN_VERB));
    fonts.put(LONG_SENTENCE_FONT, getColoredFont(wb, ExcelReportHelper.LONG_SENTENCE_COLOR));
    fonts.put(VERY_LONG_SENTENCE_FONT, getColoredFont(wb, ExcelReportHelper.VERY_LONG_SENTENCE_COLOR));
    fonts.put(ADVERB_FONT, getColoredFont(wb, ExcelReportHelper.ADVERB_COLOR));
    fonts.put("noIssuesGrayFont", getColoredFont(wb, ExcelReportHelper.GRAY_COLOR));
    fonts.put(WATCH_WORD_FONT, getColoredFont(wb, ExcelReportHelper.watchWordColor));
    fonts.put(GRAMMAR_FONT, getColoredFont(wb, ExcelReportHelper.grammarColor));
    // Define an underlined passive font
    XSSFFont passiveFontUnderline = getColoredFont(wb, ExcelReportHelper.PASSIVE_COLOR);
    // Same colour as the plain passive font, but underlined; this is the font used for
    // passive-voice categories and highlights.
    passiveFontUnderline.setUnderline(Font.U_SINGLE);
    fonts.put(PASSIVE_UNDERLINED_FONT, passiveFontUnderline);
    XSSFFont watchWordUnderlined = (XSSFFont)wb.createFont();
    watchWordUnderlined.setFontHeightInPoints((short) 12);
    watchWordUnderlined.setUnderline(Font.U_SINGLE);
    // RGB 100, 100, 30, the same colour as the long-word underlined font below.
    watchWordUnderlined.setColor(ExcelReportHelper.watchWordColor);
    fonts.put("watchWordUnderlinedFont", watchWordUnderlined);
    XSSFFont longWordFont = (XSSFFont)wb.createFont();
    longWordFont.setFontHeightInPoints((short) 12);
    longWordFont.setUnderline(Font.U_SINGLE);
    longWordFont.setColor(ExcelReportHelper.COMPLEX_WORD_COLOR);
    fonts.put(LONG_WORD_FONT, longWordFont);
    XSSFFont longWordUnderlined = (XSSFFont)wb.createFont();
    longWordUnderlined.setFontHeightInPoints((short) 12);
    longWordUnderlined.setUnderline(Font.U_SINGLE);
    longWordUnderlined.setColor(color(100, 100, 30));
    fonts.put(LONG_WORD_UNDERLINED_FONT, longWordUnderlined);
    XSSFFont adverbUnderlinedFont = (XSSFFont)wb.createFont();
    adverbUnderlinedFont.setFontHeightInPoints((short) 12);
    adverbUnderlinedFont.setUnderline(Font.U_SINGLE);
    adverbUnderlinedFont.setColor(ExcelReportHelper.ADVERB_COLOR);
    fonts.put("adverbUnderlinedFont", adverbUnderlinedFont);
    XSSFFont grammarUnderlinedFont = (XSSFFont)wb.createFont();
    grammarUnderlinedFont.setFontHeightInPoints((short) 12);
    grammarUnderlinedFont.setUnderline(Font.U_SINGLE);
    grammarUnderlinedFont.setColor(ExcelReportHelper.grammarColor);
    fonts.put(GRAMMAR_UNDERLINED_FONT, grammarUnderlinedFont);

    // Define cell styles for different fonts
    XSSFCellStyle red = (XSSFCellStyle)wb.createCellStyle();
    // populateSheet looks up score-cell styles by threshold class name, so classes named "red",
    // "yellow" or "green" pick these top-aligned styles.
    red.setFont(fonts.get("redFont"));
    red.setVerticalAlignment(VerticalAlignment.TOP);
    styles.put("red", red);

    XSSFCellStyle yellow = (XSSFCellStyle)wb.createCellStyle();
    yellow.setFont(fonts.get("yellowFont"));
    yellow.setVerticalAlignment(VerticalAlignment.TOP);
    styles.put("yellow", yellow);

    XSSFCellStyle green = (XSSFCellStyle) wb.createCellStyle();
    green.setFont(fonts.get("greenFont"));
    green.setVerticalAlignment(VerticalAlignment.TOP);
    styles.put("green", green);

    // register the shared styles
    ExcelReportHelper.registerCommonStyles(wb, styles, fonts, formats, WRAP_STYLE);
  }

  static XSSFColor color(int r, int g, int b) {
    // Delegates to ExcelReportHelper so this class and the helper build colours the same way.
    return ExcelReportHelper.color(r, g, b);
  }

  static XSSFFont getColoredFont(Workbook wb, XSSFColor color) {
    // Every coloured font made through this method is 12 point, matching the size set on the
    // underlined fonts above.
    return ExcelReportHelper.getColoredFont(wb, color, 12);
  }

  /**
   * Create a cell containing a String value with a style.
   *
   * @param r     the row to add the cell to
   * @param index the column index of the cell
   * @param value the value to insert in the cell
   * @param style the cell style applied to the cell
   * @return the newly created cell
   */
  public static Cell createCell(
    Row r,
    int index,
    String value,
    CellStyle style
  ) {
    // Used for every plain-text cell; the watchword and long-word sheets pass a null style for
    // their data cells.
    Cell c = r.createCell(index);
    c.setCellValue(value);
    c.setCellStyle(style);
    return c;
  }

  /**
   * Find a registered region nested within the passed in location.
   *
   * @return the nested region, or null if there is none or it is empty
   */
  static Point getOverLappingPoint(
    Point location,
    Map<Point, XSSFFont> colorRegions
  ) {
    Point overlappingPoint = null;
    // Walks regions in TreeMap order (start, then end) looking for ones inside location. The first
    // nested region is taken; each later nested one replaces it unless it lies strictly inside the
    // current pick. For location (0,20) with regions (2,5) and (7,9), the pick goes (2,5) then
    // (7,9), so the caller starts its region at 9.
    for (
      Point nextLocation : colorRegions.keySet()
    ) {
      if (
        nextLocation.x >= location.x &&
        nextLocation.y <= location.y
      ) { // nested region
        if (overlappingPoint == null) {
          overlappingPoint = nextLocation;
        }
        // do not go outside the prev region
        if (
          nextLocation.x > overlappingPoint.x &&
          nextLocation.y < overlappingPoint.y
        ) {
          continue;
        }
        overlappingPoint = nextLocation;
      }
    }
    // set to null if the region is empty
    if (
      overlappingPoint != null &&
      overlappingPoint.x - overlappingPoint.y == 0
    ) {
      // A zero-length pick such as (4,4) counts as none, so the caller keeps the issue's own
      // start.
      overlappingPoint = null;
    }
    return overlappingPoint;
  }

  /**
   * Lets callers that use generateReportFile directly switch the watchword column and
   * highlighting; the other flags keep whatever the last createPlainLanguageExcelReport call set.
   */
  public static void setShowWatchWords(final boolean showWatchWords) {
    ClearLanguageExcelReport.showWatchWords = showWatchWords;
  }

  // Holds the start and end of a highlighted text range
  private static class Point implements Comparable<Point> {

    /**
     * x is the start offset and y the end offset of a range in the paragraph text.
     */
    int x;
    int y;

    public Point(int x, int y) {
      this.x = x;
      this.y = y;
    }

    /**
     * Orders by start, then end, which is the order TreeMap iteration follows in
     * getOverLappingPoint and when regions are painted; subtraction is used on offsets that are
     * small non-negative ints.
     */
    @Override
    public int compareTo(Point o) {
      if (this.x != o.x) {
        return this.x - o.x;
      } else if (this.y != o.y) {
        return this.y - o.y;
      } else {
        return 0;
      }
    }
  }
}
