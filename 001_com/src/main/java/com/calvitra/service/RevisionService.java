/*
 * Manages revision groups: sets of scans that share one Revision record and are ordered by
 * completed date. makeRevision and doAutomaticRevisionDetection attach a scan to a new or existing
 * revision. unbindFromRevision detaches a scan and deletes any revision left with fewer than two
 * scans. Both paths end in updateRevisionIndices, which renumbers the members and resets the
 * original and latest scan ids. Binding and unbinding finished scans saves an InsightsRecord
 * describing the data operation, and Intercom events go out whenever a scan joins a revision,
 * except when binding into an existing one. setDeltas writes metric differences between two scans
 * onto the in-memory Revision without saving it.
 */
package com.calvitra.service;

import com.calvitra.domain.InsightsRecord;
import com.calvitra.domain.InsightsRecordStore;
import com.calvitra.domain.RemoveFromRevisionOperationData;
import com.calvitra.domain.RemoveFromRevisionOperationDetails;
import com.calvitra.domain.RevisedScanOperationData;
import com.calvitra.domain.RevisedScanOperationDetails;
import com.calvitra.domain.Revision;
import com.calvitra.domain.RevisionStore;
import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanJsonResults;
import com.calvitra.domain.ScanStore;
import com.calvitra.domain.UsageTier;
import com.calvitra.domain.User;
import com.calvitra.exceptions.ScanNotFoundException;
import com.calvitra.service.intercom.IntercomService;
import com.calvitra.utils.RevisionDetector;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RevisionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RevisionService.class);

    @Autowired
    private ScanStore scanDao;

    @Autowired
    private RevisionStore revDao;

    @Autowired
    private InsightsRecordStore iRDao;

    @Autowired
    private IntercomService intercomServ;

    @Autowired
    UsageTierService usageTierService;

    /**
     * Fallback filename regex for automatic detection, used only when the account has no custom
     * regex, and compiled case-insensitively on every detection run.
     */
    @Value("${calvitra.revisionAutoDetectionRegex}")
    protected String revisionAutoDetectionRegex;

    /**
     * Runs the whole unbind in one transaction, so revision deletion or reindexing and the
     * insights save commit or roll back together.
     */
    @Transactional
    public void unbindScanFromRevision(Long scanId)
            throws ScanNotFoundException {
        unbindFromRevision(scanId);
    }

    /**
     * Throws ScanNotFoundException when no scan has the id, and leaves a scan without a revision
     * untouched. An insights record is built only when the status is Complete or Deleted in any
     * letter case, so unbinding scans in other states is not logged.
     */
    private void unbindFromRevision(Long scanId) throws ScanNotFoundException {

        Scan scan = scanDao.findScanById(scanId);
        if (scan == null) {
            throw new ScanNotFoundException();
        }
        if (scan.getRevision() != null) {
            if (scan.getStatus().equalsIgnoreCase("Complete") ||
                    scan.getStatus().equalsIgnoreCase("Deleted")) {

                // Records the unbinding as a data operation stamped with the current time; docType
                // is null for scans without a document.
                InsightsRecord insightsRecord = InsightsRecord.builder()
                        .accountId(scan.getUser().getAccount().getId())
                        .accountName(scan.getUser().getAccount().getAccountName())
                        .userName(scan.getUser().getUserEmail())
                        .scanId(scan.getId())
                        .scanTitle(scan.getTitle())
                        .scanType(scan.getScanType().toString())
                        .scanSource(scan.getScanSource())
                        .docType(scan.getDocument() != null ? scan.getDocument().getDocType().toString() : null)
                        .date(new Timestamp(System.currentTimeMillis()))
                        .statistics(new ScanJsonResults().getScanResults(scan.getScanStats()))
                        .language(scan.getLanguage())
                        .watchWordResults(scan.getWatchWordsResults())
                        .teamId(scan.getUser().getTeamId())
                        .isDataOperation(true)
                        .build();

                unbindAndOptionallyLogDataOperation(scan, insightsRecord);
            } else {
                unbindAndOptionallyLogDataOperation(scan, null);
            }
        }
    }

    /**
     * Either dissolves the whole revision or removes only this scan, attaches matching operation
     * details to the optional insights record, and saves that record last. Example: in a revision
     * of two scans, removing one would leave a single-scan revision, so both scans are detached
     * and the Revision row is deleted with deleteRevisionObject true. In a revision of A, B and C
     * with indices 0, 1 and 2, removing B leaves A and C renumbered 0 and 1.
     */
    protected void unbindAndOptionallyLogDataOperation(Scan scan, InsightsRecord insightsRecord) {
        Revision rev = scan.getRevision();
        Long revId = rev.getId();
        List<Scan> revScans = scanDao.findByRevisionId(revId);
        if (revScans.size() <= 2) {
            // A revision of only 2 should be removed
            if (insightsRecord != null) {
                insightsRecord.setOperationData(RemoveFromRevisionOperationData.builder()
                        .operationType("UnbindFromRevision")
                        .operationDetails(RemoveFromRevisionOperationDetails.builder()
                                .deleteRevisionObject(true)
                                .revision(rev)
                                .build()
                        )
                        .build());
            }
            //Remove the associations on the scans
            revScans.forEach(e -> {
                e.setRevision(null);
                e.setRevisionIndex(null);
            });
            // The scans are saved without their link before the revision is deleted, so no saved
            // scan still refers to the removed Revision row.
            scanDao.saveAll(revScans);
            revDao.deleteById(revId);
        } else {
            if (insightsRecord != null) {
                insightsRecord.setOperationData(RemoveFromRevisionOperationData.builder()
                        .operationType("UnbindFromRevision")
                        .operationDetails(RemoveFromRevisionOperationDetails.builder()
                                .deleteRevisionObject(false)
                                .revision(rev)
                                .build()
                        )
                        .build()
                );
            }
            // Remove scan from the list of scans in the revision
            scan.setRevision(null);
            scan.setRevisionIndex(null);
            // Flushing writes the detached scan before updateRevisionIndices queries the
            // revision's members, so the query no longer returns it and the remaining scans are
            // renumbered without a gap.
            scanDao.saveAndFlush(scan);

            // Update details of the revision record
            updateRevisionIndices(rev);
        }
        // save the insights record if one exists
        if (insightsRecord != null) {
            iRDao.save(insightsRecord);
        }
    }

    /**
     * Joins newScan to oldScan's revision, or creates a revision when oldScan has none. With
     * isBindOperation true, a RevisedScan insights record dated at newScan's completion is saved;
     * with false, an existing revision's last revised date becomes now. Both ids must belong to
     * existing scans, because the lookups are used directly.
     */
    @Transactional
    public void makeRevision(Long newScanId, Long oldScanId, boolean isBindOperation) {

        Scan newScan = scanDao.findScanById(newScanId);
        // A missing completion date is set to now so newScan can be ordered in
        // updateRevisionIndices and compared with oldScan below.
        if (newScan.getCompletedDate() == null) {
            newScan.setCompletedDate(new Timestamp(System.currentTimeMillis()));
        }
        Scan oldScan = scanDao.findScanById(oldScanId);
        Revision currentRev = oldScan.getRevision();

        InsightsRecord insightsRecord = InsightsRecord.builder()
                .accountId(newScan.getUser().getAccount().getId())
                .accountName(newScan.getUser().getAccount().getAccountName())
                .userName(newScan.getUser().getUserEmail())
                .scanId(newScan.getId())
                .scanTitle(newScan.getTitle())
                .scanType(newScan.getScanType().toString())
                .scanSource(newScan.getScanSource())
                .docType(newScan.getDocument() != null ? newScan.getDocument().getDocType().toString() : null)
                .statistics(new ScanJsonResults().getScanResults(newScan.getScanStats()))
                .language(newScan.getLanguage())
                .watchWordResults(newScan.getWatchWordsResults())
                .teamId(newScan.getUser().getTeamId())
                .isDataOperation(true)
                .build();

        if (currentRev == null) {
            // Old scan is not part of a revision
            // Create new revision object
            Revision newRev = Revision.builder()
                    .revisionStartDate(new Date())
                    .lastRevisedDate(new Date())
                    .latestScanId(newScan.getId())
                    .originalScanId(oldScan.getId())
                    .build();
            // The revision is saved before the scans reference it so that it has an id for
            // updateRevisionIndices to query. The original and latest ids given in the builder are
            // then recomputed from completed dates.
            revDao.save(newRev);

            // Update scans
            newScan.setRevision(newRev);
            oldScan.setRevision(newRev);
            scanDao.save(newScan);
            scanDao.save(oldScan);

            // Populate scan indices
            updateRevisionIndices(newRev);
            // The revision index passed here is read only after updateRevisionIndices has run. A
            // newly created revision sends this event for both bind and automatic operations.
            this.intercomServ.revisionEvent(
                    newScan.getScanType(), newScan.getTitle(), newScan.getRevisionIndex(),
                    newScan.getUser().getId().toString()
            );
            if (isBindOperation) {
                insightsRecord.setDate(new Timestamp(newScan.getCompletedDate().getTime()));
                insightsRecord.setOperationData(RevisedScanOperationData.builder()
                        .operationType("RevisedScan")
                        .operationDetails(RevisedScanOperationDetails.builder()
                                .setOriginalScan(true)
                                .revision(newRev)
                                .build()
                        )
                        .build());

                iRDao.save(insightsRecord);
            }
        } else {
            // Binding into an existing revision saves an insights record but sends no Intercom
            // event; the automatic branch below does the reverse.
            if (isBindOperation) {
                // set the revision's last revised date to the later of the two scans' completed dates
                if (newScan.getCompletedDate().after(oldScan.getCompletedDate())) {
                    // Example: if newScan completed after oldScan, the revision's last revised
                    // date becomes newScan's completion; otherwise it becomes oldScan's.
                    currentRev.setLastRevisedDate(newScan.getCompletedDate());
                } else {
                    currentRev.setLastRevisedDate(oldScan.getCompletedDate());
                }
                // Old scan is part of a revision
                // Add new scan to the existing revision
                newScan.setRevision(currentRev);
                revDao.save(currentRev);
                scanDao.save(newScan);
                scanDao.save(oldScan);
                updateRevisionIndices(currentRev);
                insightsRecord.setDate(new Timestamp(newScan.getCompletedDate().getTime()));
                insightsRecord.setOperationData(RevisedScanOperationData.builder()
                        .operationType("RevisedScan")
                        .operationDetails(RevisedScanOperationDetails.builder()
                                .setOriginalScan(false)
                                .revision(currentRev)
                                .build()
                        )
                        .build());

                iRDao.save(insightsRecord);
            } else {
                // not a bind operation
                currentRev.setLastRevisedDate(new Date());
                // Automatic detection stamps the revision with the current time instead of either
                // scan's completion date.
                newScan.setRevision(currentRev);
                revDao.save(currentRev);
                scanDao.save(newScan);
                scanDao.save(oldScan);
                updateRevisionIndices(currentRev);
                this.intercomServ.revisionEvent(
                        newScan.getScanType(), newScan.getTitle(), newScan.getRevisionIndex(),
                        newScan.getUser().getId().toString()
                );
            }
        }
    }

    /**
     * Searches for another scan of the same user, scan type and document type, created within the
     * last three weeks, whose title matches this scan's title under the account's regex. It links
     * the first match as an automatic, non-bind revision. The scan must have a document, because
     * its doc type is part of the query.
     */
    @Transactional
    public void doAutomaticRevisionDetection(Long scanId) {

        Scan scan = scanDao.findScanById(scanId);
        User user = scan.getUser();
        String scanName = scan.getTitle();
        List<Scan.ScanIdAndTitle> scans = scanDao.findScansEligibleForRevision(
                user.getId(),
                scan.getScanType().getId(),
                DateTime.now().minusWeeks(3).toDate(),
                DateTime.now().toDate(),
                scan.getDocument().getDocType().toString());

        Scan.ScanIdAndTitle oldScan = null;
        Pattern pattern = getRevisionDetectorRegexFromUser(user, this.revisionAutoDetectionRegex);
        // Test each potential scan until you find a match
        for (Scan.ScanIdAndTitle s : scans) {
            // The scan itself may be among the candidates, so it is skipped by id. The first match
            // in the order the store returns wins, and no match leaves the scan unrevised.
            if (s.getId().compareTo(scan.getId()) != 0 && RevisionDetector.detectRevisionFromFilenamesRegex(
                    s.getTitle(), scanName, pattern)) {
                oldScan = s;
                break;
            }
        }

        if (oldScan != null) {
            // Old Scan has been found, make a revision
            makeRevision(scan.getId(), oldScan.getId(), false);
        }
    }

    /**
     * Uses the account's custom regex, falling back to defaultRegex only when the custom one is
     * null.
     */
    protected Pattern getRevisionDetectorRegexFromUser(User user, String defaultRegex) {

        String reg = user.getAccount().getAccountSettings().getCustomFilenameRevisionDetectorRegex();
        reg = reg == null ? defaultRegex : reg;
        return Pattern.compile(reg, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Both lookups read the scan's revision id, so they need a scan that belongs to a revision.
     */
    public List<Scan> getScansInRevision(Scan scan) {
        return scanDao.findByRevisionId(scan.getRevision().getId());
    }

    public Long getNumberOfScansInRevision(Scan scan) {
        return scanDao.countByRevisionId(scan.getRevision().getId());
    }

    /**
     * Does nothing for scans outside a revision; otherwise it renumbers that revision and
     * refreshes its original and latest ids.
     */
    @Transactional
    public void updateRevisionsForScan(Long scanId) {
        Scan scan = scanDao.findScanById(scanId);
        if (scan.getRevision() != null) {
            updateRevisionIndices(scan.getRevision());
        }
    }

    /**
     * Behaves the same as unbindScanFromRevision.
     */
    @Transactional
    public void removeRevision(Long scanId) throws ScanNotFoundException {
        unbindFromRevision(scanId);
    }

    /**
     * Assigns indices 0 to n-1 in ascending completed-date order and saves them, then sets
     * originalScanId to the earliest member and latestScanId to the latest. Example: members
     * completed at t3, t1 and t2 get indices 2, 0 and 1; the t1 scan becomes the original and the
     * t3 scan the latest.
     */
    public void updateRevisionIndices(Revision revision) {

        Long revId = revision.getId();
        List<Scan> revisionScans = scanDao.findByRevisionIdOrderByCompletedDateAsc(revId);

        long i = 0;
        for (Scan revScan : revisionScans) {
            revScan.setRevisionIndex(i++);
        }
        scanDao.saveAll(revisionScans);

        // Update original and latest scans in revision
        revision.setOriginalScanId(scanDao.findFirstByRevisionIdOrderByCompletedDateAsc(revId).getId());
        revision.setLatestScanId(scanDao.findFirstByRevisionIdOrderByCompletedDateDesc(revId).getId());
        revDao.save(revision);
    }

    /**
     * Returns the scan's revision filled with deltas against the revision's original scan, but
     * only for a latest-revision scan whose status is exactly Complete, with case-sensitive
     * matching here. Any other scan gets a new, empty Revision. It throws NoSuchElementException
     * if the original scan no longer exists, and nothing is saved.
     */
    public Revision calculateDeltas(Scan scan) {

        if (scan.isLatestRevision() && scan.getStatus().equals("Complete")) {
            Revision rev = scan.getRevision();
            Scan original = scanDao.findById(rev.getOriginalScanId()).orElseThrow();
            setDeltas(scan, original);
            return scan.getRevision();
        }
        return Revision.builder().build();
    }

    /**
     * Unbinds every queued scan before the bulk delete, so their revisions are dissolved or
     * renumbered first. No insights records are written, because a queued status is neither
     * Complete nor Deleted.
     */
    @Transactional
    public void unbindAndDeleteQueuedScans() {

        List<Scan> queuedScans = scanDao.findByStatus("Queued");
        queuedScans.forEach(scan -> {
            try {
                // A missing scan is logged and skipped so the remaining queued scans are still
                // unbound.
                unbindFromRevision(scan.getId());
            } catch (ScanNotFoundException e) {
                LOGGER.error("Scan not found when trying to unbind from revision", e);
            }
        });
        // Delete queued scans
        scanDao.deleteQueuedScans();
    }

    /**
     * Compares the scan with the member whose index is one below its own in the same revision.
     */
    public void setDeltasVsPreviousRevision(Scan s) {
        Scan previousRevision = scanDao.findRevisionByIndex(s.getRevision().getId(), s.getRevisionIndex() - 1);
        setDeltas(s, previousRevision);
    }

    /**
     * Each delta is the scan's value minus comparedTo's, so a positive number means the scan's
     * metric is higher. Results go into the scan's revision in memory, and persisting them is left
     * to the caller.
     */
    public void setDeltas(Scan scan, Scan comparedTo) {
        Revision rev = scan.getRevision();
        // Set long sentence delta
        Double longSentDelta = scan.getScanStats().getTotalLongSentencePercentageRaw() -
                comparedTo.getScanStats().getTotalLongSentencePercentageRaw();
        // Each percentage delta is stored three ways: two-decimal text in the default locale, the
        // raw value, and the two-decimal absolute value. Example: 12.5 against 15.956 gives -3.46,
        // raw about -3.456, and absolute 3.46.
        rev.setLongSentDelta(String.format("%.2f", longSentDelta));
        rev.setLongSentDeltaRaw(longSentDelta);
        rev.setLongSentDeltaAbs(String.format("%.2f", Math.abs(longSentDelta)));
        // Set average sentence delta
        int avgSentenceDelta = scan.getScanStats().getAvgSentenceLength() -
                comparedTo.getScanStats().getAvgSentenceLength();
        // Average sentence length is an integer, so this delta carries no decimals.
        rev.setAvgSentDelta(Long.toString(avgSentenceDelta));
        rev.setAvgSentDeltaRaw((long) avgSentenceDelta);
        rev.setAvgSentDeltaAbs(Long.toString(Math.abs(avgSentenceDelta)));
        // Set Passive voice delta
        Double passiveVoiceDelta = scan.getScanStats().getPassiveSentencePercentageRaw() -
                comparedTo.getScanStats().getPassiveSentencePercentageRaw();
        rev.setPassiveVoiceDelta(String.format("%.2f", passiveVoiceDelta));
        rev.setPassiveVoiceDeltaRaw(passiveVoiceDelta);
        rev.setPassiveVoiceDeltaAbs(String.format("%.2f", Math.abs(passiveVoiceDelta)));
        // Both the Flesch and Lix deltas are computed and stored for every scan; readabilityDelta
        // takes whichever one matches the language.
        Integer readabilityDelta = 0;
        Integer fleschReadabilityDelta =
                scan.getScanStats().fleschReadingLevel - comparedTo.getScanStats().fleschReadingLevel;
        Integer lixReadabilityDelta =
                scan.getScanStats().lixReadabilityScore - comparedTo.getScanStats().lixReadabilityScore;

        float readingLevelDelta;
        // Only EN, in any letter case, uses the Flesch-Kincaid grade and the Flesch score; every
        // other language uses the Lix values.
        if (scan.getLanguage().equalsIgnoreCase("EN")) {
            readingLevelDelta =
                    scan.getScanStats().getFleschKincaidGradeLevel() - comparedTo.getScanStats().getFleschKincaidGradeLevel();
            readabilityDelta = fleschReadabilityDelta;
        } else {
            readingLevelDelta =
                    scan.getScanStats().getLixGradeLevel() - comparedTo.getScanStats().getLixGradeLevel();
            readabilityDelta = lixReadabilityDelta;
        }
        // Formats with at most one decimal and no trailing separator: 2.0 becomes 2 and 1.34
        // becomes 1.3.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(1);
        df.setDecimalSeparatorAlwaysShown(false);
        rev.setReadingLevelDelta(df.format(readingLevelDelta));
        rev.setReadingLevelDeltaRaw((double) readingLevelDelta);
        rev.setReadingLevelDeltaAbs(df.format(Math.abs(readingLevelDelta)));

        // Set Readability Delta
        rev.setReadabilityDelta(readabilityDelta.toString());
        rev.setReadabilityDeltaRaw(readabilityDelta);
        rev.setReadabilityDeltaAbs("" + Math.abs(readabilityDelta));

        rev.setFleschReadabilityDelta(fleschReadabilityDelta.toString());
        rev.setFleschReadabilityDeltaRaw(fleschReadabilityDelta);
        rev.setFleschReadabilityDeltaAbs("" + Math.abs(fleschReadabilityDelta));

        rev.setLixReadabilityDelta(lixReadabilityDelta.toString());
        rev.setLixReadabilityDeltaRaw(lixReadabilityDelta);
        rev.setLixReadabilityDeltaAbs("" + Math.abs(lixReadabilityDelta));
        scan.setRevision(rev);
    }

    /**
     * The count includes the current scan. Example: with a tier limit of 3 text revisions per
     * scan, a revision holding 3 scans is allowed and one holding 4 is not.
     */
    public boolean isRevisionAllowed(Scan currentScan, UsageTier usageTier) {
        return (
                // If the scan isn't a revision yet, revision is always allowed.
                !currentScan.hasRevision() ||
                        // check the usage tier if the scan has revisions
                        getNumberOfScansInRevision(currentScan) <= usageTier.getTextRevisionsPerScan());
    }

    /**
     * Throws NoSuchElementException when no revision has the id.
     */
    public Revision getRevisionById(Long revisionId) {
        return revDao.findById(revisionId).orElseThrow();
    }
}
