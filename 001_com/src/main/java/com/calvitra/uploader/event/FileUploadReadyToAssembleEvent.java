/*
 * Joins the chunk files of one upload into a single file when asked. getFile first requires at
 * least one chunk and uses the first chunk's directory as the output directory, creating it if
 * needed. It then checks that the upload's file name plus a .tmp suffix stays inside that
 * directory, removes any earlier output and copies every chunk's bytes into the new file in list
 * order. I/O failures in these steps give null, but an empty chunk list throws.
 */
package com.calvitra.uploader.event;

import com.calvitra.domain.User;
import com.calvitra.uploader.domain.FileUpload;
import com.calvitra.uploader.domain.FileUploadChunk;
import com.calvitra.uploader.domain.FileUploadProcessType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Represents a file upload event that is ready to be assembled from its chunks.
 * The chunks are combined into a single file when the file is requested.
 */
public class FileUploadReadyToAssembleEvent extends FileRetrieval {

    /**
     * Size of the single copy buffer reused for every chunk in one assembly.
     */
    private static final int BUFFER_SIZE = 8192;
    private final FileUpload fileUpload;

    /**
     * Creates a new file upload ready to assemble event.
     *
     * @param documentCollectionId The ID of the document collection associated with this file upload
     * @param fileUpload The file upload that is ready to be assembled
     * @param user The user who initiated the file upload
     * @param processType The type of process for the file upload
     */
    public FileUploadReadyToAssembleEvent(final Long documentCollectionId,
                                          final FileUpload fileUpload,
                                          final User user,
                                          final FileUploadProcessType processType) {
        super(documentCollectionId, user, processType, fileUpload.getFileName());
        this.fileUpload = fileUpload;
    }

    /**
     * Assembles the chunks of the file into a single file.
     * The assembled file is saved as a .tmp file next to the chunks and a File object is returned.
     *
     * @return The assembled file, or null if the assembly fails
     */
    @Override
    public synchronized File getFile() {
        // The method is synchronized, so two calls on one event never write the same .tmp file at
        // once. This check runs outside the try, so the IllegalStateException for an empty chunk
        // list reaches the caller instead of becoming a null result.
        validateChunks();
        String assembledFilePath = getAssembledFilePath();
        try {
            createDirectoryIfNotExist(Paths.get(assembledFilePath));
            Path finalFileLocation = createFinalFileLocation(assembledFilePath);
            return assembleChunksIntoFile(finalFileLocation);
        } catch (IOException e) {
            return null;
        }
    }

    private void createDirectoryIfNotExist(final Path directoryPath) throws IOException {
        if (!Files.exists(directoryPath)) {
            Files.createDirectories(directoryPath);
        }
    }

    private void validateChunks() {
        List<FileUploadChunk> chunks = fileUpload.getChunks();
        if (chunks.isEmpty()) {
            throw new IllegalStateException("No chunks found for file upload " + fileUpload.getFileName());
        }
    }

    private String getAssembledFilePath() {
        // FilenameUtils.getFullPath keeps the trailing separator, e.g. "/data/up/42/chunk-0" gives
        // "/data/up/42/", so the file name can be appended directly. Only the first chunk's
        // directory is used, so the output lands beside that chunk.
        return FilenameUtils.getFullPath(fileUpload.getChunks().get(0).getChunkDataPath());
    }

    private Path createFinalFileLocation(final String assembledFilePath) throws IOException {
        // With directory "/data/up/42/" and name "report.pdf" the target is
        // "/data/up/42/report.pdf.tmp"; a name such as "../../x" normalises to "/data/x.tmp",
        // outside the base, and throws before anything is deleted.
        Path finalFileLocation = Paths.get(assembledFilePath + fileUpload.getFileName() + ".tmp");
        Path base = Paths.get(assembledFilePath).toAbsolutePath().normalize();
        Path target = finalFileLocation.toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Invalid file name " + fileUpload.getFileName());
        }
        // Removes output left by an earlier call before the new file is opened.
        Files.deleteIfExists(finalFileLocation);
        return finalFileLocation;
    }

    private File assembleChunksIntoFile(final Path finalFileLocation) throws IOException {
        File outputFile = finalFileLocation.toFile();
        // try-with-resources closes the output before the File is returned, so all buffered bytes
        // are on disk; if a chunk fails to copy, the partly written file stays and getFile returns
        // null.
        try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            assembleChunks(outputStream);
        }
        return outputFile;
    }

    private void assembleChunks(final BufferedOutputStream outputStream) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        // Chunks are appended in the order getChunks returns them, and that order sets the byte
        // order of the result; one buffer serves all chunks.
        for (FileUploadChunk chunk : fileUpload.getChunks()) {
            writeChunkToOutputStream(chunk, buffer, outputStream);
        }
    }

    private void writeChunkToOutputStream(final FileUploadChunk chunk, final byte[] buffer, final BufferedOutputStream outputStream) throws IOException {
        File chunkFile = new File(chunk.getChunkDataPath());
        try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(chunkFile))) {
            int bytesRead;
            // Writes bytesRead bytes, not the whole buffer, so a short final read never copies
            // bytes left over from a previous read.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * Gets the original file upload
     *
     * @return The original file upload
     */
    public FileUpload getFileUpload() {
        return fileUpload;
    }
}
