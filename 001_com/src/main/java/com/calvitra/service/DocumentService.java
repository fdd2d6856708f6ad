/*
 * Produces downloadable outputs from stored scans: Word documents with the scan's findings
 * annotated, and Excel reports, plus small lookups of documents and names. Each path loads the
 * user, document, scan and paragraphs from the stores and collects each paragraph's
 * ParagraphStats. It then hands these with threshold settings to DocxUtils, SentenceHighlighter or
 * ClearLanguageExcelReport. The user is taken either from the session through
 * AuthenticationService or from an email or id passed by the caller. Thresholds come from either
 * the shared TresholdSettings bean or from ThresholdsStore per user, depending on the method.
 */
package com.calvitra.service;

import com.calvitra.domain.Document;
import com.calvitra.domain.DocumentStore;
import com.calvitra.domain.HighlightedSentence;
import com.calvitra.domain.Paragraph;
import com.calvitra.domain.ParagraphStore;
import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanStore;
import com.calvitra.domain.ScanType;
import com.calvitra.domain.Thresholds;
import com.calvitra.domain.ThresholdsStore;
import com.calvitra.domain.TresholdSettings;
import com.calvitra.domain.User;
import com.calvitra.domain.UserStore;
import com.calvitra.domain.scanresult.ParagraphStats;
import com.calvitra.exceptions.DocumentServiceException;
import com.calvitra.reports.ClearLanguageExcelReport;
import com.calvitra.utils.DocxUtils;
import com.calvitra.utils.SentenceHighlighter;
import com.calvitra.utils.SimpleTextParagraphHighlighter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class DocumentService {

    /**
     * Message for every DocumentServiceException raised here; the underlying exception is kept as
     * the cause.
     */
    public static final String ERROR_GENERATING_ANNOTATED_DOCUMENT = "Error generating annotated document";
    @Autowired
    private DocumentStore docDao;
    @Autowired
    private ScanStore scanDao;
    @Autowired
    private UserStore userDao;
    /**
     * Shared threshold settings used by two of the Excel overloads; per-user thresholds come from
     * thresholdsDao instead.
     */
    @Autowired
    private TresholdSettings tresholds;

    @Autowired
    private AuthenticationService authService;

    @Autowired
    private ParagraphStore paragraphDao;

    @Autowired
    private ThresholdsStore thresholdsDao;

    /**
     * Each boolean switches one kind of annotation on or off and is passed straight to DocxUtils.
     * The document is fetched by id together with the session user's id, and its scan by the
     * document's id.
     */
    public ByteArrayOutputStream generateAnnotatedDocument(long documentId, boolean adverbs, boolean hiddenVerbs, boolean passiveVoice, boolean longSentences, boolean veryLongSentences, boolean watchwords, boolean grammar)
            throws DocumentServiceException {
        User user = userDao.findByUserEmailIgnoreCase(authService.getSessionEmail());
        Document doc = docDao.findOne(documentId, user.getId());
        Scan scan = scanDao.findOneByDocumentId(doc.getId());
        ScanType scanType = scan.getScanType();

        // Create InputStream from the byte array
        InputStream is = new ByteArrayInputStream(doc.getDocContent());

        // Create a list of ParagraphStats objects with long words set to null
        List<ParagraphStats> paragraphsStats = scan.getScanParagraphs().stream()
                .map(paragraph -> {
                    // These are the scan's own ParagraphStats objects, so clearing long words here
                    // changes them in place, not on a copy.
                    ParagraphStats stats = paragraph.getParagraphStats();
                    stats.setLongWords(null);
                    return stats;
                })
                .toList();

        ByteArrayOutputStream documentAnnotated;
        try {
            // Any failure while building the annotated document, checked or unchecked, is wrapped
            // with the shared message.
            documentAnnotated = DocxUtils.createDocxWithAnnotations(is, doc.getDocName(), scanType, paragraphsStats, adverbs, hiddenVerbs, passiveVoice, longSentences, veryLongSentences, watchwords, grammar);
        } catch (Exception e) {
            throw new DocumentServiceException(ERROR_GENERATING_ANNOTATED_DOCUMENT, e);
        } finally {
            // Closing a ByteArrayInputStream releases nothing, but the finally block closes the
            // stream on every path.
            IOUtils.closeQuietly(is);
        }

        return documentAnnotated;
    }

    // Generate an annotated docx file returning the file object
    public File generateAnnotatedDocumentFile(Scan scan, String email) throws DocumentServiceException {
        User user = userDao.findByUserEmailIgnoreCase(email);
        Document doc = scan.getDocument();
        scan.setDocument(doc);

        // Create InputStream from the byte array
        InputStream is = new ByteArrayInputStream(doc.getDocContent());

        // Create a list of ParagraphStats objects
        List<ParagraphStats> paragraphsStats = new ArrayList<>();
        List<Paragraph> paragraphs = scan.getScanParagraphs();
        for (Paragraph paragraph : paragraphs) {
            paragraphsStats.add(paragraph.getParagraphStats());
        }

        // Per-user thresholds, passed to SentenceHighlighter for every paragraph.
        Thresholds thresholds = thresholdsDao.findByUserId(user.getId());

        SimpleTextParagraphHighlighter highlighter = new SimpleTextParagraphHighlighter();
        List<HighlightedSentence> highlightedSentences = new ArrayList<>();
        // Adds one HighlightedSentence per paragraph, so the list follows the scan's paragraph
        // order.
        for (ParagraphStats paragraphStats : paragraphsStats) {
            // Function to highlight the paragraph
            highlightedSentences.add(SentenceHighlighter.annotateParagraph(paragraphStats, highlighter,
                                                                           true, true, true, true,
                                                                           true, true, thresholds, true));
        }

        return createDocxWithAnnotationsFile(is, doc, highlightedSentences);
    }

    // Generate an annotated docx file returning the file object
    public File generateAnnotatedDocumentFile(long documentId, String email) throws DocumentServiceException {
        User user = userDao.findByUserEmailIgnoreCase(email);
        Document doc = docDao.findOne(documentId, user.getId());
        Scan scan = scanDao.findOneByDocumentId(doc.getId());

        // Create InputStream from the byte array
        InputStream is = new ByteArrayInputStream(doc.getDocContent());

        SimpleTextParagraphHighlighter highlighter = new SimpleTextParagraphHighlighter();

        List<ParagraphStats> paragraphsStats = new ArrayList<>();
        List<Paragraph> paragraphs = paragraphDao.findAllParagraphsByScanId(scan.getId(), user.getId());
        for (Paragraph paragraph : paragraphs) {
            paragraphsStats.add(paragraph.getParagraphStats());
        }

        List<HighlightedSentence> highlightedSentences = new ArrayList<>();
        Thresholds thresholds = thresholdsDao.findByUserId(user.getId());
        for (ParagraphStats paragraphStats : paragraphsStats) {
            // Function to highlight the paragraph
            highlightedSentences.add(SentenceHighlighter.annotateParagraph(paragraphStats, highlighter,
                                                                           true, true, true, true,
                                                                           true, true, thresholds, true));
        }
        return createDocxWithAnnotationsFile(is, doc, highlightedSentences);
    }

    /**
     * Shared tail of both file overloads: builds the file, always closes the input stream and
     * wraps any failure with the shared message.
     */
    private File createDocxWithAnnotationsFile(InputStream is, Document doc, List<HighlightedSentence> highlightedSentences) throws DocumentServiceException {
        try {
            return DocxUtils.createDocxWithAnnotationsFile(is, doc.getDocName(), highlightedSentences);
        } catch (Exception e) {
            throw new DocumentServiceException(ERROR_GENERATING_ANNOTATED_DOCUMENT, e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Loads a Word package from a file; a missing file fails with FileNotFoundException before
     * docx4j is reached.
     */
    public static WordprocessingMLPackage getTemplate(File temp) throws Docx4JException, FileNotFoundException {
        return WordprocessingMLPackage.load(new FileInputStream(temp));
    }

    /**
     * Reports on the scan's attached paragraphs with every section switched on, using the shared
     * thresholds and the session user.
     */
    public File generateExcelFile(Scan scan) throws IOException {
        User user = userDao.findByUserEmailIgnoreCase(authService.getSessionEmail());
        Document doc = scan.getDocument();
        scan.setDocument(doc);

        List<Paragraph> paragraphs = scan.getScanParagraphs();
        scan.setScanParagraphs(paragraphs);
        return ClearLanguageExcelReport.createPlainLanguageExcelReport(scan, user, tresholds.getThresholds(),
                                                                       true, true, true, true, true, true, true, true);
    }

    /**
     * Reports at most paragraphSize paragraphs of a scan owned by the session user, in ascending
     * paragraphCounter order. Long words are recomputed from each paragraph's text and language
     * and the scan's whitelist results.
     */
    public File generateExcelFile(Long scanId, Integer paragraphSize, boolean adverbs, boolean hiddenVerbs, boolean passiveVoice, boolean longSentences, boolean veryLongSentences, boolean longWords, boolean watchWords, boolean grammar) throws IOException {
        Scan scan = scanDao.findOneByUserIdScanId(scanId, authService.getSessionUser().getId());
        Sort sort = Sort.by(Sort.Direction.ASC, "paragraphCounter");
        List<Paragraph> paragrapList = paragraphDao.findAllParagraphsByScanIdLimit(scanId, authService.getSessionUser().getId(), paragraphSize, sort);
        for (Paragraph paragraph : paragrapList) {
            paragraph.getParagraphStats().setLongWords(paragraph.getParagraphStats().getText(), paragraph.getParagraphStats().getSentenceStats().getLanguage(), scan.getWhitelistResults());
        }
        // Replaces the scan's paragraph list with this limited set before reporting; for example,
        // paragraphSize 10 lets only the first ten paragraphs reach the report.
        scan.setScanParagraphs(paragrapList);
        User user = userDao.findById(scan.getUser().getId()).orElseThrow();
        return ClearLanguageExcelReport.createPlainLanguageExcelReport(scan, user, tresholds.getThresholds(), adverbs, hiddenVerbs, passiveVoice, longSentences, veryLongSentences, longWords, watchWords, grammar);
    }

    /**
     * Variant for a known user id instead of the session. It reports all of the scan's paragraphs
     * with no size limit or sort argument, and uses that user's stored thresholds rather than the
     * shared ones.
     */
    public File generateExcelFile(Long scanId, Long userId, boolean adverbs, boolean hiddenVerbs, boolean passiveVoice, boolean longSentences, boolean veryLongSentences, boolean longWords, boolean watchWords, boolean grammar) throws IOException {
        Scan scan = scanDao.findOneByUserIdScanId(scanId, userId);
        Thresholds thresholds = thresholdsDao.findByUserId(userId);
        List<Paragraph> paragrapList = paragraphDao.findAllParagraphsByScanId(scanId, userId);
        for (Paragraph paragraph : paragrapList) {
            paragraph.getParagraphStats().setLongWords(paragraph.getParagraphStats().getText(), paragraph.getParagraphStats().getSentenceStats().getLanguage(), scan.getWhitelistResults());
        }
        scan.setScanParagraphs(paragrapList);
        User user = userDao.findById(scan.getUser().getId()).orElseThrow();
        return ClearLanguageExcelReport.createPlainLanguageExcelReport(scan, user, thresholds, adverbs, hiddenVerbs, passiveVoice, longSentences, veryLongSentences, longWords, watchWords, grammar);
    }


    /**
     * Throws NoSuchElementException when no document has this id; no user check is made here.
     */
    public Document loadDocument(Long docId) {
        return docDao.findById(docId).orElseThrow();
    }


    /**
     * Returns just the stored name; the scan lookup below does the same for a scan's title.
     */
    public String loadDocumentName(Long docId){
        return docDao.findDocNameById(docId);
    }

    public String loadScanName(Long scanId){
        return scanDao.findScanTitleById(scanId);
    }

}
