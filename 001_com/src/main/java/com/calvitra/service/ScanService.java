/*
 * Creates readability scans from URLs, pasted text, uploaded files and editor XHTML, and hands
 * them to the scan executor. Text and XHTML are first rendered to a temporary DOCX file, which is
 * read into a Document entity and then deleted. The saved scan gets the user's account's most
 * recently modified whitelist and watch words. The service also cancels scans and deletes them by
 * marking rows "Deleted", clearing their links and bulk-removing paragraphs, documents and text
 * pieces, including age-based expiry of plain and revision scans. It pages through scans and
 * paragraphs, links scans into revisions through the revision service, and loads localized labels
 * from a resource bundle. As the analyser API, it sends an unsaved temporary scan straight to the
 * API service and returns that result.
 */
package com.calvitra.service;

import com.calvitra.config.PassiveVoiceConfig;
import com.calvitra.domain.Account;
import com.calvitra.domain.AccountWatchWords;
import com.calvitra.domain.AccountWatchWordsStore;
import com.calvitra.domain.AccountWhitelist;
import com.calvitra.domain.AccountWhitelistStore;
import com.calvitra.domain.Document;
import com.calvitra.domain.DocumentStore;
import com.calvitra.domain.Message;
import com.calvitra.domain.Paragraph;
import com.calvitra.domain.ParagraphStore;
import com.calvitra.domain.Revision;
import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanByTextParam;
import com.calvitra.domain.ScanProgressResponse;
import com.calvitra.domain.ScanSource;
import com.calvitra.domain.ScanStore;
import com.calvitra.domain.ScanType;
import com.calvitra.domain.TextFragment;
import com.calvitra.domain.TextStore;
import com.calvitra.domain.Thresholds;
import com.calvitra.domain.TresholdSettings;
import com.calvitra.domain.UsageSession;
import com.calvitra.domain.User;
import com.calvitra.domain.UserStore;
import com.calvitra.domain.scanresult.ParagraphStats;
import com.calvitra.domain.scanresult.SentenceStats;
import com.calvitra.domain.valueobject.ParagraphsResult;
import com.calvitra.domain.valueobject.ScanByDocumentParam;
import com.calvitra.domain.valueobject.ScansToRevisionResult;
import com.calvitra.exceptions.RevisionException;
import com.calvitra.exceptions.ScanFailedException;
import com.calvitra.exceptions.ScanNotFoundException;
import com.calvitra.exceptions.ScanRevisionNotAllowed;
import com.calvitra.exceptions.ScanServiceException;
import com.calvitra.exceptions.UnexpectedScanException;
import com.calvitra.llm.AnalyserAPI;
import com.calvitra.reports.ScanHistoryExcelReport;
import com.calvitra.service.intercom.IntercomService;
import com.calvitra.service.vtapi.ScanExecutor;
import com.calvitra.utils.DocxUtils;

import jakarta.transaction.Transactional;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.ui.Model;

/**
 * Most public methods act for the session user returned by the authentication service, so they
 * need an active session; the worker-style methods take an explicit user id instead.
 */
@Service
public class ScanService implements AnalyserAPI {

    /**
     * Public so that initializeServices can pull beans from it when field injection has not filled
     * the collaborators.
     */
    @Autowired
    public ApplicationContext applicationContext;

    /**
     * Base name of the readability bundle; getI18nBundle and getPassiveUnavailable both resolve it
     * per scan language.
     */
    private static final String IL8N_DIRECTORY = "com.calvitra.i18n.readability";
    /**
     * Message given to every UnexpectedScanException raised when creating a URL, text or XHTML
     * scan; the real cause travels as the wrapped exception.
     */
    public static final String THERE_WAS_A_PROBLEM_RUNNING_THE_SCAN = "There was a problem running the scan";
    /**
     * Prefix of the warning that deleteFile logs when a temporary DOCX cannot be removed; the
     * absolute path is appended.
     */
    public static final String UNABLE_DELETE_FILE_AT_PATH = "Unable to delete the file at the path: ";
    /**
     * Status that createScanByURL, createScan and createXHTMLScan give a new scan before the
     * executor picks it up.
     */
    private static final String QUEUED = "Queued";

    /**
     * Set by both cancel methods, which also detach the whitelist and watch words and record who
     * cancelled in the error message.
     */
    private static final String CANCELLED = "Cancelled";

    private static final Logger LOGGER = LoggerFactory.getLogger(ScanService.class);

    /**
     * Package-private; newXHTMLScan uses it to render editor XHTML into a DOCX file.
     */
    @Autowired
    EditorService editorService;

    @Autowired
    private ScanStore scanStore;

    @Autowired
    private UserStore userDao;

    @Autowired
    private DocumentStore docStore;

    @Autowired
    private TextStore textStore;

    @Autowired
    private ResourceLoader resourceLoader;

    @Autowired
    private AuthenticationService authService;

    @Autowired
    private IntercomService intercomService;

    @Autowired
    private ParagraphStore paragraphsDao;

    @Autowired
    private AccountWhitelistStore accountWhitelistDao;

    @Autowired
    private AccountWatchWordsStore accountWatchWordsDao;

    @Autowired
    private RevisionService revisionService;

    /**
     * Offers both fireApiSender and fireApiSenderBlocking; the text and XHTML paths use the
     * blocking call, the URL and document paths the other one.
     */
    @Autowired
    private ScanExecutor scanExecutor;

    /**
     * Holds the per-session usage tier, which drives the document quota check and the text
     * revision limit used when listing revision candidates.
     */
    @Autowired
    private UsageTierService usageTierService;

    @Autowired
    private TresholdSettings tresholdSettings;

    @Autowired
    private ApiService apiService;

    @Autowired
    private PassiveVoiceConfig passiveVoiceConfig;

    /**
     * Saving new document scans is handed off here; both newDocumentScan overloads only pass their
     * arguments through.
     */
    @Autowired
    private DocumentScanService documentScanService;

    /**
     * Builds and saves the scan for the session user, then submits it without blocking. Any
     * failure while creating it arrives as UnexpectedScanException before anything is submitted.
     */
    @Transactional
    public Scan generateScanByURL(String url, String title) throws UnexpectedScanException {

        User currentUser = getCurrentUser();

        Scan scan = createScanByURL(url, title, currentUser.getId());


        scanExecutor.fireApiSender(scan);

        return scan;
    }


    /**
     * Any failure here is wrapped into UnexpectedScanException, including an unknown user id or a
     * failing event call made after the scan was saved. For example, a missing user makes
     * orElseThrow raise NoSuchElementException, and the caller sees that as the cause.
     */
    @Transactional
    public Scan createScanByURL(String url, String title, Long userId) throws UnexpectedScanException {
        try {
            LOGGER.info("Creating new scan for URL: {} by user ID: {}", url, userId);

            Scan scan = Scan.builder()
                    .scanUrl(url)
                    .title(title)
                    .startedDate(new Date())
                    .build();

            scan.setScanType(ScanType.URL);
            scan.setScanSource(ScanSource.WEB_APP);
            scan.setStatus(QUEUED);

            User user = userDao.findById(userId).orElseThrow();
            scan.setUser(user);

            AccountWhitelist whitelist = getAccountWhitelist(user.getAccount());
            scan.setWhitelist(whitelist);

            // Reassigned so that the returned and logged scan is the instance handed back by save,
            // which carries the generated id.
            scan = scanStore.save(scan);

            // The analytics event is sent only after the save, so it is never sent for a scan that
            // failed to save.
            intercomService.scanEvent(ScanSource.WEB_APP, title, user.getId().toString());
            LOGGER.info("Scan for URL: {} has been saved successfully with scan ID: {}", url, scan.getId());
            return scan;
        } catch (Exception ex) {
            throw new UnexpectedScanException(THERE_WAS_A_PROBLEM_RUNNING_THE_SCAN, ex);
        }
    }

    /**
     * True when some stored scan already holds this message id.
     */
    public boolean isMessageTaken(String messageId) {
        return scanStore.hasMessageIdAlready(messageId);
    }

    public Scan findByMessageId(String messageId) {
        return scanStore.finByMessageId(messageId);
    }

    /**
     * The DOCX is written as a file; callers read it with createDocument and must then remove it
     * through deleteFile.
     */
    private File createDocxFile(String textContent) {
        StringBuilder contentBuilder = new StringBuilder(textContent);
        return DocxUtils.parseStringToDocx(contentBuilder, resourceLoader);
    }

    /**
     * Reads the whole file into memory, so the temporary file can be deleted straight after. The
     * name is "ScanTextDoc" followed by the millisecond clock, so two documents made in the same
     * millisecond get the same name.
     */
    private Document createDocument(File file) throws IOException {
        byte[] docContent;
        try (FileInputStream inputStream = new FileInputStream(file)) {
            docContent = IOUtils.toByteArray(inputStream);
        }
        String docName = "ScanTextDoc" + System.currentTimeMillis() + ".docx";
        return Document.builder()
                .docName(docName)
                .docType(Document.DocType.DOCX)
                .docContent(docContent)
                .build();
    }

    /**
     * Builds an unsaved TEXT scan whose whitelist and watch words come from the user's account.
     * newTextScan saves the result, while both analyseText methods pass it to the API without
     * saving it. An unknown user id raises NoSuchElementException from findUserById.
     */
    private Scan createScan(TextFragment textFragment, Document document, String title, Long userId) {
        User user = findUserById(userId);

        return Scan.builder()
                .textScan(textFragment)
                .title(title)
                .startedDate(new Date())
                .scanType(ScanType.TEXT.getId())
                .scanSource(ScanSource.WEB_APP)
                .status(QUEUED)
                .user(user)
                .document(document)
                .whitelist(getAccountWhitelist(user.getAccount()))
                .watchWords(getAccountWatchWords(user.getAccount()))
                .build();
    }

    private User findUserById(Long userId) {
        return userDao.findById(userId).orElseThrow();
    }

    /**
     * pageNumber is zero-based, as PageRequest expects, and a negative value makes PageRequest.of
     * throw IllegalArgumentException. Only the session user's scans are returned.
     */
    public Page<Scan> loadScansFromCurrentUser(int pageNumber) {
        // load at most 100 scans per page rather than all scans of the user
        int pageSize = 100;
        PageRequest pageable = PageRequest.of(pageNumber, pageSize);
        return scanStore.findQueuedAndCompleteByUserId(getCurrentUser().getId(), pageable);
    }

    /**
     * Each scan in the page is changed in place by calculateDeltas before the page is returned.
     */
    public Page<Scan> loadScansFromCurrentUserAndCalculateDelta(int pageNumber) {
        Page<Scan> scans = loadScansFromCurrentUser(pageNumber);
        scans.forEach(e -> revisionService.calculateDeltas(e));
        return scans;
    }

    /**
     * The scan is looked up by both its id and the session user's id, so only the user's own scans
     * are matched. The whitelist and watch words are detached before the save so the cancelled
     * scan no longer refers to the account lists.
     */
    public void cancelScanByUserIdScanId(Long scanId) {

        User user = getCurrentUser();
        Scan scan = scanStore.findOneByUserIdScanId(scanId, user.getId());
        scan.setStatus(CANCELLED);
        scan.setWhitelist(null);
        scan.setWatchWords(null);
        scan.setErrorMessage("Scan cancelled by user");

        intercomService.userAction("Cancelled Scan", scan.getTitle(), user.getId().toString());

        scanStore.save(scan);
    }

    /**
     * Takes the first scan of the queued email scans as returned by the store and records the
     * session user's email as the cancelling admin. Returns false, changing nothing, when no email
     * scan is queued.
     */
    public boolean cancelCurrentEmailScan() {

        User user = getCurrentUser();
        List<Scan> queuedScans = scanStore.findAllQueuedEmailScanOrderByStartedDate();
        if (queuedScans.isEmpty()) {
            return false;
        }

        Scan scan = queuedScans.get(0);
        scan.setStatus(CANCELLED);
        scan.setWhitelist(null);
        scan.setWatchWords(null);
        scan.setErrorMessage("Scan cancelled by admin: " + user.getUserEmail());

        intercomService.userAction("Admin Cancelled Scan", scan.getTitle(), user.getId().toString());

        scanStore.save(scan);
        return true;
    }


    /**
     * Deletes a scan of the current user, unless it is an older scan in a revision group.
     *
     * @param scanId whose scan we are looking to delete
     * @return the message
     * @throws ScanNotFoundException when the scan has been deleted or does not exist anymore
     */
    @Transactional
    public Message deleteScanById(Long scanId) throws ScanNotFoundException {

        // A null lookup, for a missing scan or one that is not the user's, is not handled here. It
        // reaches deleteScanByUserId, which throws ScanNotFoundException.
        User user = getCurrentUser();
        Scan scan = scanStore.findOneByUserIdScanId(scanId, user.getId());
        // only the latest scan in a revision may be deleted
        if (scan != null && scan.hasRevision() && !scan.getRevision().getLatestScanId().equals(scan.getId())) {
            // The refusal comes back as a DANGER message, not an exception, so callers get a
            // displayable result either way.
            return new Message().setType(Message.Type.DANGER).setStrong("Scan is not latest Scan in Revision meaning it cannot be deleted.").setDurationMillis(5000);
        }

        // clearRevision is true, so the revision entry of a latest scan is removed through the
        // revision service as well.
        return deleteScanByUserId(user.getId(), scan, true);
    }


    /**
     * Throws ScanNotFoundException when the scan is not the user's, and RevisionException when the
     * revision service returns no scans for it. Each scan is deleted with clearRevision false, so
     * removeRevision is not called for any of them.
     */
    @Transactional
    public Message deleteAllScansInRevision(Long scanId) throws ScanNotFoundException, RevisionException {

        User user = getCurrentUser();
        Scan scan = scanStore.findOneByUserIdScanId(scanId, user.getId());
        if (scan != null) {
            List<Scan> revScans = revisionService.getScansInRevision(scan);
            if (!revScans.isEmpty()) {
                for (Scan rev : revScans) {
                    deleteScanByUserId(user.getId(), rev, false);
                }
                return new Message().setType(Message.Type.SUCCESS).setNormal("All Scans in Revision Deleted").setDurationMillis(5000);
            }
        } else {
            throw new ScanNotFoundException();
        }
        throw new RevisionException();
    }

    private List<Long> extractScanIds(List<Scan> scans) {
        return scans.stream().map(Scan::getId).collect(Collectors.toList());
    }

    /**
     * Scans without a document are skipped, so this list can be shorter than the scan id list
     * built from the same scans.
     */
    private List<Long> extractDocumentIds(List<Scan> scans) {
        return scans.stream()
                .filter(scan -> scan.getDocument() != null)
                .map(scan -> scan.getDocument().getId())
                .collect(Collectors.toList());
    }

    /**
     * Like extractDocumentIds, it skips scans without a text piece.
     */
    private List<Long> extractTextIds(List<Scan> scans) {
        return scans.stream()
                .filter(scan -> scan.getTextScan() != null)
                .map(scan -> scan.getTextScan().getId())
                .collect(Collectors.toList());
    }

    /**
     * The cutoff is now minus days; with days 30, it is the moment 30 days before the call. The
     * count adds the non-revised scans and the scans from expired revisions. The two queries each
     * compute their own DateTime.now(), so their cutoffs can differ by a few milliseconds.
     */
    @Transactional
    public int deleteScansOlderThanDays(Long accountId, Integer days) {

        int deletedScans = 0;
        List<Scan> standardScans = scanStore.findNonRevisedScansOlderThanDate(new Timestamp(DateTime.now().minusDays(days).getMillis()), accountId);
        List<Long> scanIds = extractScanIds(standardScans);
        List<Long> docsIds = extractDocumentIds(standardScans);
        List<Long> textIds = extractTextIds(standardScans);

        // Only revision ids are fetched here; deleteRevisionScans reloads each revision and checks
        // its last revised date against its own cutoff.
        List<Integer> revisions = scanStore.getRevisionWithLatestScanOlderThanGivenDateNoEmail(new Timestamp(DateTime.now().minusDays(days).getMillis()), accountId);

        if (!scanIds.isEmpty()) {
            // bulk delete the associates of the scans
            deleteScanAssociates(scanIds, docsIds, textIds);
            deletedScans += scanIds.size();
        }

        // now delete the scans of the expired revisions
        deletedScans += deleteRevisionScans(days, revisions);
        return deletedScans;
    }


    /**
     * Same bulk path as deleteScansOlderThanDays, but only for email scans that are not in a
     * revision; revisions are not examined here.
     */
    @Transactional
    public int deleteEmailScansOlderThanDays(Long accountId, int days) {

        int deletedScans = 0;
        List<Scan> emailScans = scanStore.findNonRevisedEmailScansOlderThanDate(new Timestamp(DateTime.now().minusDays(days).getMillis()), accountId);
        List<Long> scanIds = extractScanIds(emailScans);
        List<Long> docsIds = extractDocumentIds(emailScans);
        List<Long> textIds = extractTextIds(emailScans);

        if (!scanIds.isEmpty()) {
            // bulk delete the associates of the scans
            deleteScanAssociates(scanIds, docsIds, textIds);
            deletedScans += scanIds.size();
        }
        return deletedScans;
    }

    /**
     * Deletes softly: the row stays with status "Deleted" and its document, text and account list
     * links cleared. The change is saved before paragraph rows are removed by scan id. userId is
     * used only for the analytics event, not to check ownership. A null scan throws
     * ScanNotFoundException.
     */
    @Transactional
    public Message deleteScanByUserId(Long userId, Scan scan, boolean clearRevision) throws ScanNotFoundException {

        if (scan != null) {

            scan.setStatus("Deleted");
            scan.setErrorMessage("Scan deleted by user");
            scan.setWatchWords(null);
            scan.setWhitelist(null);
            scan.deleteAllParagraphs();
            Revision scanRev = scan.getRevision();
            // Callers that delete a whole revision pass false, so the revision service is asked to
            // remove the revision only for a single delete.
            if (clearRevision && scanRev != null) {
                revisionService.removeRevision(scan.getId());
            }
            if (scan.getDocument() != null) {
                scan.setDocument(null);
            }
            if (scan.getTextScan() != null) {
                scan.setTextScan(null);
            }

            scanStore.save(scan);
            // Runs after the save, so paragraph rows of this scan are removed even though
            // deleteAllParagraphs was already called on the entity.
            paragraphsDao.deleteByScanId(scan.getId());
            intercomService.userAction("Deleted Scan", scan.getTitle(), userId.toString());
            return new Message().setType(Message.Type.SUCCESS).setNormal("Scan Deleted").setDurationMillis(5000);
        }
        throw new ScanNotFoundException();
    }

    /**
     * scanType must be the exact name of a ScanType constant, otherwise valueOf throws
     * IllegalArgumentException; the count is done by the constant's id.
     */
    public int numberOfUserScansByType(Long id, String scanType) {
        return scanStore.countByUserIdScanType(id, ScanType.valueOf(scanType).getId());
    }

    /**
     * Looks the scan up by id only, with no user check; an unknown id makes orElseThrow raise
     * NoSuchElementException.
     */
    public ScanProgressResponse checkScanStatus(long scanId) {
        Scan s = scanStore.findById(scanId).orElseThrow();
        return ScanProgressResponse.builder().scanId(scanId).status(s.getStatus()).build();
    }


    public boolean isCurrentAccountTeamAccount() {
        return getCurrentUser().getAccount().isTeamAccount();
    }

    public User getCurrentUser() {
        return authService.getSessionUser();
    }

    public Thresholds getThresholds() {
        return tresholdSettings.getThresholds();
    }

    /**
     * Picks the account's whitelist with the latest last-modified time, ignoring entries whose
     * last-modified is null; getAccountWatchWords below does the same for watch words.
     */
    private AccountWhitelist getAccountWhitelist(Account account) {
        return accountWhitelistDao.findFirstByAccountAndLastModifiedIsNotNullOrderByLastModifiedDesc(account);
    }

    public AccountWhitelist getAccountWhitelist() {
        return getAccountWhitelist(getCurrentUser().getAccount());
    }

    private AccountWatchWords getAccountWatchWords(Account account) {
        return accountWatchWordsDao.findFirstByAccountAndLastModifiedIsNotNullOrderByLastModifiedDesc(account);
    }

    public AccountWatchWords getAccountWatchWords() {
        return getAccountWatchWords(getCurrentUser().getAccount());
    }

    /**
     * Candidates share the user, language, scan type and document type of the scan to bind, leave
     * out that scan itself, and were completed within three weeks either side. Both bounds are
     * floored to the hour: completed at 10:45 UTC gives a window from 10:00 three weeks earlier to
     * 10:00 three weeks later. The scan must have a document, since its doc type feeds the query.
     */
    public ScansToRevisionResult getScansThatCouldBeBoundToScanAsRevision(Long scanID) {

        Scan scanToBind = scanStore.findScanById(scanID);
        String lang = scanToBind.getLanguage();
        ScanType scanType = scanToBind.getScanType();
        // The completed date is read in UTC, so the window and its hour flooring are worked out in
        // UTC.
        DateTime compDate = new DateTime(scanToBind.getCompletedDate(), DateTimeZone.UTC);

        List<Scan> scans = scanStore.findScansToBindTo(getCurrentUser().getId(), lang,
                scanType.getId(),
                scanToBind.getId(),
                scanToBind.getDocument().getDocType().toString(),
                compDate.minusWeeks(3).hourOfDay().roundFloorCopy().toDate(),
                compDate.plusWeeks(3).hourOfDay().roundFloorCopy().toDate());

        HashMap<Long, String> scanIdsToScanName = new HashMap<>();
        HashMap<Long, Date> scanIdsToScanDate = new HashMap<>();

        // only keep scans that are below the allowed revision limit
        scans.removeIf(x -> (x.getRevisionIndex() != null) && (x.getRevisionIndex() >= getUsageSession().getTextRevisionLimit()));

        // The scan being bound is added to both maps as well, so they hold one more entry than the
        // candidate list.
        scanIdsToScanDate.put(scanID, scanToBind.getCompletedDate());
        scanIdsToScanName.put(scanID, scanToBind.getTitle());

        scans.forEach(e -> {
            scanIdsToScanDate.put(e.getId(), e.getCompletedDate());
            scanIdsToScanName.put(e.getId(), e.getTitle());
        });

        return new ScansToRevisionResult(scans, scanIdsToScanName, scanIdsToScanDate);
    }

    /**
     * Both scans are loaded before their ids are passed on. This is the only caller in the
     * document that passes true as the third argument of makeRevision.
     */
    public void markScansAsRevision(Long startingScanId, Long destScanId) {
        Scan startingScan = scanStore.findScanById(startingScanId);
        Scan destScan = scanStore.findScanById(destScanId);

        revisionService.makeRevision(startingScan.getId(), destScan.getId(), true);
    }


    /**
     * Recomputes the paragraph's long words from its own text and sentence language, using the
     * scan's whitelist results, and changes the stats in place.
     */
    private void processLongWords(Paragraph paragraph, Scan scan) {
        ParagraphStats paragraphStats = paragraph.getParagraphStats();
        paragraphStats.setLongWords(paragraphStats.getText(), paragraphStats.getSentenceStats().getLanguage(), scan.getWhitelistResults());
    }


    /**
     * Sorts by "paragraph_counter", while getAllParagraphsFromScan sorts by "paragraphCounter";
     * each name has to match what its store query expects. The revision size is 0 for a scan
     * outside a revision.
     */
    public ParagraphsResult getParagraphsWithIssues(long scanId, int pageNumber) {

        int pageSize = 100;
        PageRequest pageable = PageRequest.of(pageNumber, pageSize, Sort.Direction.ASC, "paragraph_counter");

        // The supplier filters by the session user's id, while getParagraphsFromScan loads the
        // scan by id alone.
        ParagraphsResult result = getParagraphsFromScan(scanId, () -> paragraphsDao.findAllParagraphsWithIssues(scanId, getCurrentUser().getId(), pageable));

        Scan scan = result.scan();
        long revisionSize = scan.hasRevision() ? revisionService.getNumberOfScansInRevision(scan) : 0L;
        return new ParagraphsResult(scan, result.paragraphs(), revisionSize);
    }


    public Long getNumberOfScansInRevision(Scan scan) {
        return revisionService.getNumberOfScansInRevision(scan);
    }


    /**
     * lets normalise the common code to add the long words to the vo on the paragraphs
     *
     * @param scanId              the paragraphs are coming from
     * @param paragraphsSuppliers the paragraphs to process
     * @return the paragraphs
     */
    private ParagraphsResult getParagraphsFromScan(long scanId, Supplier<Page<Paragraph>> paragraphsSuppliers) {
        // The scan is loaded before the supplier runs so that processLongWords can use its
        // whitelist results for every paragraph. The result always carries a revision size of 0,
        // and getParagraphsWithIssues replaces it.
        Scan scan = scanStore.findScanById(scanId);
        Page<Paragraph> paragraphs = paragraphsSuppliers.get();
        // add the long words to the vo
        paragraphs.stream().forEach(paragraph -> processLongWords(paragraph, scan));
        return new ParagraphsResult(scan, paragraphs, 0L);
    }

    public ParagraphsResult getAllParagraphsFromScan(long scanId, int pageNumber) {

        int pageSize = 100;
        Pageable pageable = PageRequest.of(pageNumber, pageSize, Sort.Direction.ASC, "paragraphCounter");

        // Passes 0 as the extra argument of the store query along with the user filter, and
        // returns pages of 100 sorted by paragraph counter.
        return getParagraphsFromScan(scanId, () -> paragraphsDao.findAllParagraphStatsByScanIdLimit(scanId, getCurrentUser().getId(), 0, pageable));
    }


    public int getKeepAliveWarningTime(int sessionTimeout) {
        return authService.getKeepAliveWarningTime(sessionTimeout);
    }

    public Optional<Scan> getLastScanInProcess() {
        return scanExecutor.getLastScanInProcess();
    }

    public UsageSession getUsageSession() {
        return usageTierService.getUsageSession();
    }

    /**
     * refresh is unboxed, so null throws NullPointerException. When true, the session is rebuilt
     * for the session user before it is read.
     */
    public UsageSession getUsageSession(Boolean refresh) {

        if (refresh) {
            usageTierService.initializeUsageSession(getCurrentUser());
        }
        return usageTierService.getUsageSession();
    }

    public void calculateDeltas(Scan scan) {
        revisionService.calculateDeltas(scan);
    }

    public Scan getScanByIdAndUser(long scanId, User user) {
        return scanStore.findOneByUserIdAndId(user.getId(), scanId);
    }

    public void setDeltasVsPreviousRevision(Scan scan) {
        revisionService.setDeltasVsPreviousRevision(scan);
    }

    public void unbindScanFromRevision(Long scanId) throws ScanNotFoundException {

        revisionService.unbindScanFromRevision(scanId);

    }

    /**
     * Only revisions whose last revised date is before now minus days are expired. The scan,
     * document and text ids of all their scans are gathered and removed in one bulk call. The
     * return value is the number of scans gathered, and an empty revision list returns 0 without
     * touching the stores.
     */
    private int deleteRevisionScans(Integer days, List<Integer> revisions) {
        List<Long> allRevScanIds = new ArrayList<>();

        if (!revisions.isEmpty()) {
            List<Long> allRevScanDocsIds = new ArrayList<>();
            List<Long> allRevScanTextIds = new ArrayList<>();

            for (Integer revId : revisions) {
                Revision revision = revisionService.getRevisionById(revId.longValue());
                if (revision.getLastRevisedDate().before(new Timestamp(DateTime.now().minusDays(days).getMillis()))) {

                    List<Scan> revScans = scanStore.findByRevisionId(revId.longValue());
                    List<Long> revScanDocsIds = extractDocumentIds(revScans);
                    List<Long> revScanTextIds = extractTextIds(revScans);
                    List<Long> revScanIds = extractScanIds(revScans);
                    allRevScanDocsIds.addAll(revScanDocsIds);
                    allRevScanTextIds.addAll(revScanTextIds);
                    allRevScanIds.addAll(revScanIds);
                }
            }
            deleteScanAssociates(allRevScanIds, allRevScanDocsIds, allRevScanTextIds);
        }
        return allRevScanIds.size();
    }

    /**
     * @param scanIds  scans to mark as deleted and whose paragraphs are deleted
     * @param docsIds  to delete
     * @param textsIds to delete
     */
    private void deleteScanAssociates(List<Long> scanIds, List<Long> docsIds, List<Long> textsIds) {
        // The scans are saved with status "Deleted" and their document, text and account list
        // links cleared before the bulk deletes run. The null and empty guards below let callers
        // pass empty lists; with no ids, only the empty save takes place.
        List<Scan> scans = scanStore.getScansToDelete(scanIds);

        for (Scan scan : scans) {
            scan.setStatus("Deleted");
            scan.setDocument(null);
            scan.setTextScan(null);
            scan.setWatchWords(null);
            scan.setWhitelist(null);
        }

        scanStore.saveAll(scans);

        if ((docsIds != null) && (!docsIds.isEmpty())) {
            docStore.deleteBulkDocuments(docsIds);
        }

        if ((textsIds != null) && (!textsIds.isEmpty())) {
            textStore.deleteBulkTextPieces(textsIds);
        }

        if ((scanIds != null) && (!scanIds.isEmpty())) {
            paragraphsDao.deleteBulkParagraphs(scanIds);
        }
    }


    /**
     * A null or "EN" language keeps the JVM default locale, while any other code becomes a locale
     * of that language. For example, "fr" loads the French variant of the bundle and falls back to
     * the base bundle as ResourceBundle does. A malformed code makes Locale.Builder throw
     * IllformedLocaleException.
     */
    private ResourceBundle getI18nBundle(Scan scan) {
        Locale locale = Locale.getDefault();
        if ((scan.getLanguage() != null) && (!scan.getLanguage().equalsIgnoreCase("EN"))) {
            locale = new Locale.Builder().setLanguage(scan.getLanguage()).build();
        }
        MessageFormat formatter = new MessageFormat("");
        formatter.setLocale(locale);
        return ResourceBundle.getBundle(IL8N_DIRECTORY, locale);
    }

    /**
     * Map keys keep underscores, while bundle keys use hyphens. A dropdownType "long_words" gives
     * map key "no_long_words_found_bold" for bundle key "no-long-words-found-bold". getString
     * throws on the first missing key, so every later entry is left out as well.
     */
    public Map<String, String> getTermDropdownTranslations(Scan scan, String dropdownType) {
        ResourceBundle i18n = getI18nBundle(scan);
        String i18nType = dropdownType.replace("_", "-");
        Map<String, String> translations = new HashMap<>();
        try {
            translations.put("no_" + dropdownType + "_found_bold", i18n.getString("no-" + i18nType + "-found-bold"));
            translations.put("no_" + dropdownType + "_found_intro", i18n.getString("no-" + i18nType + "-found-intro"));
            translations.put("no_" + dropdownType + "_found_list_header", i18n.getString("no-" + i18nType + "-found-list-header"));
            translations.put("no_" + dropdownType + "_found_bullet_one", i18n.getString("no-" + i18nType + "-found-bullet-one"));
            translations.put("no_" + dropdownType + "_found_bullet_two", i18n.getString("no-" + i18nType + "-found-bullet-two"));
            translations.put("no_" + dropdownType + "_found_bullet_three", i18n.getString("no-" + i18nType + "-found-bullet-three"));
            translations.put("watchwords_found", i18n.getString("watch-words-found"));
            translations.put("whitelist_found", i18n.getString("whitelist-found"));
            translations.put("ignored_terms_description", i18n.getString("ignored-terms-description"));
            translations.put("ignored_terms", i18n.getString("ignored-terms"));
            translations.put("ignored_terms_long_sentences", i18n.getString("ignored-terms-long-sentences"));
            translations.put("ignored_terms_passive_voice", i18n.getString("ignored-terms-passive-voice"));
            translations.put("ignored_terms_readability_score", i18n.getString("ignored-terms-readability-score"));
            translations.put("ignored_terms_grade_level", i18n.getString("ignored-terms-grade-level"));
            translations.put("occurrences", i18n.getString("occurrences"));


        } catch (Exception e) {
            // missing translations are skipped, the translations found so far are returned
        }
        return translations;
    }

    /**
     * Adds the four table headings to the view model in the scan's language; a missing key throws
     * MissingResourceException to the caller.
     */
    public void addTableHeaderLanguage(Scan s, Model model) {
        ResourceBundle i18n = getI18nBundle(s);

        model.addAttribute("documentContentHeading", i18n.getString("document-content"));
        model.addAttribute("suggestionsHeading", i18n.getString("suggestions"));
        model.addAttribute("readabilityHeading", i18n.getString("readability"));
        model.addAttribute("gradeLevelHeading", i18n.getString("grade-level"));
    }

    /**
     * Chooses the locale as getI18nBundle does, with null or "EN" giving the default locale, and
     * returns the passive-voice unavailable text; a missing key is not caught.
     */
    public String getPassiveUnavailable(Scan s) {
        Locale locale = Locale.getDefault();
        if (s.getLanguage() != null) {
            locale = !s.getLanguage().equalsIgnoreCase("EN") ? new Locale.Builder().setLanguage(s.getLanguage()).build() : Locale.getDefault();
        }
        ResourceBundle i18n = ResourceBundle.getBundle(IL8N_DIRECTORY, locale);
        MessageFormat formatter = new MessageFormat("");
        formatter.setLocale(locale);

        return i18n.getString("passive-unavailable");
    }


    /**
     * This makes sure the deltas are set, so we know which sentences were added removed etc..
     *
     * @param user we will get the history for
     * @return the history for the user
     * @throws IOException if the excel report cannot be created
     */
    public File exportScanHistory(User user) throws IOException {
        // Loads every queued or complete scan of the user for the export, with no paging.
        List<Scan> scans = scanStore.findQueuedAndCompleteByUserIdForExport(user.getId());
        scans.forEach(scan -> this.revisionService.calculateDeltas(scan));   // as we want to know what sentences were modified so flag them on the paragraph object

        // The report uses the configured thresholds, not thresholds stored with each scan.
        return ScanHistoryExcelReport.createScanHistoryExcelReport(user, scans, getThresholds());
    }

    /**
     * A 100-character title comes back as its first 96 characters plus "...", 99 in all; titles of
     * 96 characters or fewer come back as they are. generateScanByText passes the whole text to
     * analyse as the title.
     */
    public String getScanTitle(String title) {
        // truncate long titles to the first 96 characters followed by an ellipsis
        if (title.length() > 96) {
            return title.substring(0, 96) + "...";
        }
        return title;
    }

    /**
     * create a new text fragment holding the given text and a new text scan for it.
     *
     * @param title         title of the text and the scan.
     * @param userId        id of the user the scan belongs to.
     * @param textToAnalyze the text to scan.
     * @return the new scan.
     */
    private Scan newTextScanRevision(String title, Long userId, String textToAnalyze) throws UnexpectedScanException {
        LOGGER.info("Starting revision text scan for user ID {} with title: {}", userId, title);
        TextFragment newText = new TextFragment();
        newText.setTextName(title);
        newText.setTextContent(textToAnalyze);

        return newTextScan(newText, title, userId, false);
    }

    /**
     * create a new text scan that is not part of a revision
     *
     * @param document text to scan.
     * @param title    title of the scan.
     * @param userId   id of the user the scan belongs to.
     * @return the new scan.
     */
    @Transactional
    public Scan newTextScan(TextFragment document, String title, Long userId) throws UnexpectedScanException {
        return newTextScan(document, title, userId, false);
    }

    /**
     * Order: save the text, render it to a temporary DOCX, read that file, delete it, save the
     * document, then build and save the scan. Any failure in these steps is wrapped into
     * UnexpectedScanException. The analytics event is skipped only when isRevision is true.
     */
    @Transactional
    public Scan newTextScan(TextFragment document, String title, Long userId, boolean isRevision) throws UnexpectedScanException {

        try {
            TextFragment textDb = textStore.save(document);
            File file = createDocxFile(textDb.getTextContent());

            Document newDoc = createDocument(file);
            deleteFile(file);
            Document docDb = docStore.save(newDoc);
            Scan newScan = createScan(textDb, docDb, title, userId);

            scanStore.save(newScan);
            if (!isRevision) {
                intercomService.scanEvent(ScanSource.WEB_APP, title, String.valueOf(userId));
            }
            return newScan;

        } catch (Exception ex) {
            throw new UnexpectedScanException(THERE_WAS_A_PROBLEM_RUNNING_THE_SCAN, ex);
        }
    }

    /**
     * The revision check runs before anything is saved, so a refused revision leaves no text,
     * document or scan behind. The new scan is linked with the new scan's id first and the earlier
     * scan's id second.
     */
    @Transactional
    public Scan generateScanByText(ScanByTextParam params) throws TaskRejectedException, UnexpectedScanException {

        User currentUser = getCurrentUser();

        if (params.isRevision()) {
            Scan currentScan = scanStore.findScanById(params.scanId());
            if (!revisionService.isRevisionAllowed(currentScan, getUsageSession().getUsageSessionUsageTier())) {
                throw new ScanRevisionNotAllowed("Revision is not allowed for this scan");
            }
        }

        Scan scan = newTextScanRevision(getScanTitle(params.textToAnalyze()), currentUser.getId(), params.textToAnalyze());
        scan = scanStore.save(scan);

        if (params.isRevision()) {
            revisionService.makeRevision(scan.getId(), params.scanId(), false);
        }

        try {
            // Blocking submit; if the executor rejects the task, the new scan row is removed and
            // the rejection is passed to the caller.
            scanExecutor.fireApiSenderBlocking(scan);
        } catch (TaskRejectedException ex) {
            scanStore.deleteById(scan.getId());
            throw ex;
        }
        return scan;
    }

    /**
     * With no document quota left, the result is an unsaved placeholder with status "No quota" and
     * no id, not an exception. Any other failure, including a rejected submission, comes out as
     * ScanServiceException.
     */
    @Transactional
    public Scan generateScanByDocument(ScanByDocumentParam params) throws ScanServiceException {

        User currentUser = getCurrentUser();

        Optional<Scan> resultFromDocumentQuotaLeft = checkIfHasNoDocumentQuotaLeft(currentUser);
        if (resultFromDocumentQuotaLeft.isPresent()) {
            return resultFromDocumentQuotaLeft.get();
        }

        try {
            Scan scan = createDocumentScan(params, currentUser);
            return triggerScanExecutor(scan);
        } catch (Exception ex) {
            throw new ScanServiceException("Error during scan creation", ex);
        }

    }

    /**
     * A rejected submission removes the saved scan and rethrows. On success it returns a new,
     * detached Scan that copies only a few fields, with the status read right after submission.
     */
    private Scan triggerScanExecutor(Scan scan) {
        try {
            scanExecutor.fireApiSender(scan);
        } catch (TaskRejectedException ex) {
            scanStore.deleteById(scan.getId());
            throw ex;
        }
        return Scan.builder()
                .apiScanId(scan.getApiScanId())
                .id(scan.getId())
                .user(scan.getUser())
                .status(scan.getStatus())
                .title(scan.getTitle())
                .scanType(scan.getScanType().getId())
                .build();
    }


    /**
     * The doc type is the file extension in upper case, so "report.docx" gives DOCX. An extension
     * with no matching constant, or none at all, makes valueOf throw IllegalArgumentException. The
     * optional revision id is a scan id; an unknown one makes orElseThrow raise
     * NoSuchElementException.
     */
    private Scan createDocumentScan(ScanByDocumentParam params, User currentUser) throws IOException, ScanFailedException {
        String originalFilename = params.file().getOriginalFilename();
        Document.DocType docType = Document.DocType.valueOf(FilenameUtils.getExtension(originalFilename).toUpperCase());

        Document newDoc = Document.builder()
                .docName(originalFilename)
                .docType(docType)
                .docContent(params.file().getBytes())
                .build();

        Scan scan = newDocumentScan(newDoc, originalFilename, currentUser.getId());

        if (params.revisionId().isPresent()) {
            Scan revisedScan = scanStore.findById(params.revisionId().get()).orElseThrow();
            revisionService.makeRevision(scan.getId(), revisedScan.getId(), false);
        }

        return scan;
    }


    /**
     * Saves a DOC scan with no message id.
     */
    @Transactional
    public Scan newDocumentScan(Document document, String title, Long userId) throws ScanFailedException {
        return this.documentScanService.saveNewDocumentScan(document, title, userId, null, ScanType.DOC);
    }


    /**
     * Used where a message id and scan type are known; both are passed on unchanged.
     */
    @Transactional
    public Scan newDocumentScan(Document document, String title, Long userId, String messageId, ScanType scanType) throws ScanFailedException {
        return this.documentScanService.saveNewDocumentScan(document, title, userId, messageId, scanType);
    }

    /**
     * The usage session is re-initialised with a null argument, not the current user, before the
     * quota is read. The placeholder scan is never saved.
     */
    private Optional<Scan> checkIfHasNoDocumentQuotaLeft(User currentUser) {
        usageTierService.initializeUsageSession(null);
        if (!usageTierService.getUsageSession().hasDocQuotaLeft()) {
            LOGGER.info("User {} filed to scan document as already hit quota", currentUser);
            intercomService.hitQuota(ScanType.DOC, currentUser.getId().toString());
            return Optional.of(Scan.builder()
                    .status("No quota")
                    .user(currentUser)
                    .build()
            );
        }
        return Optional.empty();

    }

    /**
     * @param language the language of the document
     * @return true if the language is accepted
     */
    public boolean isLanguageAccepted(String language) {
        boolean isEnglish = "EN".equalsIgnoreCase(language);
        boolean isFrench = "FR".equalsIgnoreCase(language);

        if (isEnglish) {
            return passiveVoiceConfig.isPassiveEnglishEnabled();
        } else if (isFrench) {
            return passiveVoiceConfig.isPassiveFrenchEnabled();
        }

        return false;
    }

    /**
     * @param text       to the API and then returns the response
     * @param userId     id of user
     * @param thresholds from the user
     * @return SentenceStatus representing the analysis.
     */
    @Override
    public SentenceStats analyseText(String text, Long userId, Thresholds thresholds) {
        String title = "LLM-Suggestion";
        TextFragment textToAnalyse = new TextFragment();
        textToAnalyse.setTextName(title);
        textToAnalyse.setTextContent(text);
        try {
            File file = createDocxFile(textToAnalyse.getTextContent());
            Document textTransformedToDocument = createDocument(file);
            deleteFile(file);
            Scan temporaryScan = createScan(textToAnalyse, textTransformedToDocument, title, userId);
            Scan scanFromAPI = apiService.sendScanToApi(temporaryScan, 3, thresholds, false);
            if (scanFromAPI.getApiScanId() == null) {
                return null;
            }
            return apiService.getSentenceStatusFromApi(scanFromAPI.getApiScanId());
        } catch (Exception ex) {
            LOGGER.error("Error when trying to analyse text using User and Threshold - LLM", ex);
        }
        return null;
    }

    /**
     * @param text representing the sentence to be analyzed.
     * @return List of paragraphs representing the analysis.
     */
    @Override
    public List<Paragraph> analyseText(String text) {
        String title = "LLM-Suggestion";
        TextFragment textToAnalyse = new TextFragment();
        textToAnalyse.setTextName(title);
        textToAnalyse.setTextContent(text);
        Thresholds thresholds = getThresholds();
        Long userId = getCurrentUser().getId();
        try {
            File file = createDocxFile(textToAnalyse.getTextContent());
            Document textTransformedToDocument = createDocument(file);
            deleteFile(file);
            Scan temporaryScan = createScan(textToAnalyse, textTransformedToDocument, title, userId);
            Scan scanFromAPI = apiService.sendScanToApi(temporaryScan, 3, thresholds, false);
            if (scanFromAPI.getApiScanId() != null) {
                return apiService.getParagraphsFromApi(scanFromAPI.getApiScanId());
            }
        } catch (Exception ex) {
            LOGGER.error("Error when trying to analyse text using just text - LLM", ex);
        }
        return new ArrayList<>();
    }

    /**
     * Same as createScan except that the scan type is EDITOR.
     */
    private Scan createXHTMLScan(TextFragment textFragment, Document document, String title, Long userId) {
        User user = findUserById(userId);

        return Scan.builder()
                .textScan(textFragment)
                .title(title)
                .startedDate(new Date())
                .scanType(ScanType.EDITOR.getId())
                .scanSource(ScanSource.WEB_APP)
                .status(QUEUED)
                .user(user)
                .document(document)
                .whitelist(getAccountWhitelist(user.getAccount()))
                .watchWords(getAccountWatchWords(user.getAccount()))
                .build();
    }

    /**
     * Passes false as isRevision, so newXHTMLScan always sends the scan event for scans made this
     * way.
     */
    private Scan newXHTMLScanRevision(String title, Long userId, String xhtml) throws UnexpectedScanException {
        TextFragment newText = new TextFragment();
        newText.setTextName(title);
        newText.setTextContent(xhtml);

        return newXHTMLScan(newText, title, userId, false);
    }

    /**
     * Unlike newTextScan, the temporary DOCX is deleted only after the scan is saved, so it stays
     * behind when an earlier step throws. The random UUID ties the two debug lines of one call
     * together. Failures are wrapped into UnexpectedScanException.
     */
    public Scan newXHTMLScan(TextFragment document, String title, Long userId, boolean isRevision) throws UnexpectedScanException {

        try {
            UUID uuid = UUID.randomUUID();
            LOGGER.debug("Process ID : {} - Creating new Scan", uuid);

            TextFragment textFragment = textStore.save(document);
            File file = editorService.xhtmlToDocx(textFragment.getTextContent());

            Document newDoc = createDocument(file);
            Document docDb = docStore.save(newDoc);
            LOGGER.debug("Process ID : {} - Document created for the new scan", uuid);
            Scan newScan = createXHTMLScan(textFragment, docDb, title, userId);

            scanStore.save(newScan);
            deleteFile(file);
            if (!isRevision) {
                intercomService.scanEvent(ScanSource.WEB_APP, title, String.valueOf(userId));
            }
            return newScan;

        } catch (Exception ex) {
            throw new UnexpectedScanException(THERE_WAS_A_PROBLEM_RUNNING_THE_SCAN, ex);
        }
    }

    /**
     * Errors are only logged at warn level, so a leftover temporary file never fails scan
     * creation.
     */
    private void deleteFile(File file) {
        try {
            Files.delete(file.toPath());
        } catch (IOException e) {
            LOGGER.warn(UNABLE_DELETE_FILE_AT_PATH + file.getAbsolutePath(), e);
        }
    }

    // looks the services up from the application context when they have not been injected
    private void initializeServices() {
        // The single null check on textStore stands for the whole group; only the seven beans
        // below are looked up.
        if (textStore == null) {
            textStore = applicationContext.getBean(TextStore.class);
            docStore = applicationContext.getBean(DocumentStore.class);
            editorService = applicationContext.getBean(EditorService.class);
            scanExecutor = applicationContext.getBean(ScanExecutor.class);
            intercomService = applicationContext.getBean(IntercomService.class);
            authService = applicationContext.getBean(AuthenticationService.class);
            revisionService = applicationContext.getBean(RevisionService.class);
        }
    }


    /**
     * Any failure, including a rejected blocking submit, is logged and turned into an unsaved Scan
     * with status "ERROR" and no id, so callers have to check the status instead of catching. An
     * existing scan id links the new scan as a revision before it is run.
     */
    public final Scan scanXHTML(String title,
                                String xhtmlContent,
                                Long existingScanId){
        initializeServices();
        try {
            User currentUser = authService.getSessionUser();
            Scan scan = createNewScan(title, xhtmlContent, currentUser);
            if (existingScanId != null) {
                makeRevision(scan, existingScanId);
            }
            executeScan(scan);
            return scan;
        } catch (Exception ex) {
            LOGGER.error("Error when creating or executing the XHTML scan", ex);
            return Scan.builder().status("ERROR").build();
        }
    }

    /**
     * Wraps any failure from newXHTMLScanRevision into ScanServiceException; scanXHTML catches it.
     */
    private Scan createNewScan(String title, String xhtmlContent, User currentUser) throws ScanServiceException {
        try {
            return newXHTMLScanRevision(title, currentUser.getId(), xhtmlContent);
        } catch (Exception ex) {
            throw new ScanServiceException("Error creating new XHTML scan revision", ex);
        }
    }

    /**
     * The new scan's id goes first and the existing scan's id second, with false as the flag, as
     * in the other non-admin revision paths.
     */
    private void makeRevision(Scan scan, Long scanId) {
        revisionService.makeRevision(scan.getId(), scanId, false);
    }

    /**
     * Uses the blocking submit; a rejection is not caught here and ends in scanXHTML's ERROR
     * result.
     */
    private void executeScan(Scan scan) {
        scanExecutor.fireApiSenderBlocking(scan);
    }


}
