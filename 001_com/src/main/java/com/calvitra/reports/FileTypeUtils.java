/*
 * Classifies files only by the lower-cased extension of their name, never by content, against
 * fixed extension lists, maps Excel extensions to response content types, and copies an uploaded
 * multipart file into a temporary file only its owner can access. getDocType, isWordFile and
 * isExcelFile combine the narrower single-format checks, so one list can feed several checks.
 */
package com.calvitra.reports;

import com.calvitra.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Utility class for working with Files.
 *
 */
public class FileTypeUtils {

  /**
   * Throws even when reached through reflection, so no instance can exist.
   */
  private FileTypeUtils() {
    throw new IllegalStateException("Utility class");
  }

  private static List<String> excel07FileTypes = Arrays.asList("xlsx", "xlsb", "xlsm");

  private static List<String> excel03FileTypes = Collections.singletonList("xls");

  /**
   * Read by fileContainsStructure; it holds the same extensions isWordFile accepts through its
   * three narrower checks.
   */
  private static List<String> wordFileTypes = Arrays.asList("doc", "docx", "docm", "rtf");

  private static List<String> word03FileTypes = Collections.singletonList("doc");
  private static List<String> word07FileTypes = Arrays.asList("docx", "docm");

  public enum DocType {
    Word,
    PDF,
    Excel
  }
  /**
   * Allow-list for isFileSupported; an extension not listed here, such as "txt", or a name with no
   * extension is unsupported.
   */
  private static List<String> supportedFileTypes = Arrays.asList(
          "doc",
          "docx",
          "docm",
          "rtf",
          "xls",
          "xlsx",
          "xlsb",
          "xlsm",
          "pdf"
  );

  /**
   * Filled once by the static block at class load and afterwards only read, by
   * getExcelContentType.
   */
  private static Map<String, String> excelContentTypes = new HashMap<>();

  static {
    excelContentTypes.put("xls", "application/msexcel;charset=US-ASCII");
    excelContentTypes.put("xlt", "application/vnd.ms-excel");
    excelContentTypes.put("xla", "application/vnd.ms-excel");
    excelContentTypes.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    excelContentTypes.put("xlsm", "application/vnd.ms-excel.sheet.macroEnabled.12");
    excelContentTypes.put("xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
    excelContentTypes.put("xltm", "application/vnd.ms-excel.template.macroEnabled.12");
    excelContentTypes.put("xlam", "application/vnd.ms-excel.addin.macroEnabled.12");
    excelContentTypes.put("xlsb", "application/vnd.ms-excel.sheet.binary.macroEnabled.12");
  }

  /**
   *
   * @param docRef document name
   * @return Enum DocType
   */
  public static DocType getDocType(String docRef){
    // PDF is tested first and Word next; every other name, including unsupported ones like
    // "notes.txt", falls through to Excel.
    if(isPdfFile(docRef)){
      return DocType.PDF;
    }
    else if (isWordFile(docRef)){
      return DocType.Word;
    }
    else {
      return DocType.Excel;
    }
  }

  /**
   * @param fileName the path to the file
   * @return true if the file is supported
   */
  public static boolean isFileSupported(String fileName) {
    // getExtension yields the text after the last dot, or no text when the name has none;
    // lower-casing lets "Report.DOCX" match "docx".
    return supportedFileTypes.contains(FilenameUtils.getExtension(fileName).toLowerCase());
  }

  /**
   * @param fileName the path to the file
   * @return true if the file has section structure.
   */
  public static boolean fileContainsStructure(String fileName) {
    String extension = FilenameUtils.getExtension(fileName).toLowerCase();
    return wordFileTypes.contains(extension);
  }

  /**
   * @param fileName the path to the file
   * @return <b>true</b> if the file is a Word File (doc, docx,docm,rtf), <b>false</b> otherwise.
   */
  public static boolean isWordFile(String fileName) {
    return (isWord03File(fileName) || isWord07File(fileName) || isRTFFile(fileName));
  }

  public static boolean isWord03File(String fileName) {
    return word03FileTypes.contains(FilenameUtils.getExtension(fileName).toLowerCase());
  }

  public static boolean isRTFFile(String fileName) {
    // equalsIgnoreCase on the literal ignores case without lower-casing the extension.
    return "rtf".equalsIgnoreCase(FilenameUtils.getExtension(fileName));
  }

  public static boolean isWord07File(String fileName) {
    return word07FileTypes.contains(FilenameUtils.getExtension(fileName).toLowerCase());
  }

  public static boolean isExcel03File(String fileName) {
    return excel03FileTypes.contains(FilenameUtils.getExtension(fileName).toLowerCase());
  }

  public static boolean isExcel07File(String fileName) {
    return excel07FileTypes.contains(FilenameUtils.getExtension(fileName).toLowerCase());
  }

  /**
   * Checks if the file is macro-enabled xlsm
   *
   * @param fileName
   * @return
   */
  public static boolean isExcel07MacroFile(String fileName) {
    // Narrower than isExcel07File, which also accepts xlsx.
    return "xlsm".equalsIgnoreCase(FilenameUtils.getExtension(fileName));
  }

  /**
   * Return the expected content type for file.
   * By default application/msexcel;charset=US-ASCII is being returned
   * @param fileName
   * @return the content type
   */
  public static String getExcelContentType(String fileName){
    String contentType = excelContentTypes.get(FilenameUtils.getExtension(fileName).toLowerCase());
    // An unknown or missing extension, e.g. "data.csv", gets the same type as xls.
    return contentType == null ? "application/msexcel;charset=US-ASCII" : contentType;
  }

  /**
   * @param fileName the path to the file
   * @return <b>true</b> if the file is an Excel File, <b>false</b> otherwise.
   */
  public static boolean isExcelFile(String fileName) {
    return (isExcel03File(fileName) || isExcel07File(fileName));
  }

  public static boolean isPdfFile(String fileName) {
    String extension = FilenameUtils.getExtension(fileName);
    // Case is ignored, so "SCAN.PDF" counts as PDF.
    return extension.equalsIgnoreCase("pdf");
  }

  public static File convertToFile(MultipartFile mpFile, String fileType) throws IOException {
    // fileType is used as the name suffix exactly as given, so ".docx" yields a name ending in
    // .docx while "docx" has no dot before it; a null suffix gives .tmp.
    File file = File.createTempFile("tmp", fileType);
    // Permissions are narrowed before any bytes are written, and nothing here deletes the file, so
    // removing it falls to the caller.
    FileUtils.setFilePermissionsToOwnerOnly(file);

    try (FileOutputStream fos = new FileOutputStream(file)) {
      // getBytes holds the whole upload in memory; try-with-resources closes the stream even if
      // the write fails, though the temporary file then stays on disk.
      fos.write(mpFile.getBytes());
    }

    return file;
  }
}
