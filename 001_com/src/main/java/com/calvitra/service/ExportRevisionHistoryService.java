/*
 * Builds CSV rows of revision history for one account, with a header row first. It has two
 * sources: Scan entities with RevisionService-computed deltas, and raw insights rows read as
 * column maps. When showRevisions is set, the header gains delta columns. Delta values are
 * appended only to rows that are the latest revision. For insights rows, each latest row is
 * compared with the original found by getInsightsOriginal, and setInsightsDeltas computes the
 * differences.
 */
package com.calvitra.service;

import com.calvitra.domain.AccountStore;
import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanStore;
import com.calvitra.vtinsights.InsightsStarSchemaStore;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExportRevisionHistoryService {
    @Autowired
    private ScanStore scanDao;
    @Autowired
    private AccountStore accountDao;
    @Autowired
    private RevisionService revService;
    @Autowired
    private InsightsStarSchemaStore insightsStore;

    private final static String READING_LEVEL = "reading_level";
    private final static String PASSIVE_VOICE_PERCENT = "passive_voice_percent";
    private final static String ORIGIN_REVISION_ID = "origin_revision_id";
    private final static String LONG_SENTENCE_PERCENT = "long_sentence_percent";
    private final static String LIX_READABILITY_SCORE = "lix_readability_score";
    private final static String FLESCH_READABILITY_SCORE = "flesch_readability_score";
    private final static String AVERAGE_SENTENCE_LENGTH = "average_sentence_length";

    /**
     * There are sixteen base columns. headerDeltaAddOn holds six more. Both are copied per call,
     * never modified.
     */
    private final List<String> header = new ArrayList<>(Arrays.asList("Account Id", "Team Name", "Username", "Revision Id",
            "Scan Id", "Status","Date", "Title", "Lang", "Word Count", "Long Sentences", "Average Sentence Length",
            "Passive Voice", "Grade Level", "Readability (Flesch)", "Readability (LIX)"));
    
    private final List<String> headerDeltaAddOn = new ArrayList<>(Arrays.asList("Long Sentences Delta", "Average Sentence Length Delta",
    		"Passive Voice Delta", "Grade Level Delta", "Readability (Flesch) Delta", "Readability (LIX) Delta"));
            
    public List<String[]>getCSVRowsForReadabilityRevisions (Long accountId, boolean showRevisions){
        List<String[]> rows = new ArrayList<>();
        List<String> columns = new ArrayList<>(header);
        if (showRevisions){
            columns.addAll(headerDeltaAddOn);
        }
        rows.add(columns.toArray(new String[0]));
        List<Scan> scans = scanDao.exportRevisionInfo(accountId);
        DecimalFormat df =new DecimalFormat("#.##");
        // Deltas are calculated for every scan first, before the loop reads the revision delta
        // getters.
        scans.forEach(scan -> {
            revService.calculateDeltas(scan);
        });

        for (Scan s : scans){
            String status = s.getStatus();
            String language = s.getLanguage() != null ? s.getLanguage() : "EN";
            int readabilityFlesch = s.getScanStats().fleschReadingLevel;
            int readabilityLix = s.getScanStats().getLix();
            // English scans use the Flesch-Kincaid grade, and others use the LIX grade. A null
            // language counts as "EN".
            String gradeLevel = language.equalsIgnoreCase("EN") ? s.getScanStats().getFleschKincaidGradeLevelFormatted(): s.getScanStats().getLixGradeLevelFormatted();

            // The Team Name column is left null for this source. The long sentence fraction is
            // scaled to a percent with up to two decimals, so 0.2 gives "20%" and 0.1234 gives
            // "12.34%".
            List<String> row = new ArrayList<>(Arrays.asList(accountId.toString(), null,
                    s.getUser().getUserEmail(), s.getRevision().getId().toString(), s.getId().toString(), status, s.getCompletedDate().toString(),
                    s.getTitle(), language, integer(s.getWordCount()), df.format(s.getTotalLongSentenceFraction()*100)+"%",
                    integer(s.getScanStats().avgSentenceLength), s.getScanStats().getPassiveSentencePercentage(), gradeLevel, 
                    integer(readabilityFlesch),integer(readabilityLix)));
                    // Only the latest revision gets the six delta values, so rows for other
                    // revisions are six columns shorter than the header when showRevisions is set.
                    if (showRevisions && s.isLatestRevision() ){
                        List<String> deltaRows = new ArrayList<>(Arrays.asList(df.format(s.getRevision().getLongSentDeltaRaw()), s.getRevision().getAvgSentDeltaRaw().toString(), 
                        s.getRevision().getPassiveVoiceDeltaRaw().toString(), 
                        s.getRevision().getReadingLevelDeltaRaw().toString(), integer(s.getRevision().getFleschReadabilityDeltaRaw().intValue()), integer(s.getRevision().getLixReadabilityDeltaRaw().intValue())
                        ));
                            row.addAll(deltaRows);
                            rows.add(row.toArray(new String[0]));
                        }
                    else{
                        rows.add(row.toArray(new String[0]));
                    }            
        }
        return rows;
    }
    public List<String[]>getCSVRowsForInsightsRevisions (Long accountId, boolean showRevisions){
        List<String[]> rows = new ArrayList<>();
        List<String> columns = new ArrayList<>(header);
        if (showRevisions){
            columns.addAll(headerDeltaAddOn);
        }
        rows.add(columns.toArray(new String[0]));
        List<Map<String, Object>> scans = insightsStore.exportRevisionHistory(accountId);
       

        for (Map<String, Object> s : scans){
           
            // Each value is cast to a fixed type: revision id Long, scan id, word count and scores
            // Integer, reading level BigDecimal. A column of another type throws
            // ClassCastException. Status is always "Complete", and the title is wrapped in double
            // quotes.
            String language = s.get("language") != null ? (String) s.get("language") : "EN";
            String gradeLevel = ((BigDecimal)s.get(READING_LEVEL)).toString();
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            List<String> row = new ArrayList<>(Arrays.asList(accountId.toString(), (String)s.get("team_name"),
                    (String)s.get("user_email"), ((Long)s.get("origin_revision_id")).toString(), ((Integer)s.get("origin_scan_id")).toString(), 
                    "Complete", fmt.format((java.sql.Timestamp)s.get("scan_timestamp")),
                    "\""+s.get("scan_title")+"\"", language, ((Integer)s.get("word_count")).toString(),
                    s.get(LONG_SENTENCE_PERCENT)+"%", s.get(AVERAGE_SENTENCE_LENGTH).toString(), s.get(PASSIVE_VOICE_PERCENT).toString(),
                    gradeLevel, ((Integer)s.get(FLESCH_READABILITY_SCORE)).toString(), ((Integer)s.get(LIX_READABILITY_SCORE)).toString()));
                    
            // is_latest_revision is unboxed, so a null value there throws NullPointerException
            // when showRevisions is true.
            if (showRevisions && (Boolean)s.get("is_latest_revision")){
                    Map<String, Object> originalScan = getInsightsOriginal(scans, (Long)s.get(ORIGIN_REVISION_ID));
                    row.addAll(setInsightsDeltas(originalScan,s));
                    rows.add(row.toArray(new String[0]));
                 }
            else{
            rows.add(row.toArray(new String[0]));
            }                
        }
        return rows;
    }
    /**
     * Scans all rows sharing origin_revision_id. A row flagged is_original is returned as soon as
     * it is reached. Until then, the row with the earliest scan_timestamp before the current time
     * is kept. The result is null when no row matches.
     */
    protected Map<String, Object> getInsightsOriginal(List<Map<String, Object>> scans, Long revID){
        Timestamp timestampToCompare = new Timestamp(System.currentTimeMillis());
        Map<String, Object> originalScan = null;
        for (Map<String, Object> s : scans){
            if (s.get(ORIGIN_REVISION_ID).equals(revID)){
                Timestamp scanDate = (Timestamp)s.get("scan_timestamp");
                if (scanDate.compareTo(timestampToCompare)<0){
                    originalScan = s;
                    timestampToCompare = scanDate;
                }
                if ((Boolean)s.get("is_original"))
                    return s;                    
            }
        }
        return originalScan;
    }
    
    /**
     * Requires a non-null original; the assert checks this only when assertions are enabled. Long
     * sentences combine long and very long percents: latest 10 + 5 against original 12 + 6 gives
     * "-3.00". Reading level is shown with at most one decimal and no trailing separator, so 2.0
     * gives "2".
     */
    private List<String> setInsightsDeltas(Map<String, Object> scanOrginal, Map<String, Object> scanLatest){
        assert scanOrginal != null;
        BigDecimal longSentDelta = (((BigDecimal)scanLatest.get(LONG_SENTENCE_PERCENT)).add((BigDecimal)scanLatest.get("very_long_sentence_percent"))).subtract(
            ((BigDecimal)scanOrginal.get(LONG_SENTENCE_PERCENT)).add((BigDecimal)scanOrginal.get("very_long_sentence_percent")));
        BigDecimal avgSentenceDelta = ((BigDecimal)scanLatest.get(AVERAGE_SENTENCE_LENGTH))
                .subtract((BigDecimal)scanOrginal.get(AVERAGE_SENTENCE_LENGTH));
        BigDecimal passiveVoiceDelta = ((BigDecimal)scanLatest.get(PASSIVE_VOICE_PERCENT))
            .subtract((BigDecimal)scanOrginal.get(PASSIVE_VOICE_PERCENT)); //passive voice delta
        int fleschReadabilityDelta = ((Integer)scanLatest.get(FLESCH_READABILITY_SCORE))
            .intValue() - ((Integer)scanOrginal.get(FLESCH_READABILITY_SCORE)).intValue();
        int lixReadabilityDelta = ((Integer)scanLatest.get(LIX_READABILITY_SCORE))
            .intValue() - ((Integer)scanOrginal.get(LIX_READABILITY_SCORE)).intValue();
        BigDecimal readingLevelDelta = ((BigDecimal)scanLatest.get(READING_LEVEL)).subtract((BigDecimal)scanOrginal.get(READING_LEVEL));
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(1);
        df.setDecimalSeparatorAlwaysShown(false);
        return new ArrayList<>(
            Arrays.asList(String.format("%.2f", longSentDelta.doubleValue()), avgSentenceDelta.toString(), String.format("%.2f", passiveVoiceDelta.doubleValue()), df.format(readingLevelDelta.doubleValue()), 
            integer(fleschReadabilityDelta), integer(lixReadabilityDelta)));
    }
          
    /**
     * Formats an int as a plain decimal string.
     */
    private String integer(int x){return Integer.toString(x);}
}
