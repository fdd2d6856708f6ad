/*
 * Builds the files attached to a scan-results email: an annotated document or Excel report, a
 * spreadsheet, and a PNG image of the results. All file generation goes to DocumentService. The
 * image is produced by rendering a Thymeleaf mail template to HTML and converting that to PNG.
 * Failures are logged and do not propagate, so callers get null files or an error message back.
 */
package com.calvitra.service;

import com.calvitra.domain.Document;
import com.calvitra.domain.GeneratedFile;
import com.calvitra.domain.Scan;
import com.calvitra.domain.Thresholds;
import com.calvitra.utils.FileUtils;
import com.calvitra.utils.Html2ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;

@Service
public class EmailDocumentService {

	private static final Logger LOGGER = LoggerFactory.getLogger(EmailDocumentService.class);
	private static final String ANALYSIS = "analysis";
	private final static String TEMPLATE_PATH_CARDS_READABILITY = "layout/mail/scanResultsEmail";
	
	@Autowired
	private DocumentService docService;
	
	@Autowired
	private RevisionService revService;
	
	@Autowired
	private TemplateEngine templateEngine;
	
	@Value("${server.port}")
	private int port;

	/**
	 * DOCX scans get an annotated document, and PDF scans get the Excel report with all eight
	 * flags set to true. Any other document type leaves the file null. Every exception is caught.
	 * The message is carried in the GeneratedFile, and it is an empty string on success.
	 */
	public GeneratedFile generateDocument(Scan scan) {
		File documentAnnotated = null;
		try {
		if (scan.getDocument().getDocType().equals(Document.DocType.DOCX)) {
			documentAnnotated = docService.generateAnnotatedDocumentFile(scan.getDocument().getId(), scan.getUser().getUserEmail());
		} else if (scan.getDocument().getDocType().equals(Document.DocType.PDF)) {
			documentAnnotated = docService.generateExcelFile(scan.getId(), scan.getUser().getId(), true, true, true, true, true, true, true, true);
		}
		return new GeneratedFile(documentAnnotated, "");
		}
		catch (Exception ex) {
			LOGGER.error("Email analysis failed creating annotated document. {}",ex.getMessage());
			return new GeneratedFile(documentAnnotated,ex.getMessage());
		}		

	}
	
	/**
	 * Produces a report only for DOCX or RTF scans. The result is null for other types and on any
	 * failure.
	 */
	public File generateSpreadsheet(Scan scan) {
		File excelReport = null;
		try {
			if (scan.getDocument().getDocType().equals(Document.DocType.DOCX) || scan.getDocument().getDocType().equals(Document.DocType.RTF)) {
				excelReport = docService.generateExcelFile(scan.getId(), scan.getUser().getId(), true, true, true, true, true, true, true, true);
			}
		} catch (Exception ex) {
			LOGGER.error("Email analysis failed generating the excel report. {}", ex.getMessage());
		}
		return excelReport;
	}

	/**
	 * For a non-original scan that has a revision, deltas against the previous revision are set
	 * before rendering, so the template sees them. The template can load resources from baseUrl,
	 * which points to this server on localhost. Only IOException is swallowed; on a runtime failure
	 * the temp file is deleted and the exception rethrown. It returns null if the
	 * temp file cannot be created, and returns the created file anyway if rendering fails later.
	 */
	public File generateTempImageFile(Scan scan, Thresholds thresholds) {
		File tempImageFile = null;
		try {
			if (!scan.isOriginal() && scan.hasRevision()) {
				this.revService.setDeltasVsPreviousRevision(scan);
			}
			tempImageFile = File.createTempFile("image-file", ".png");
			FileUtils.setFilePermissionsToOwnerOnly(tempImageFile);
			final Context ctx = new Context(Locale.ENGLISH);
			ctx.setVariable(ANALYSIS, scan);
			ctx.setVariable("personalHints", thresholds);
			String baseUrl = "http://localhost:" + this.port;
			ctx.setVariable("baseUrl", baseUrl);
			String htmlContent = this.templateEngine.process(EmailDocumentService.TEMPLATE_PATH_CARDS_READABILITY, ctx);
			Html2ImageUtils.parseHtmlToImage(htmlContent, tempImageFile);			
		} catch (RuntimeException e) {
			if (tempImageFile != null) {
				tempImageFile.delete();
			}
			throw e;
		} catch (IOException e) {
			LOGGER.error("Email analysis failed creating readability results image. {}", e.getMessage());
		} 		
		return tempImageFile;
	}
}
