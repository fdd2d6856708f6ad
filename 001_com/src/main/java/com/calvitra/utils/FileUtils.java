/*
 * Provides static file helpers: purging old downloaded documents from a directory tree, checking
 * sizes against a megabyte limit, measuring size, listing by regex and limiting temp file
 * permissions. The purge walks the tree, keeps only regular files that isExpiredFile accepts, and
 * hands each to deleteFile, which logs failures so one bad file never stops the rest.
 */
package com.calvitra.utils;

import com.calvitra.domain.Document;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);

    private FileUtils() {
        throw new IllegalStateException("Utility class");
    }

    private static void deleteFile(Path path) {
        try {
            Files.delete(path);
        } catch (IOException e) {
            LOGGER.error("Error deleting file: {}", path, e);
        }
    }

    /**
     * Only .docx and .pdf names qualify; the modification time is read in the system zone, and a
     * read error returns false, so that file is kept.
     */
    private static boolean isExpiredFile(Path path, LocalDateTime thresholdDate) {
        try {
            String fileName = path.getFileName().toString().trim();
            return (fileName.endsWith(".docx") || fileName.endsWith(".pdf"))
                       && LocalDateTime.ofInstant(Files.getLastModifiedTime(path).toInstant(), ZoneId.systemDefault()).isBefore(thresholdDate);
        } catch (IOException e) {
            LOGGER.error("Error checking file expiration: {}", path, e);
            return false;
        }
    }

    /**
     * Threshold is now minus retentionMinutes; with 60, any matching file last modified over an
     * hour ago is deleted, at any depth.
     */
    public static void deleteOldSharepointFilesFromFilesystem(String path, int retentionMinutes) {
        if (Files.exists(Paths.get(path))) {
            try (Stream<Path> walk = Files.walk(Paths.get(path))) {
                LocalDateTime thresholdDate = LocalDateTime.now().minusMinutes(retentionMinutes);

                walk.filter(Files::isRegularFile)
                    .filter(filePath -> isExpiredFile(filePath, thresholdDate))
                    .forEach(FileUtils::deleteFile);

            } catch (IOException e) {
                LOGGER.error("Error while cleaning up old Sharepoint files", e);
            }
        } else {
            LOGGER.warn("Sharepoint downloads directory '{}' does not exist.", path);
        }
    }

    /**
     * Method to verify if the {@link Document} content size is a valid size based on the limit.
     *
     * @param document {@link Document}
     * @param maxFileSize max limit in Mb
     * @return True/False
     */
    public static boolean isValidSize(Document document, int maxFileSize) throws IOException {
        // The bytes are written to a temp file only to measure them; a 5 MB limit allows up to
        // 5,242,880 bytes, and the long factors prevent int overflow.
        boolean result = true;
        File file = File.createTempFile("sizecheck", ".temp");
        setFilePermissionsToOwnerOnly(file);
        org.apache.commons.io.FileUtils.writeByteArrayToFile(file, document.getDocContent());

        if (file.length() > (maxFileSize * 1024L * 1024L)) {
            result = false;
        }
        Files.deleteIfExists(file.toPath());
        return result;
    }

    /**
     * Integer division drops the fraction, so 6,000,000 bytes counts as 5 MB and passes a limit of
     * 5.
     */
    public static boolean isValidSize(File document, int maxFileSize) {
        return document.length() / 1024 / 1024 <= maxFileSize;
    }

    /**
     * Method to get a file size in Mb.
     *
     * @param file {@link File}
     * @return megabytes
     */
    public static double getFileSize(File file) {
        // Returns a fractional size: 1,572,864 bytes gives 1.5.
        double bytes = file.length();
        double kilobytes = bytes / 1024;
        return kilobytes / 1024;
    }

    /**
     * Method to filter a List of files using a regex String.
     *
     * @param dir {@link File}
     * @param regex {@link String}
     * @return a directory listing of the given pathname.
     */
    public static File[] filterFile(final File dir, final String regex) {
        // matches needs the whole file name to fit the regex; listFiles returns null when dir is
        // not a readable directory.
        return dir.listFiles((fileDir, name) -> name.matches(regex));
    }

    /** Makes the file readable and writable by its owner.
     *
     * @param file The file to set the permissions for.
     */
    public static void setFilePermissionsToOwnerOnly(File file) {
        file.setReadable(false, false);
        file.setWritable(false, false);
        file.setReadable(true, true);
        file.setWritable(true, true);
    }
}
