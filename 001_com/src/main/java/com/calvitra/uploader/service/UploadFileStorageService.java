/*
 * Writes each uploaded chunk to a per-user folder under the configured directory, with a path
 * built from the file name and chunk index, and periodically deletes stale chunk files. saveChunk
 * builds the path with getChunkPath, checks that it resolves inside the user's folder, creates the
 * missing directories, then copies the multipart stream and returns the path for the caller to
 * record.
 */
package com.calvitra.uploader.service;

import com.calvitra.uploader.domain.SaveChunkParameters;
import com.calvitra.uploader.property.FileUploadProperties;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class UploadFileStorageService {
    private static final Logger log = LoggerFactory.getLogger(UploadFileStorageService.class);
    private final FileUploadProperties properties;

    public String saveChunk(SaveChunkParameters parameters) throws IOException {
        createDirectoryIfNotExist(Paths.get(properties.getDirectory()));

        String userId = parameters.getUser().getId().toString();
        String filePath = getChunkPath(userId, parameters.getFileName(), parameters.getChunkIndex());

        // Checked before any directory is created or bytes are written, so a rejected name leaves
        // nothing on disk.
        ensureInsideUserDirectory(userId, filePath);

        createDirectoryIfNotExist(Paths.get(filePath).getParent());

        try (InputStream fileInputStream = parameters.getChunk().getMultipartFile().getInputStream()) {
            // REPLACE_EXISTING means a resent chunk with the same index overwrites the earlier
            // file.
            Files.copy(fileInputStream, Paths.get(filePath), StandardCopyOption.REPLACE_EXISTING);
        }
        return filePath;
    }

    private void ensureInsideUserDirectory(String userId, String filePath) throws IOException {
        // For example, with directory "/data/" and user 7, the name "../8/a.txt" yields
        // "/data/7/../8/a_txt_0.part". That normalises to "/data/8/a_txt_0.part", which lies
        // outside "/data/7" and is rejected, as is a path equal to the user folder itself.
        Path userDirectory = Paths.get(properties.getDirectory() + userId).toAbsolutePath().normalize();
        Path target = Paths.get(filePath).toAbsolutePath().normalize();
        if (!target.startsWith(userDirectory) || target.equals(userDirectory)) {
            throw new IOException("Invalid file name for chunk: " + filePath);
        }
    }

    private void createDirectoryIfNotExist(Path directoryPath) throws IOException {
        if (!Files.exists(directoryPath)) {
            Files.createDirectories(directoryPath);
        }
    }

    /**
     * properties.getDirectory() is joined without a separator, so it must end with one. For
     * example, "/data/", user 7, "my report.pdf", chunk 3 give "/data/7/my_report_pdf_3.part":
     * whitespace becomes underscores, and the extension stays in the name before the index.
     */
    public String getChunkPath(String userId, String fileName, int chunkIndex) {
        String extension = FilenameUtils.getExtension(fileName);
        String fileNameWithoutSpace = fileName.replaceAll("\\s", "_");
        String fileNameWithoutExtension = FilenameUtils.removeExtension(fileNameWithoutSpace);
        return String.format("%s%s/%s_%s_%s.part", properties.getDirectory(), userId, fileNameWithoutExtension, extension, chunkIndex);
    }

    /**
     * Walks the whole tree, all users included, and deletes only regular files that isExpiredChunk
     * accepts. A failure on one file is logged and the walk continues.
     */
    public void deleteOldChunks(int retentionMinutes) {
        if (Files.exists(Paths.get(properties.getDirectory()))) {
            try (Stream<Path> walk = Files.walk(Paths.get(properties.getDirectory()))) {
                LocalDateTime thresholdDate = LocalDateTime.now().minusMinutes(retentionMinutes);
                walk.filter(Files::isRegularFile)
                        .filter(path -> isExpiredChunk(path, thresholdDate))
                        .forEach(this::deleteFile);
            } catch (IOException e) {
                log.error("Error while cleaning up old chunks", e);
            }
        } else {
            log.warn("Directory '{}' does not exist.", properties.getDirectory());
        }
    }

    private boolean isExpiredChunk(Path path, LocalDateTime thresholdDate) {
        try {
            String fileName = path.getFileName().toString().trim();
            // Only .part and .tmp names count, and age comes from the last-modified time in the
            // system zone. A file modified at 10:00 with a 60-minute retention is deleted by a run
            // after 11:00.
            return (fileName.endsWith(".part") || fileName.endsWith(".tmp")) &&
                    LocalDateTime.ofInstant(Files.getLastModifiedTime(path).toInstant(), ZoneId.systemDefault())
                            .isBefore(thresholdDate);
        } catch (IOException e) {
            log.error("Error checking file expiration: {}", path, e);
            // A file whose time can't be read is kept rather than deleted.
            return false;
        }
    }

    private void deleteFile(Path path) {
        try {
            Files.delete(path);
        } catch (IOException e) {
            log.error("Error deleting file: {}", path, e);
        }
    }

    public UploadFileStorageService(final FileUploadProperties properties) {
        this.properties = properties;
    }
}
