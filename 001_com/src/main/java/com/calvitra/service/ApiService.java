/*
 * Connects locally stored scans with the external analysis API, which is reached through
 * HttpComponent. On submission, sendScanToApi posts the scan with its sentence cutoffs, reads the
 * API id from a JSON reply whose shape depends on the scan type, and on any failure marks the scan
 * as errored before rethrowing. On retrieval, getResultScanFromApi parses the results, copies them
 * onto the stored scan and sorts the word results. It then hashes DOCX content or trims URL titles
 * and, unless the scan was cancelled, saves it, updates revisions, marks it Complete and writes an
 * InsightsRecord; any failure sets Cancelled or Error and removes the revision. Two helper reads
 * fetch only sentence stats or paragraphs and fall back to null or an empty list.
 */
package com.calvitra.service;

import com.calvitra.domain.Document;
import com.calvitra.domain.InsightsRecord;
import com.calvitra.domain.InsightsRecordStore;
import com.calvitra.domain.Paragraph;
import com.calvitra.domain.ParagraphStore;
import com.calvitra.domain.RevisedScanOperationData;
import com.calvitra.domain.RevisedScanOperationDetails;
import com.calvitra.domain.Revision;
import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanConfig;
import com.calvitra.domain.ScanJsonResults;
import com.calvitra.domain.ScanStore;
import com.calvitra.domain.ScanType;
import com.calvitra.domain.Thresholds;
import com.calvitra.domain.scanresult.ScanWatchWordsResults;
import com.calvitra.domain.scanresult.ScanWhitelistResults;
import com.calvitra.domain.scanresult.SentenceStats;
import com.calvitra.domain.scanresult.WatchWordEntry;
import com.calvitra.exceptions.ApiCancelException;
import com.calvitra.exceptions.ApiCouldNotParseException;
import com.calvitra.exceptions.ApiGetException;
import com.calvitra.exceptions.ApiSubmitException;
import com.calvitra.exceptions.ScanNotFoundException;
import com.calvitra.utils.AddInDocumentHasher;
import com.calvitra.utils.FileUtils;
import com.calvitra.utils.JsonParserUtil;
import com.calvitra.utils.LoggerUtils;
import com.calvitra.utils.XMLUtils;

import jakarta.xml.bind.DatatypeConverter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.xml.sax.SAXException;

/**
 * Handles interaction with the API.
 */
@Service
public class ApiService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiService.class);
    /**
     * Status written by every failure path in both submission and retrieval, so anything that
     * tests for failed scans depends on this exact value.
     */
    private static final String ERROR = "Error";

    /**
     * All network traffic to the analysis API goes through this component; this class only builds
     * requests and interprets replies.
     */
    @Autowired
    private HttpComponent httpComponent;

    /**
     * Used to load and save scans and to check cancellation in the database just before results
     * are committed.
     */
    @Autowired
    private ScanStore scanDao;

    @Autowired
    private ParagraphStore paragraphDao;

    /**
     * Receives one InsightsRecord for each scan that completes without being cancelled.
     */
    @Autowired
    private InsightsRecordStore iRDao;

    /**
     * Keeps revisions in step with scan outcomes: detection or update on success, removal on
     * cancellation or failure.
     */
    @Autowired
    private RevisionService revService;

    /**
     * Send a scan to the API.
     * 
     * @param scan The scan to send to API for analysis
     * @param attempts The number of retries when contacting the API
     * @param scanSettings The thresholds used in the scan
     * @param saveScanOnDatabase Save the scan in the database
     * @return the scan, updated with the API scan id
     * @throws IOException Thrown if we can't get a response from the API
     * @throws ApiSubmitException Thrown if we can't understand the response from the API
     */
    public Scan sendScanToApi(Scan scan, int attempts, Thresholds scanSettings, Boolean saveScanOnDatabase) throws IOException, ApiSubmitException {
        Long scanApiId = null;
        try {
            // Only the two cutoffs from the thresholds and the scan itself go into the config; the
            // attempts count is passed straight through to the HTTP layer.
            String jsonContent = httpComponent.postScan(
                    ScanConfig.builder()
                            .longSentenceCutoff(scanSettings.getLongSentenceCutoff())
                            .veryLongSentenceCutoff(scanSettings.getVeryLongSentenceCutoff())
                            .theScan(scan)
                            .build(), attempts
            );

            // URL scans get back a single JSON object holding the id, while other types get an
            // array whose first element holds docId; a reply of the other shape throws
            // JSONException, which is handled below.
            if (scan.getScanType().equals(ScanType.URL)) {
                JSONObject jsonResponse = new JSONObject(jsonContent);

                // Get API scan Id
                scanApiId = jsonResponse.getLong("id");

                // URL scans also carry the id of their web URL entry
                Long urlId = jsonResponse.getJSONArray("webUrls").getJSONObject(0).getLong("id");
                // Only the first webUrls entry is read; an empty array throws JSONException and
                // ends in that catch.
                scan.setUrlId(urlId);
            } else {
                JSONArray jsonResponse = new JSONArray(jsonContent);
                JSONObject jsonObj = jsonResponse.getJSONObject(0);
                scanApiId = jsonObj.getLong("docId");
            }

            if (scanApiId == null) {
                throw new ApiSubmitException();
            }

            // The id is set on the in-memory scan here and is persisted only by the finally block,
            // when saving is requested.
            scan.setApiScanId(scanApiId);

            LOGGER.debug("Submitted scan {} to the api. Api scan is is {}", scan.getId(), scanApiId);
        } catch (IOException e) {
            // Every catch records the failure the same way (Error status, whitelist and watch
            // words cleared, a user-facing message) and rethrows, so the caller still receives the
            // original exception; only the message differs by exception type.
            LOGGER.error("IOException exception found doing scanning:", e);
            LoggerUtils.logScanError(scan, this.getClass(), e);
            scan.setStatus(ERROR);
            scan.setWhitelist(null);
            scan.setWatchWords(null);
            scan.setErrorMessage("There was an error submitting the scan for analysis");
            throw e;
        } catch (ApiSubmitException e) {
            LOGGER.error("ApiSubmitException exception found doing scanning:", e);
            LoggerUtils.logScanError(scan, this.getClass(), e);
            scan.setStatus(ERROR);
            scan.setWhitelist(null);
            scan.setWatchWords(null);
            scan.setErrorMessage("There was an error submiting scan for analysis");
            throw e;
        } catch (JSONException e) {
            // JSONException is unchecked, so it can be rethrown even though the method does not
            // declare it.
            LOGGER.error("JSONException exception found doing scanning:", e);
            LoggerUtils.logScanError(scan, this.getClass(), e);
            scan.setStatus(ERROR);
            scan.setWhitelist(null);
            scan.setWatchWords(null);
            scan.setErrorMessage(scan.getScanType() + " could not be scanned. Error getting ID from API");
            throw e;
        } catch (Exception e) {
            // Rethrowing e compiles because Java's precise rethrow lets only IOException,
            // ApiSubmitException and unchecked exceptions reach this catch.
            LOGGER.error("General exception found doing scanning:", e);
            LoggerUtils.logScanError(scan, this.getClass(), e);
            scan.setStatus(ERROR);
            scan.setWhitelist(null);
            scan.setWatchWords(null);
            scan.setErrorMessage(scan.getScanType() + " could not be scanned. Unknown error sending scan to analysis service");
            throw e;
        } finally {
            // The finally runs on success and after each catch, so when saving is requested the
            // error state set above is stored before the exception propagates; Boolean.TRUE.equals
            // treats a null flag as false.
            if (Boolean.TRUE.equals(saveScanOnDatabase)) {
                scanDao.save(scan);
            }
        }

        return scan;
    }

    /**
     * Send a scan to the API and save it in the database.
     * 
     * @param scan The scan to send to API for analysis
     * @param attempts The number of retries when contacting the API
     * @param scanSettings The thresholds used in the scan
     * @return the scan, updated with the API scan id
     * @throws IOException Thrown if we can't get a response from the API
     * @throws ApiSubmitException Thrown if we can't understand the response from the API
     */
    @Transactional
    public Scan sendScanToApi(Scan scan, int attempts, Thresholds scanSettings) throws IOException, ApiSubmitException {
        // Convenience overload that always persists the scan, inside a transaction.
        return sendScanToApi(scan, attempts, scanSettings, true);
    }

    /**
     * Order whitelist words by how many times they appear in the text, starting from the higher frequency to the lower
     */
    ScanWhitelistResults orderWhitelistResults(ScanWhitelistResults whitelistResults) {
        // LinkedHashMap keeps insertion order, so the descending order built below survives when
        // the map is read later.
        Map<String, Integer> sorted = new LinkedHashMap<>();

        // Sorts entries by count, highest first; for example {a=2, b=5, c=3} becomes b=5, c=3,
        // a=2, and equal counts keep the order in which the source map yields them.
        whitelistResults.wordsFound.entrySet().stream()
         .sorted(Map.Entry.<String, Integer> comparingByValue().reversed())
         .forEachOrdered(x -> sorted.put(x.getKey(), x.getValue()));

        // The map is replaced on the same results object that is returned, so the argument and the
        // result are one instance.
        whitelistResults.wordsFound = sorted;

        return whitelistResults;
    }

    /**
     * Order watchwords results by how many times they appear in the text, starting from the higher frequency to the lower
     */
    ScanWatchWordsResults orderWatchWordResults(ScanWatchWordsResults watchwordResults) {
        List<WatchWordEntry> wwe = new ArrayList<>(Arrays.asList(watchwordResults.dictionaryEntries));
        // The comparator subtracts the first count from the second to put higher occurrences
        // first; for example counts 4, 9, 1 become 9, 4, 1.
        wwe.sort((first, second) -> second.getOccurrences() - first.getOccurrences());
        watchwordResults.dictionaryEntries = wwe.toArray(new WatchWordEntry[0]);

        return watchwordResults;
    }

    /**
     * Take the scan results we get from the API and update the results entry for the user.
     * 
     * @param scanId the ID of the scan on our database
     * @param attempts the number of tries contacting the API we will allow before failing
     */
    @Transactional
    public void getResultScanFromApi(final Long scanId, int attempts) throws ScanNotFoundException {

        try {
            // The results are fetched before the local scan is loaded, and any failure here is
            // routed to the matching catch below by exception type.
            String getResult = httpComponent.getScanResult(scanId, attempts, attempts);

            // This parsed Scan only carries result fields to copy onto the stored scan and is
            // never saved itself.
            Scan scanResults = JsonParserUtil.readFromString(getResult, Scan.class);

            // Database manipulation
            Scan scan = scanDao.findScanById(scanId);

            // Update database with new information.
            scan.setCompletedDate(new Date());
            scan.setScanParagraphs(scanResults.getScanParagraphs());
            scan.setScanStats(scanResults.getScanStats());
            // A reply without stats throws here, ending in the general catch and marking the scan
            // Error.
            scan.setWordCount(scanResults.getScanStats().getWordCount());
            // Whitelist results are always sorted, while watch word results are sorted and stored
            // only when the reply contains them.
            scan.setWhitelistResults(orderWhitelistResults(scanResults.getWhitelistResults()));
            if (scanResults.getWatchWordsResults() != null) {
                scan.setWatchWordsResults(orderWatchWordResults(scanResults.getWatchWordsResults()));
            }

            scan.setLanguage(scanResults.getLanguage());

            // Only DOCX documents get a content hash; other document types are left without one,
            // and URL scans get a title instead.
            if (!scan.getScanType().equals(ScanType.URL)) {
                if (scan.getDocument().getDocType().equals(Document.DocType.DOCX)) {
                    Document document = scan.getDocument();

                    // ZipFile needs a file on disk, so the stored bytes go to a temp file
                    // restricted to its owner, which the finally below deletes even if parsing
                    // fails.
                    Path tmpFile = Files.createTempFile("scan-postprocessing-hash-calc-", ".docx");
                    Files.write(tmpFile, document.getDocContent());
                    File fileResult = tmpFile.toFile();
                    FileUtils.setFilePermissionsToOwnerOnly(fileResult);
                    
                    try (ZipFile docxFile = new ZipFile(fileResult)) {
                        // The main XML part is looked up as word/document.xml, then
                        // word/document2.xml, and finally as the target XMLUtils resolves for the
                        // officeDocument relationship type.
                        ZipEntry xmlFileEntryName = docxFile.getEntry("word/document.xml");

                        if (xmlFileEntryName == null) {
                            xmlFileEntryName = docxFile.getEntry("word/document2.xml");
                        }

                        if (xmlFileEntryName == null) {
                            xmlFileEntryName = docxFile.getEntry(XMLUtils.getDocXTarget(docxFile, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument"));
                        }
                        
                        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

                        try {
                            // These features turn on secure processing, reject DOCTYPE
                            // declarations and stop external entities and external DTDs from
                            // loading, so parsing the document XML reads nothing from outside the
                            // archive.
                            saxParserFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
                            saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                            
                            SAXParser saxParser = saxParserFactory.newSAXParser();
                            // The handler feeds parsed content into a digest, whose result is
                            // stored as upper-case hex.
                            AddInDocumentHasher handler = new AddInDocumentHasher();
                            saxParser.parse(docxFile.getInputStream(xmlFileEntryName), handler);

                            scan.setScanHash(DatatypeConverter.printHexBinary(handler.getHash().digest()).toUpperCase());
                        } catch (ParserConfigurationException | SAXException | IOException e) {
                            // A parse failure is only logged, so the scan still completes, just
                            // without a hash.
                            LOGGER.error("Error parsing document for hash", e);
                        }
                    } finally {
                        Files.deleteIfExists(tmpFile);
                    }
                }
            } else {
                // Titles over 150 characters are cut to 150 and get "..." appended; a
                // 200-character title becomes 153 characters, while one of 150 or fewer is kept
                // unchanged.
                int titleSize = 150;
                String title = "";

                if (scanResults.getTitle().length() > titleSize) {
                    title = scanResults.getTitle().substring(0, titleSize).concat("...");
                } else {
                    title = scanResults.getTitle();
                }

                scan.setTitle(title);
            }

            // Cancellation is re-checked in the database just before committing, so a scan
            // cancelled while results were being fetched is never marked Complete; instead its
            // revision is removed.
            if (!scanDao.isScanCancelled(scan.getId())) {
                // Flushed before the revision calls, which receive only the scan id and therefore
                // work from the stored state.
                scanDao.saveAndFlush(scan);
                
                // DOC scans not yet in a revision go through automatic detection; every other
                // case, including DOC scans that already have a revision, updates existing
                // revisions.
                if (scan.getScanType() == ScanType.DOC  && scan.getRevision() == null) {
                    revService.doAutomaticRevisionDetection(scan.getId());
                } else {
                    revService.updateRevisionsForScan(scan.getId());
                }

                // Update status
                scan.setStatus("Complete");
                // Complete is set only after the revision work, so an exception there skips this
                // save and the general catch sets Error instead.
                scanDao.saveAndFlush(scan);

                // Generate InsightsRecord
                InsightsRecord insightsRecord = InsightsRecord.builder()
                        .accountId(scan.getUser().getAccount().getId())
                        .accountName(scan.getUser().getAccount().getAccountName())
                        .userName(scan.getUser().getUserEmail())
                        .scanId(scan.getId())
                        .scanTitle(scan.getTitle())
                        .scanSource(scan.getScanSource())
                        .scanType(scan.getScanType().toString())
                        .date(new Timestamp(scan.getCompletedDate().getTime()))
                        .statistics(new ScanJsonResults().getScanResults(scan.getScanStats()))
                        .language(scan.getLanguage())
                        .watchWordResults(scan.getWatchWordsResults())
                        .teamId(scan.getUser().getTeamId())
                        .isDataOperation(false)
                        .build();

                // Record the document type for DOC and EDITOR scans
                if (scan.getScanType() == ScanType.DOC || scan.getScanType() == ScanType.EDITOR) {
                    insightsRecord.setDocType(scan.getDocument().getDocType().toString());
                }

                // The revision is read from the in-memory scan after the revision service has run.
                Revision rev = scan.getRevision();

                if (rev != null) {
                    // setOriginalScan is true exactly when the revision holds two scans; for
                    // example a count of 2 gives true and a count of 3 gives false.
                    Long revCount = scanDao.countByRevisionId(rev.getId()); // How many scans in this revision?

                    // Overrides the false set in the builder, marking the record as a revised-scan
                    // data operation.
                    insightsRecord.setDataOperation(true);
                    insightsRecord.setOperationData(RevisedScanOperationData.builder()
                            .operationType("RevisedScan")
                            .operationDetails(RevisedScanOperationDetails.builder()
                                    .setOriginalScan(revCount == 2)
                                    .revision(rev)
                                    .build())
                            .build());
                }

                // Save the insights record
                iRDao.save(insightsRecord);

            } else if (scanDao.isScanCancelled(scan.getId())) {
                // For a cancelled scan nothing is saved here; only its revision is removed.
                revService.removeRevision(scan.getId());
            }
        } catch (ApiCancelException e) {
            // Each catch reloads the scan by local id because the failure may come before it was
            // loaded; orElseThrow raises NoSuchElementException if the scan no longer exists, and
            // that escapes the method.
            LOGGER.error("ApiCancelException exception found getting results from API:", e);

            Scan scan = scanDao.findById(scanId).orElseThrow();
            LoggerUtils.logScanError(scan, this.getClass());
            // Cancellation is the only failure given Cancelled rather than Error; cleanup
            // otherwise matches the other catches.
            scan.setStatus("Cancelled");
            scan.setWhitelist(null);
            scan.setWatchWords(null);
            scan.setErrorMessage(e.getMessage());
            scanDao.save(scan);
            revService.removeRevision(scan.getId());

        } catch (ApiCouldNotParseException e) {
            LOGGER.error("ApiCouldNotParseException exception found getting results from API:", e);

            Scan scan = scanDao.findById(scanId).orElseThrow();
            // This branch logs the message as a warning and skips LoggerUtils.logScanError, unlike
            // the other catches.
            LOGGER.warn(e.getMessage());
            scan.setStatus(ERROR);
            scan.setWhitelist(null);
            scan.setWatchWords(null);
            scan.setErrorMessage(e.getMessage());
            scanDao.save(scan);
            revService.removeRevision(scan.getId());

        } catch (ApiGetException e) {
            LOGGER.error("ApiGetException exception found getting results from API:", e);

            Scan scan = scanDao.findById(scanId).orElseThrow();
            LoggerUtils.logScanError(scan, this.getClass());
            scan.setStatus(ERROR);
            scan.setWhitelist(null);
            scan.setWatchWords(null);
            scan.setErrorMessage(e.getMessage());
            scanDao.save(scan);
            revService.removeRevision(scan.getId());

        } catch (Exception e) {
            // Covers parsing, null and temp file errors from the try; nothing is rethrown, so
            // apart from the reload failing, the caller sees a normal return and must read the
            // scan's status to learn of the failure.
            LOGGER.error("General exception found getting results from API:", e);

            Scan scan = scanDao.findById(scanId).orElseThrow();
            LoggerUtils.logScanError(scan, this.getClass());
            scan.setStatus(ERROR);
            scan.setWhitelist(null);
            scan.setWatchWords(null);
            scan.setErrorMessage(e.getMessage());
            scanDao.save(scan);
            revService.removeRevision(scan.getId());
            LOGGER.error("Error processing scan from API", e);

        }
    }

    /**
     * Get the scans sentence stats from the API
     * 
     * @param scanApiId the ID of the scan on API database
     * @return the stats for a specific scan
     */
    public SentenceStats getSentenceStatusFromApi(Long scanApiId) {
        // Returns null whenever fetching or parsing failed, so callers must check for it.
        Optional<Scan> result = getScanResultFromApi(scanApiId);

        if (result.isPresent()) {
            return result.get().getScanStats();
        } else {
            return null;
        }
    }

    /**
     * Get the scans paragraphs
     * 
     * @param scanApiId the ID of the scan on API database
     * @return the paragraphs of a specific scan
     */
    public List<Paragraph> getParagraphsFromApi(Long scanApiId) {
        // Failure gives an empty list, which callers cannot tell apart from a scan with no
        // paragraphs.
        Optional<Scan> result = getScanResultFromApi(scanApiId);

        if (result.isPresent()) {
            return result.get().getScanParagraphs();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Get a scan from the API
     * 
     * @param scanApiId the ID of the scan on API database
     * @return the scan, or empty if it could not be fetched or parsed
     */
    private Optional<Scan> getScanResultFromApi(Long scanApiId) {
        try {
            // Uses a fixed 3 attempts, passed twice as the HTTP call expects.
            int attempts = 3;
            String getResult = httpComponent.getScanSentenceFromAPI(scanApiId, attempts, attempts);
            
            // Any exception, including a null parse result rejected by Optional.of, becomes an
            // empty Optional without being logged, so the cause is lost.
            return Optional.of(JsonParserUtil.readFromString(getResult, Scan.class));
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
