/*
 * Writes a stored RAG document out as a file in the upload directory, so it can go to the same
 * listeners that process assembled uploads. The document's name, with whitespace turned into
 * underscores, becomes the file name. The bytes come from the content held on the document or,
 * when that is absent, from an input stream given at construction. Every getFile call checks that
 * the name stays inside the upload directory, removes any older file with that name and writes a
 * fresh one; it logs and returns null when anything fails.
 */
package com.calvitra.uploader.event;

import com.calvitra.domain.User;
import com.calvitra.rag.domain.DocumentRag;
import com.calvitra.uploader.domain.FileUploadProcessType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileReindexEvent extends FileRetrieval {

    private static final Logger log = LoggerFactory.getLogger(FileReindexEvent.class);

    private final DocumentRag documentRag;
    private final String uploadDirectory;
    /**
     * Log template with two placeholders, filled with the document id and name; SLF4J logs the
     * exception passed after them with its stack trace.
     */
    private static final String ERROR_SAVING_DOCUMENT_FILE = "Error trying to save the document id {} {}";
    /**
     * Alternative to directly use file content in memory
     * allows to stream the file into a temporary file
     */
    private final InputStream fileContentStream;

    /**
     * @param documentRag your desired Document Rag file to be reindexed
     * @param uploadDirectory target directory to write the file on disk
     */
    public FileReindexEvent(final Long documentCollectionId,
                            final DocumentRag documentRag,
                            final User user,
                            final FileUploadProcessType processType,
                            final String uploadDirectory) {
        // The document's raw name goes to the base class, so getDocumentFileName keeps any spaces
        // while the written file uses underscores.
        super(documentCollectionId, user, processType, documentRag.getName());
        this.documentRag = documentRag;
        this.uploadDirectory = uploadDirectory;
        // Without a stream, getFile can only write the content held on the document, and returns
        // null if that is null too.
        this.fileContentStream = null;
    }

    /**
     * Constructor that accepts an InputStream for the file content instead of having it in memory
     *
     * @param documentRag your desired Document Rag file to be reindexed
     * @param uploadDirectory target directory to write the file on disk
     * @param fileContentStream the stream containing the file content
     */
    public FileReindexEvent(final Long documentCollectionId,
                            final DocumentRag documentRag,
                            final User user,
                            final FileUploadProcessType processType,
                            final String uploadDirectory,
                            final InputStream fileContentStream) {
        super(documentCollectionId, user, processType, documentRag.getName());
        this.documentRag = documentRag;
        this.uploadDirectory = uploadDirectory;
        this.fileContentStream = fileContentStream;
    }

    /**
     * Writes the document content to a file in the upload directory
     * @return can return null if there's problems writing the file to disk
     */
    @Override
    public File getFile() {
        File file = null;
        // In-memory content takes priority: the stream is read only when the document has no
        // content, so when both are present the stream is left untouched.
        if (documentRag.getFileContent() != null) {
            try {
                // Each whitespace character becomes one underscore, e.g. "Q1 report.pdf" becomes
                // "Q1_report.pdf" and a double space becomes two underscores.
                final String fileNameWithoutSpace = documentRag.getName().replaceAll("\\s", "_");
                // Runs before the delete, so a name that resolves outside the directory never
                // removes a file elsewhere; its IOException is caught below and the method returns
                // null.
                ensureInsideUploadDirectory(fileNameWithoutSpace);
                // Removes any earlier copy with the same name, so reindexing one document again
                // reuses a single path.
                Files.deleteIfExists(Paths.get(uploadDirectory + File.separator + fileNameWithoutSpace));
                file = new File(uploadDirectory + File.separator + fileNameWithoutSpace);
                writeContentToFile(file);
                return file;
            } catch (IOException e) {
                log.error(ERROR_SAVING_DOCUMENT_FILE, documentRag.getId().toString(), documentRag.getName(), e);
            }
        } else if (fileContentStream != null) {
            // Only process the stream if documentRag.getFileContent() is null
            try {
                final String fileNameWithoutSpace = documentRag.getName().replaceAll("\\s", "_");
                ensureInsideUploadDirectory(fileNameWithoutSpace);
                Files.deleteIfExists(Paths.get(uploadDirectory + File.separator + fileNameWithoutSpace));
                file = new File(uploadDirectory + File.separator + fileNameWithoutSpace);
                // Reads the stream to its end, so a second getFile call on this event writes only
                // whatever is left unread.
                writeStreamToFile(fileContentStream, file);
                return file;
            } catch (IOException e) {
                log.error(ERROR_SAVING_DOCUMENT_FILE, documentRag.getId().toString(), documentRag.getName(), e);
            }
        }

        // Reached when there was no content to write or writing it failed

        return null;
    }

    /**
     * Turns both the directory and the candidate into absolute, normalised paths and compares them
     * element by element. With directory "uploads", the name "../x.pdf" normalises to a sibling of
     * uploads and is rejected, and "." normalises to the directory itself, which the equals test
     * rejects.
     */
    private void ensureInsideUploadDirectory(final String fileName) throws IOException {
        final Path base = Paths.get(uploadDirectory + File.separator).toAbsolutePath().normalize();
        final Path target = Paths.get(uploadDirectory + File.separator + fileName).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Invalid document file name " + fileName);
        }
    }

    private void writeContentToFile(final File file) throws IOException {
        try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file))) {
            stream.write(documentRag.getFileContent());
        }
    }

    /**
     * Writes the content from an InputStream to a file
     *
     * @param inputStream the stream containing the content to write
     * @param file the file to write to
     * @throws IOException if an I/O error occurs
     */
    private void writeStreamToFile(final InputStream inputStream, final File file) throws IOException {
        // Copies in reads of 8192 bytes and writes only bytesRead each time, because the last read
        // usually fills the buffer only in part; only the output file is opened and closed here.
        try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
            byte[] buffer = new byte[8192]; // 8KB buffer
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * Gets the original file from where to derive the name and type of document
     * @return the document to be reindexed
     */
    public DocumentRag getDocumentRag() {
        return documentRag;
    }

    /**
     * To get the upload directory used to write the file
     * @return the upload directory
     */
    public String getUploadDirectory() {
        return uploadDirectory;
    }

    /**
     * Gets the stream containing the file content
     * @return the file content stream, or null if not available
     */
    public InputStream getFileContentStream() {
        return fileContentStream;
    }
}
