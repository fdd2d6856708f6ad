/*
 * Serves generated documents and Excel reports as browser downloads, and runs a check that reports
 * whether annotation would fail. Annotated documents come from DocumentService as in-memory
 * streams and are written through prepareDocumentData, which takes the download name and MIME type
 * from the stored document name. Excel files come back as File objects, and their extension picks
 * the MIME type. The Excel exports and the validation call log a user action through
 * IntercomService, keyed by the session's user id. Failures while writing are logged and rethrown
 * as a generic RuntimeException.
 */
package com.calvitra.web;

import com.calvitra.domain.Message;
import com.calvitra.domain.ScanStore;
import com.calvitra.domain.User;
import com.calvitra.exceptions.DocumentAnnotationException;
import com.calvitra.service.AuthenticationService;
import com.calvitra.service.DocumentService;
import com.calvitra.service.ScanService;
import com.calvitra.service.intercom.IntercomService;
import com.calvitra.utils.DateUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DocumentController {

	/**
	 * Key read from the session details map to get the user id that is passed with each Intercom
	 * user action.
	 */
	private static final String USER_ID = "userId";

	/**
	 * Opening of the Content-Disposition value; callers append the file name and a closing quote.
	 */
	private static final String ATTACHMENT_FILENAME = "attachment; filename=\"";

	/**
	 * Fallback MIME type, used when the extension matches none of the known types.
	 */
	private static final String APPLICATION_X_MSDOWNLOAD = "application/x-msdownload";

	private static final String CONTENT_DISPOSITION = "Content-disposition";

	private static final Logger LOGGER = LoggerFactory.getLogger(DocumentController.class);

	@Autowired
	private DocumentService docService;

	@Autowired
	private ScanService scanServ;

	@Autowired
	private ScanStore scanDao;

	@Autowired
	private IntercomService intercomService;

	@Autowired
	private AuthenticationService authenticationService;

	/**
	 * Annotates with all seven flags false. Generation runs before the try, so its exceptions
	 * propagate as they are and are not wrapped.
	 */
	@GetMapping(value = "/download/{documentId}")
	public void downloadDocument(@PathVariable("documentId") Long documentId,
			HttpServletResponse response) throws Exception {

		// Generate Annotated Report
		ByteArrayOutputStream documentAnnotated = docService.generateAnnotatedDocument(documentId, false, false, false,
				false, false, false, false);

		try {
			prepareDocumentData(documentId, documentAnnotated, response);
		} catch (IOException ex) {
			// The rethrown exception has no cause, so this log line is the only record of the
			// underlying IOException.
			LOGGER.info("Error writing file to output stream. Document id was '{}'", documentId, ex);
			throw createRuntimeExceptionForIOError();
		} finally {
			// flush and close streams.
			IOUtils.closeQuietly(documentAnnotated);
			// closeQuietly swallows close errors, so a failure here cannot replace the exception
			// already being thrown.
			IOUtils.closeQuietly(response.getOutputStream());
		}

	}

	/**
	 * Builds a new unchecked exception with fixed text and no cause; the client sees only the
	 * generic message.
	 */
	private RuntimeException createRuntimeExceptionForIOError() {
		return new RuntimeException("IOError writing file to output stream");
	}

	/**
	 * Each boolean path segment is passed, in the same order, to generateAnnotatedDocument. For
	 * example /document/5/true/false/false/false/false/false/false marks only adverbs in document
	 * 5.
	 */
	@GetMapping(value = "/document/{documentId}/{adverbs}/{hiddenVerbs}/{passiveVoice}/{longSentences}" +
			"/{veryLongSentences}/{watchwords}/{grammar}")
	public void getFile(@PathVariable("documentId") Long documentId, @PathVariable("adverbs") boolean adverbs,
			@PathVariable("hiddenVerbs") boolean hiddenVerbs, @PathVariable("passiveVoice") boolean passiveVoice,
			@PathVariable("longSentences") boolean longSentences,
			@PathVariable("veryLongSentences") boolean veryLongSentences,
			@PathVariable("watchwords") boolean watchWords, @PathVariable("grammar") boolean grammar,
			HttpServletResponse response) throws Exception {
		// Starts as null so the finally block can run even when generation throws; commons-io
		// closeQuietly ignores a null argument.
		ByteArrayOutputStream documentAnnotated = null;
		try {
			// Generate Annotated Report
			documentAnnotated = docService.generateAnnotatedDocument(documentId, adverbs, hiddenVerbs, passiveVoice,
					longSentences, veryLongSentences, watchWords, grammar);
			// Document attachment
			prepareDocumentData(documentId, documentAnnotated, response);
		} catch (IOException ex) {
			LOGGER.info("Error writing file to output stream. Document id was '{}'", documentId, ex);
			throw createRuntimeExceptionForIOError();
		} finally {
			// flush and close streams.
			IOUtils.closeQuietly(documentAnnotated);
			IOUtils.closeQuietly(response.getOutputStream());

		}

	}

	/**
	 * This method will allow the user to export the entire history of scans they
	 * run in one Excel file.
	 * 
	 * @param request HTTP request.
	 * 
	 * @param response HTTP response.
	 */
	@GetMapping("/exportScanList")
	public void exportScanList(HttpServletRequest request, HttpServletResponse response) {

		// Every exception in this block, not only IO errors, ends in the catch and becomes the
		// generic RuntimeException.
		try {
			// Get the session user.
			User user = authenticationService.getSessionUser();
			// Export Excel file.
			File reportFile = scanServ.exportScanHistory(user);
			// Get session details
			Map<String, String> details = authenticationService.getSessionDetails();
			// Log user action.
			String fileName = "Scan History for " + user.getUserEmail();
			// The dated name is used both for the Intercom action and for the download name in the
			// header.
			fileName = DateUtils.appendDateToFilename(fileName);
			intercomService.userAction("Generated Excel Report", fileName, details.get(USER_ID));

			String mime = APPLICATION_X_MSDOWNLOAD;
			// The extension is upper-cased so the match ignores case. For example "history.xlsx"
			// gives "XLSX" and the spreadsheet type; any other extension downloads as
			// application/x-msdownload.
			String extension = FilenameUtils.getExtension(reportFile.getName()).toUpperCase();

			if (extension.equals("XLSX")) {
				mime = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
			}

			response.setContentType(mime);
			// The extension is lower-cased again for the header, so the download ends in ".xlsx".
			response.setHeader(CONTENT_DISPOSITION, ATTACHMENT_FILENAME + fileName + "." + extension.toLowerCase()
					+ "\"");
			// The whole file is read into memory before it is written to the response.
			IOUtils.write(FileUtils.readFileToByteArray(reportFile), response.getOutputStream());
			response.flushBuffer();

		} catch (Exception ex) {
			LOGGER.error("Error writing file to output stream. Scan history export failed.", ex);
			throw createRuntimeExceptionForIOError();
		}

	}

	/**
	 * The path segments map one to one onto generateExcelFile's arguments. The integer
	 * pLengthValue comes right after the scan id, and this route adds a longWords flag that the
	 * annotated-document routes lack.
	 */
	@GetMapping(value = "/documentExcel/{scanId}/{pLengthValue}/{adverbs}/{hiddenVerbs}/{passiveVoice}" +
			"/{longSentences}/{veryLongSentences}/{longWords}/{watchwords}/{grammar}")
	public void getExcelReport(@PathVariable("scanId") Long scanId, @PathVariable("pLengthValue") Integer pLengthValue,
			@PathVariable("adverbs") boolean adverbs, @PathVariable("hiddenVerbs") boolean hiddenVerbs,
			@PathVariable("passiveVoice") boolean passiveVoice, @PathVariable("longSentences") boolean longSentences,
			@PathVariable("veryLongSentences") boolean veryLongSentences,
			@PathVariable("longWords") boolean longWords, @PathVariable("watchwords") boolean watchWords,
			@PathVariable("grammar") boolean grammar, HttpServletResponse response) throws Exception {

		try {
			LOGGER.info("Request to generate Excel Report for user: {} scan id: {}",
					authenticationService.getSessionEmail(), scanId);

			// Get details from the session.
			Map<String, String> details = authenticationService.getSessionDetails();

			// Generate Report
			File file = docService.generateExcelFile(scanId, pLengthValue, adverbs, hiddenVerbs, passiveVoice,
					longSentences, veryLongSentences, longWords, watchWords, grammar);

			// Log user action.
			String fileName = docService.loadScanName(scanId);
			// Intercom gets the scan name before it is truncated and filtered below.
			intercomService.userAction("Generated Excel Report", fileName, details.get(USER_ID));

			// Check if file name is longer than 100 chars
			if (fileName.length() > 100) {
				// Keeps characters 0 to 99. Truncation runs before the filter, so the final name
				// can be shorter than 100.
				fileName = fileName.substring(0, 100);
			}
			// filtering out invalid chars
			fileName = fileName.replaceAll("[^0-9_a-zA-Z \\(\\)\\%\\-\\.]", "");
			// removing extension
			fileName = FilenameUtils.removeExtension(fileName);

			// fileName has already lost its own extension, so "Q3 Report.docx" becomes "Q3 Report"
			// and the generated file's extension is appended instead.
			String mime = APPLICATION_X_MSDOWNLOAD;
			String extension = FilenameUtils.getExtension(file.getName()).toUpperCase();

			// Same extension-to-MIME table as prepareDocumentData, with XLSX added.
			if (extension.equals("PDF")) {
				mime = "application/pdf";
			} else if (extension.equals("DOC")) {
				mime = "application/msword";
			} else if (extension.equals("DOCX") || extension.equals("DOCM")) {
				mime = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
			} else if (extension.equals("RTF")) {
				mime = "application/rtf";
			} else if (extension.equals("XLSX")) {
				mime = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
			}

			response.setContentType(mime);

			// If setting the header throws, a fallback name built from the scan id and the current
			// Timestamp's string form is used instead.
			try {
				response.setHeader(CONTENT_DISPOSITION, ATTACHMENT_FILENAME + fileName + "."
						+ extension.toLowerCase() + "\"");

			} catch (Exception ex) {
				LOGGER.error(ex.getMessage(), ex);
				response.setHeader(CONTENT_DISPOSITION, ATTACHMENT_FILENAME + "Scan" + scanId + "ExcelReport"
						+ new Timestamp(System.currentTimeMillis()) + "." + FilenameUtils.getExtension
						(file.getName()).toLowerCase() + "\"");
			}

			// Writes the whole file and then flushes, which commits the headers and the body.
			IOUtils.write(FileUtils.readFileToByteArray(file), response.getOutputStream());
			response.flushBuffer();
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw createRuntimeExceptionForIOError();
		}

	}

	/**
	 * Annotates with all seven flags true. On success it returns a null Message, so the response
	 * body carries text only when something failed.
	 */
	@GetMapping(value = "/validateDocument/{documentId}")
	@ResponseBody
	public Message validateFile(@PathVariable("documentId") Long documentId) {

		Message msg = null;

		try {
			Map<String, String> details = authenticationService.getSessionDetails();

			// Generate the document
			docService.generateAnnotatedDocument(documentId, true, true, true,
					true, true, true, true);

			// Any exception thrown while the scan title is looked up by document id also lands in
			// the catch and yields the generic message.
			intercomService.userAction("Generated Annotated Document", scanDao.findOneByDocumentId(documentId).
					getTitle(), details.get(USER_ID));

		} catch (Exception ex) {
		
			// If the cause was an exception during document annotation, put its
			// message in the response.
			if (ex.getCause() instanceof DocumentAnnotationException) {
				// Exception that was a result of an error during creation of a report.
				msg = Message.builder().normal(ex.getCause().getMessage()).build();
			} else {
				// Ultimate unexpected issue.
				msg = Message.builder().normal("Error creating document. Contact support").build();
			}
		}
		return msg;
	}

	/**
	 * Unlike the Excel route, the document name keeps its extension and is not truncated. The
	 * filtered name's extension selects the MIME type: for example "Draft v2.DOCX" gives "DOCX"
	 * and the wordprocessingml type.
	 */
	private void prepareDocumentData(Long documentId, ByteArrayOutputStream documentAnnotated,
			HttpServletResponse response) throws IOException {

		String mime = APPLICATION_X_MSDOWNLOAD;
		String docName = docService.loadDocumentName(documentId);
		// replace invalid chars
		docName = docName.replaceAll("[^0-9_a-zA-Z \\(\\)\\%\\-\\.]", "");
		String extension = FilenameUtils.getExtension(docName).toUpperCase();

		if (extension.equals("PDF")) {
			mime = "application/pdf";
		} else if (extension.equals("DOC")) {
			mime = "application/msword";
		} else if (extension.equals("DOCX") || extension.equals("DOCM")) {
			mime = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		} else if (extension.equals("RTF")) {
			mime = "application/rtf";
		}

		response.setContentType(mime);
		response.setHeader(CONTENT_DISPOSITION, ATTACHMENT_FILENAME + docName + "\"");
		// toByteArray returns the buffered bytes, which are written in one call before flushBuffer
		// commits the response.
		IOUtils.write(documentAnnotated.toByteArray(), response.getOutputStream());
		response.flushBuffer();			

	}

}
