/*
 * Builds CSV downloads for the watchwords, ignore and prompts lists, and parses uploaded CSV
 * lists. On export, createCSVAndHeaders picks a writer by file name; the writer guesses an
 * encoding from the rows, writes a temp file, sets download headers and copies the file to the
 * servlet response. On import, importList merges or replaces entries through caller-supplied
 * functions, and readListFromFile opens files through determineStreamReader, which takes the
 * charset from a byte order mark or from ICU detection, trims cells, unifies group names
 * case-insensitively and skips an optional header.
 */
package com.calvitra.utils;

import au.com.bytecode.opencsv.CSVReader;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.calvitra.exceptions.ImportException;
import com.calvitra.exceptions.NoChangesMadeException;
import com.calvitra.reports.FileTypeUtils;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.constraints.NotNull;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.ObjIntConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

public class CSVUtils {

    /**
     * Export names are compared case-insensitively; the watchwords name selects the six-column
     * quoted format, and the other two select the plain comma join.
     */
    private static final String WATCHWORDS_CSV = "Writer_Watchwords";

    private static final String IGNORE_LIST_CSV = "Writer_Ignore_List";

    private static final String PROMPTS_LIST_CSV = "Writer_Prompts_List";

    private CSVUtils() {
    }

    @NotNull
    public static ResponseEntity<byte[]> createCSVAndHeaders(List<String[]> rows, String filename, HttpServletResponse response, HttpServletRequest request) throws IOException {
        byte[] csvData;
        if (filename.equalsIgnoreCase(WATCHWORDS_CSV)) {
            csvData = generateWatchwordsCSV(rows, filename, response, request);
        } else if (filename.equalsIgnoreCase(IGNORE_LIST_CSV) || filename.equalsIgnoreCase(PROMPTS_LIST_CSV)) {
            csvData = generateCSV(rows, filename, response, request);
        } else {
            throw new IllegalArgumentException("Unsupported filename: " + filename);
        }
        return new ResponseEntity<>(csvData, HttpStatus.OK);
    }

    private static void setupResponseHeaders(HttpServletResponse response, File tempFile, String encoding,
                                             String filename, HttpServletRequest request) throws UnsupportedEncodingException {
        // The length is the temp file's byte count in the chosen encoding, cast to int.
        response.setContentLength((int) tempFile.length());
        response.setContentType("text/csv");
        response.setCharacterEncoding(encoding);
        // Firefox gets the name as US-ASCII bytes, where non-ASCII characters become '?', while
        // other browsers get it percent-encoded.
        String userAgent = request.getHeader("User-Agent");
        filename = userAgent != null && userAgent.toLowerCase().contains("firefox")
                ? new String(filename.getBytes(StandardCharsets.US_ASCII))
                : encodeURLParameter(filename);
        // A UTF-8 export named Writer_Watchwords is offered as Writer_Watchwords.csv.utf-8;
        // exports in other encodings end in .csv.
        response.setHeader("Content-Disposition",
                "attachment; filename=\"" + filename
                        + ".csv"
                        + (encoding.equalsIgnoreCase(StandardCharsets.UTF_8.toString()) ? ".utf-8" : "") + "\"");
    }

    /**
     * Reads the whole temp file into memory in 4096-byte chunks, writes it to the response in one
     * call and flushes, then returns the buffer so the caller gets the exact bytes sent.
     */
    private static ByteArrayOutputStream writeToStreamAndFlush(File tempFile, ServletOutputStream responseStream)
            throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (FileInputStream fileStream = new FileInputStream(tempFile)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = fileStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            responseStream.write(outputStream.toByteArray());
            responseStream.flush();
        }
        return outputStream;
    }

    public static byte[] generateCSV(List<String[]> rows, String filename, HttpServletResponse response, HttpServletRequest request)
            throws IOException {
        // Fields are joined with commas exactly as given, without quoting.
        return writeCSV(rows, filename, response, request, row -> String.join(",", row));
    }

    public static byte[] generateWatchwordsCSV(List<String[]> rows, String filename, HttpServletResponse response, HttpServletRequest request)
            throws IOException {
        return writeCSV(rows, filename, response, request, row -> {
            // Each row needs at least six columns. The description loses its commas and has
            // line breaks turned into spaces, so "a,b" followed by a break and "c" becomes "ab
            // c"; every field then has its double quotes doubled and is wrapped in double quotes.
            String description = row[2].replace("\n", " ").replace(",", "");
            return String.format("\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"",
                    escapeQuotes(row[0]), escapeQuotes(row[1]), escapeQuotes(description),
                    escapeQuotes(row[3]), escapeQuotes(row[4]), escapeQuotes(row[5]));
        });
    }

    private static byte[] writeCSV(List<String[]> rows, String filename, HttpServletResponse response, HttpServletRequest request,
            Function<String[], String> format) throws IOException {
        // The encoding is guessed from the row text before writing, so the file bytes, the
        // response charset and the file name suffix all agree.
        String encoding = determineEncoding(rows);

        File tempFile = createTempFileWithPermissions(filename);

        try {
            try (BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(tempFile), encoding))) {
                for (String[] row : rows) {
                    // newLine adds the platform line separator.
                    writer.write(format.apply(row));
                    writer.newLine();
                }
            }

            setupResponseHeaders(response, tempFile, encoding, filename, request);
            return writeToStreamAndFlush(tempFile, response.getOutputStream()).toByteArray();
        } finally {
            tempFile.delete();
        }
    }

    private static String escapeQuotes(String field) {
        return field == null ? null : field.replace("\"", "\"\"");
    }

    public static String determineEncoding (File csvFile) throws IOException {
        try (FileInputStream csvStream = new FileInputStream(csvFile)){
            return determineEncoding(IOUtils.toByteArray(csvStream));
        }
    }

    public static String determineEncoding (String contents) {
        // Text that survives a Windows-1252 round trip unchanged is reported as WINDOWS-1252
        // without running detection.
        if (canEncodeStringAsExtendedAscii(contents))
            return "WINDOWS-1252";

        return determineEncoding(contents.getBytes());
    }

    public static boolean canEncodeStringAsExtendedAscii(String contents)
    {
        try {
            // Characters that Windows-1252 cannot map are replaced during encoding, so the
            // round-tripped string differs and the result is false; for example "café" passes
            // while Chinese text fails.
            return new String(contents.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8).equals(new String(contents.getBytes("Windows-1252"), "Windows-1252"));
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    public static String determineEncoding (List<String []> contents) {

        StringBuilder csvString = new StringBuilder();
        for (String[] row : contents) {
            // Each row is rendered with Arrays.toString, such as [a, b], one per line; unlike the
            // String overload, this path always runs ICU detection.
            csvString.append((Arrays.toString(row))).append("\n");
        }

        return determineEncoding(csvString.toString().getBytes());
    }

    public static String determineEncoding (byte[] inputStreamToDetect) {

        CharsetDetector detector = new CharsetDetector();
        detector.setText(inputStreamToDetect);

        Map<String, Integer> charsetMap = new HashMap<>();

        // Every candidate charset ICU reports is kept by name with its confidence; a repeated name
        // keeps the last confidence seen.
        for (CharsetMatch match : detector.detectAll()) {
            String charset = match.getName();
            int confidence = match.getConfidence();
            charsetMap.put(charset, confidence);
        }

        Map.Entry<String, Integer> maxEntry = null;

        for (Map.Entry<String, Integer> entry : charsetMap.entrySet()) {
            // Only a strictly greater confidence wins, so among equal confidences the first in
            // HashMap iteration order is kept, and that order is not fixed.
            if (maxEntry == null || entry.getValue().compareTo(maxEntry.getValue()) > 0) {
                maxEntry = entry;
            }
        }

        if (null != maxEntry){
            return maxEntry.getKey();
        } else {
            return "Cp1252"; //As a final fallback, we will go ahead and use 'Cp1252'.
        }
    }

    /**
     * The returned reader owns the open file stream and must be closed by the caller. When a
     * UTF-8, UTF-16 or UTF-32 byte order mark is found, the reader decodes in that charset and the
     * mark itself is skipped.
     */
    public static InputStreamReader determineStreamReader (File csvFile) throws IOException {

        InputStreamReader reader;
        FileInputStream csvStream = new FileInputStream(csvFile);
        BOMInputStream bOMInputStream = BOMInputStream.builder().setInputStream(csvStream)
                .setByteOrderMarks(
                        ByteOrderMark.UTF_8
                        , ByteOrderMark.UTF_16BE
                        , ByteOrderMark.UTF_16LE
                        , ByteOrderMark.UTF_32BE
                        , ByteOrderMark.UTF_32LE
                ).get();

        ByteOrderMark bom = bOMInputStream.getBOM();

        if (bom != null) {
            String charsetName = bom.getCharsetName();
            reader = new InputStreamReader(new BufferedInputStream(bOMInputStream), charsetName);
        } else {
            // No BOM found - detect the encoding from the file contents instead
            csvStream.close(); // If we had a BOM, we don't need to worry about this. But here, we need to close and reset the stream.
            csvStream = new FileInputStream(csvFile);
            try {
                // Detection opens the file separately, so the reader built from the stream reopened
                // just above still starts at byte zero.
                String encoding = determineEncoding(csvFile);
                reader = new InputStreamReader(csvStream, encoding);
            } catch (IOException | RuntimeException e) {
                csvStream.close();
                throw e;
            }
        }

        return reader;
    }

    private static File createTempFileWithPermissions(String fileName) throws IOException{
        StringBuilder tempFileName = new StringBuilder(fileName);
        // File.createTempFile rejects prefixes shorter than three characters, so a name like "ab"
        // is padded to "abx"; the null suffix gives the default .tmp ending.
        while (tempFileName.length() < 3) {
            tempFileName.append("x");
        }
        File tempFile = File.createTempFile(tempFileName.toString(), null);
        FileUtils.setFilePermissionsToOwnerOnly(tempFile);

        return tempFile;
    }

    public static String encodeURLParameter(String param) throws UnsupportedEncodingException
    {
        //Encodes the parameter(works mainly with spaces) but doesnt fill the + sign in place of spaces
        param = URLEncoder.encode(param, "UTF-8");
        // URLEncoder turns spaces into '+' but a literal '+' into %2B, so this replacement only
        // touches spaces: "My List" becomes "My%20List".
        return param.replace("+", "%20");
    }


    /**
     * order offsets the row index passed to additionalProcessing. The index counts from the top of
     * the file, including any header, so with a header and order 10 the first data row gets 11.
     * Rows for which createEntryFunction returns empty are dropped.
     */
    public static <T> List<T> readListFromFile(File file, int order, Function<String[], Optional<T>> createEntryFunction, String[] expectedHeaderRow, ObjIntConsumer<T> additionalProcessing) throws IOException {
        try (InputStreamReader reader = CSVUtils.determineStreamReader(file);
             CSVReader csvReader = new CSVReader(reader)) {
            List<T> newEntries = new ArrayList<>();
            List<String[]> csvRows = getAllRowsWithTrimmedFields(csvReader.readAll());
            List<String> validGroupNames = filterValidGroupNames(csvRows);
            // filterValidGroupNames already removes duplicates by lower-cased name, so toMap never
            // meets a duplicate key; each key maps to the first spelling seen in the file, header
            // row included.
            Map<String, String> groupNameMap = validGroupNames.stream()
                    .collect(Collectors.toMap(String::toLowerCase, Function.identity()));

            boolean isHeaderRow = isHeaderRow(csvRows, expectedHeaderRow);
            int headingRowIndex = isHeaderRow ? 1 : 0;

            IntStream.range(headingRowIndex, csvRows.size()).forEach(index -> {
                String[] columns = csvRows.get(index);
                // Rewrites the group cell in place to that first spelling, so "sales" and "Sales"
                // rows end up in one group; the row list is unmodifiable, but the arrays inside it
                // are not.
                columns[0] = groupNameMap.get(columns[0].toLowerCase());
                createEntryFunction.apply(columns).ifPresent(newEntry -> {
                    additionalProcessing.accept(newEntry, index + order);
                    newEntries.add(newEntry);
                });
            });

            return newEntries;
        }
    }



    private static List<String[]> getAllRowsWithTrimmedFields(List<String[]> csvRows) {
        // Returns an unmodifiable list of new arrays with every cell trimmed.
        return csvRows.stream()
                .map(row -> Arrays.stream(row)
                        .map(String::trim)
                        .toArray(String[]::new))
                .toList();
    }

    public static <T> JSONObject importList(MultipartFile file,
                                            boolean overwrite,
                                            Function<File, List<T>> readListFromFileFunction,
                                            Supplier<Optional<List<T>>> getMostRecentEntriesFunction,
                                            Function<List<T>, Map<String, List<T>>> groupByFunction,
                                            Function<Map<String, List<T>>, JSONArray> convertToJSONArrayFunction,
                                            String listKey)
            throws IOException, ImportException, NoChangesMadeException, JSONException {
        JSONObject responseObj = new JSONObject();
        String response = "Error. Please submit a non-empty file.";

        if (file.isEmpty()) {
            throw new ImportException(response);
        }

        File tempFile = FileTypeUtils.convertToFile(file, ".csv");

        try {
            List<T> newEntries;
            // With overwrite set, only the CSV entries are kept; otherwise they are appended to the
            // most recent stored entries, so the list from that supplier must be mutable.
            if (overwrite) {
                newEntries = readListFromFileFunction.apply(tempFile);
            } else {
                Optional<List<T>> optionalEntries = getMostRecentEntriesFunction.get();
                newEntries = optionalEntries.orElse(new ArrayList<>());
                List<T> entriesFromCSV = readListFromFileFunction.apply(tempFile);
                newEntries.addAll(entriesFromCSV);
            }

            Map<String, List<T>> groups = groupByFunction.apply(newEntries);
            JSONArray jsonArray = convertToJSONArrayFunction.apply(groups);
            responseObj.put(listKey, jsonArray);

            // The message is built from MultipartFile.getName, the multipart form field name.
            responseObj.put("response", String.format("%s - imported successfully", file.getName()));
            return responseObj;
        } finally {
            tempFile.delete();
        }
    }



    public static List<String> filterValidGroupNames(List<String[]> csvRows) {
        // A LinkedHashMap keyed by lower-case name keeps the first spelling of each group in file
        // order; for example Sales, sales, HR gives [Sales, HR].
        Map<String, String> validGroupNames = new LinkedHashMap<>();

        for (String[] columns : csvRows) {
            String group = columns[0].trim();
            validGroupNames.putIfAbsent(group.toLowerCase(), group);
        }

        return new ArrayList<>(validGroupNames.values());
    }

    public static boolean isHeaderRow(List<String[]> csvRows, String[] expectedHeaderRow) {
        if (csvRows.isEmpty()) {
            return false;
        }

        String[] trimmedHeaderRow = Arrays.stream(csvRows.get(0))
                .map(String::trim)
                .toArray(String[]::new);

        // The first row must equal expectedHeaderRow cell for cell after trimming,
        // case-sensitively and with the same number of columns; an empty file has no header.
        return Arrays.equals(trimmedHeaderRow, expectedHeaderRow);
    }

}
