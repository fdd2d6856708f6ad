/*
 * Turns a scan record from a JSON payload into a flat map of fact-scan columns. processNewFactScan
 * goes on only when the user is found by e-mail and the account has threshold settings.
 * createInsightsFactScanMap then derives sentence percentages, grade level, a normalised scan
 * source and type, watch-word totals, traffic-light KPIs measured against the account thresholds,
 * and a team id that falls back to the account's general team. The DAO fields are injected by
 * Spring, so the helper must come from the context for these methods to work.
 */
package com.calvitra.vtinsights.service;

import com.calvitra.vtinsights.domain.InsightsAccountThresholdSettingsStore;
import com.calvitra.vtinsights.domain.InsightsTeamStore;
import com.calvitra.vtinsights.domain.InsightsThresholds;
import com.calvitra.vtinsights.domain.InsightsUser;
import com.calvitra.vtinsights.domain.InsightsUserStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Transformation helper that have methods to transform toplevel record input from vt-jobs payloads
 */

@Service
public class InsightsRecordTransformationHelper {

	private static final String SENTENCE_COUNT = "sentenceCount";

	//Dependencies from spring Context
	@Autowired
	public InsightsAccountThresholdSettingsStore thresholdDao;

	@Autowired
	public InsightsUserStore userDao;

	@Autowired
	public InsightsTeamStore teamDao;

	private static final String STATISTICS_KEY = "statistics";

	private static final String SCAN_STATS_KEY = "scanStats";

  /**
   * Returns null when the user or the account's thresholds are missing, so callers must check the
   * result. The account id is taken from the stored user, not from the record.
   */
  public Map<String, Object> processNewFactScan(String productType, JSONObject recordObj, Long revisionId) {

    JSONObject statsObj = recordObj.getJSONObject(STATISTICS_KEY);
    JSONObject scanStats = statsObj.getJSONObject(SCAN_STATS_KEY);

    //Get User data
    final String username = (String) recordObj.get("user_name");

    //Get User information
    InsightsUser dimUser = userDao.findByClearTextUserEmail(username);

    //Get all needed information
    if (dimUser != null) {
      long accountId = dimUser.getInsightsAccountId();
      if (thresholdDao.findByInsightsAccountId(accountId) != null) {
        return createInsightsFactScanMap(productType, recordObj, scanStats, username, accountId, revisionId);
      }
    }
    return null;
  }

  public Map<String, Object> createInsightsFactScanMap(String productType, JSONObject recordObj,
      JSONObject scanStats, String username, long accountId, Long revisionId) {

    String lang = recordObj.getString("language");
    int sentenceCount = scanStats.getInt(SENTENCE_COUNT);
    int passiveSentenceCount = scanStats.getInt("passiveSentenceCount");
    int longSentenceCount = scanStats.getInt("longSentenceCount");
    int veryLongSentenceCount = scanStats.getInt("veryLongSentenceCount");
    // This is the count of long plus very long sentences. The long-sentence KPI is judged on this
    // combined share, not on longSentenceCount alone.
    float compoundLongSentence = longSentenceCount + veryLongSentenceCount;

    // A sentence count of zero gives 0 percent instead of a division by zero. For example, 5
    // passive sentences out of 20 gives 25.0.
    float passiveSentencePercent =
        sentenceCount == 0 ? 0 : (((float) passiveSentenceCount / sentenceCount) * 100);
    float longSentencePercent =
        sentenceCount == 0 ? 0 : (((float) longSentenceCount / sentenceCount) * 100);
    float veryLongSentencePercent =
        sentenceCount == 0 ? 0 : (((float) veryLongSentenceCount / sentenceCount) * 100);

    float compoundLongSentencePercent =
        sentenceCount == 0 ? 0 : ((compoundLongSentence / sentenceCount) * 100);

    float gradeLevel = getGradeLevel(recordObj, scanStats);

    String scanSource = (String) recordObj.get("scan_source");
    // Source names are matched case-insensitively. Only word_add_in is renamed, to add_in, and any
    // value not listed becomes unknown.
    if (scanSource.equalsIgnoreCase("web_app")) {

      scanSource = "web_app";

    } else if (scanSource.equalsIgnoreCase("word_add_in")) {

      scanSource = "add_in";

    } else if (scanSource.equalsIgnoreCase("email")) {

      scanSource = "email";

    } else {

      scanSource = "unknown";

    }

    //Convert scan types
    String scanType = (String) recordObj.get("scan_type");
    // Doc scans are split by doc_type: docx and docm become file_doc_scan, pdf becomes
    // file_pdf_scan, and anything else becomes file_other_scan.
    if (scanType.equalsIgnoreCase("doc")) {

      String docType = recordObj.getString("doc_type");

      if (docType.equalsIgnoreCase("docx") || docType.equalsIgnoreCase("docm")) {

        scanType = "file_doc_scan";

      } else if (docType.equalsIgnoreCase("pdf")) {

        scanType = "file_pdf_scan";

      } else {

        scanType = "file_other_scan";

      }

    } else if (scanType.equalsIgnoreCase("url")) {

      scanType = "url_scan";

    } else if (scanType.equalsIgnoreCase("text") || scanType.equalsIgnoreCase("editor")) {

      scanType = "text_scan";

    } else { //bundle, txt, html, other

      scanType = "file_other_scan";
    }

    // Get Watch Words Data
    int totalWatchWordOccurences = 0;
    JSONArray dictEntries = null;
    String watchWordsKey = "watch_word_results";
    // isNull is true for a missing key as well as for an explicit JSON null, so in both cases the
    // total stays 0 and the dictionary entries stay null.
    if (!recordObj.isNull(watchWordsKey)) {

      JSONObject watchWordsObj = recordObj.getJSONObject(watchWordsKey);
      //There is a typo in the watch words stat this should be okay
      try {

        // The correctly spelt key is tried first, and the other spelling is read only when that
        // lookup throws. If both are missing, the second exception propagates.
        totalWatchWordOccurences = watchWordsObj.getInt("totalOccurrences");

      } catch (Exception e) {
        totalWatchWordOccurences = watchWordsObj.getInt("totalOccurences");
      }

      dictEntries = watchWordsObj.getJSONArray("dictionaryEntries");

    }

    //Evaluate KPI

    int fleschScore = scanStats.getInt("fleschReadingLevel");
    int avgSentLen = scanStats.getInt("avgSentenceLength");

    // lixReadabilityScore is optional and defaults to 0, while fleschReadingLevel and
    // avgSentenceLength must be present.
    int lixScore = scanStats.has("lixReadabilityScore") ?
        scanStats.getInt("lixReadabilityScore") : 0;

    // The result is used without a null check, so a caller that does not go through
    // processNewFactScan must make sure the account has threshold settings.
    InsightsThresholds thresholds =
        thresholdDao.findByInsightsAccountId(accountId).getThresholds();

    // Evaluate KPI
    // Set KPIs depending on user defined Thresholds
    String longSentKPI = evalNewKPI(thresholds.getLongSentenceBad(), thresholds.getLongSentenceGood(),
        compoundLongSentencePercent, true);

    String passiveSentKPI = evalNewKPI(thresholds.getPassiveBad(), thresholds.getPassiveGood(),
        passiveSentencePercent, true);

    // High readability is good here, so the good threshold is passed as the upper bound with
    // lowValueGood false. For example, with good 60 and bad 30, a score of 65 is green, 45 is
    // yellow and 30 is red.
    String fleschScoreKPI = evalNewKPI(thresholds.getReadabilityGood(), thresholds.getReadabilityBad(),
        fleschScore, false);

    String lixScoreKPI = evalNewKPI(thresholds.getLixBad(), thresholds.getLixGood(), lixScore,
        true);

    String gradeKPI = evalNewKPI(thresholds.getGradeLevelBad(), thresholds.getGradeLevelGood(),
        gradeLevel, true);

    //Fall back to the account's general team when the team is unknown
    Long teamId = recordObj.getLong("team_id");
    // A team id unknown to the team store is replaced by the origin id of the account's general
    // team, which must exist.
    if (teamDao.findByOriginTeamId(teamId) == null) {
        teamId = teamDao.findGeneralTeamForAccountId(accountId).getOriginTeamId();
    }

    String dictString = dictEntries != null ? dictEntries.toString() : "";
    HashMap<String, Object> argMap = new HashMap<>();
    argMap.put("wordCount", scanStats.get("wordCount"));
    // paraCount is always stored as 0.
    argMap.put("paraCount", 0);
    argMap.put(SENTENCE_COUNT, scanStats.get(SENTENCE_COUNT));
    argMap.put("avgSentLen", avgSentLen);
    argMap.put("passiveSentencePercent", passiveSentencePercent);
    argMap.put("fleschScore", fleschScore);
    argMap.put("lixScore", lixScore);
    argMap.put("gradeLevel", gradeLevel);
    argMap.put("longSentencePercent", longSentencePercent);
    argMap.put("veryLongSentencePercent", veryLongSentencePercent);
    argMap.put("totalWatchWordOccurences", totalWatchWordOccurences);
    // wwJSON is [] when watch-word results are absent, and otherwise the JSON text of the
    // dictionary entries array.
    argMap.put("wwJSON", recordObj.isNull(watchWordsKey) ? "[]" : dictString);
    argMap.put("scanTitle", recordObj.get("scan_title"));
    argMap.put("scanId", recordObj.get("scan_id"));
    argMap.put("lang", lang);
    argMap.put("scanTS", recordObj.get("date"));
    argMap.put("teamId", teamId);
    // Keeps the first ten characters of the date text, which is the calendar-day part of an
    // ISO-style timestamp. Text shorter than ten characters throws.
    argMap.put("dateActual", recordObj.get("date").toString().substring(0, 10));
    argMap.put("scanType", scanType);
    argMap.put("scanSource", scanSource);
    argMap.put("username", username);
    argMap.put("productType", productType);
    argMap.put("longSentKPI", longSentKPI);
    argMap.put("passiveSentKPI", passiveSentKPI);
    argMap.put("fleschScoreKPI", fleschScoreKPI);
    argMap.put("lixScoreKPI", lixScoreKPI);
    argMap.put("gradeKPI", gradeKPI);
    // This is null for ordinary scans and for unbinds, and the revision id for revised scans.
    argMap.put("originRevisionId", revisionId);
    return argMap;
  }

  /**
   * English scans use the Flesch-Kincaid grade, and every other language uses the LIX grade.
   * language must be present.
   */
  private float getGradeLevel(JSONObject recordObj, JSONObject scanStats) {
    String lang = recordObj.getString("language");
    float gradeLevel = 0f;
    if (lang.equalsIgnoreCase("en")) {

      gradeLevel = (float) scanStats.getDouble("fleschKincaidGradeLevel");

    } else {

      gradeLevel = (float) scanStats.getDouble("lixGradeLevel");

    }
    return gradeLevel;
  }

  /**
   * Flags determines when higher value is defined as warning or good, according lower and upper
   * bounds
   */
  private String evalNewKPI(int upperVal, int lowerVal, float value, boolean lowValueGood) {

    // When lowValueGood is true, upperVal is the bad threshold: a value at or above it is red, a
    // value above lowerVal is yellow, and anything else is green. For example, with bad 20 and
    // good 10, 25 is red, 15 is yellow and 10 is green, because the yellow test is strict.
    if (lowValueGood) {

      if (value >= upperVal) {

        return "red";

      } else if (value > lowerVal) {

        return "yellow";

      }

      return "green";

    } else {

      if (value >= upperVal) {

        return "green";

      } else if (value > lowerVal) {

        return "yellow";

      }

      return "red";

    }
  }

	public static String getSTATISTICS_KEY() {
		return STATISTICS_KEY;
	}

	public static String getSCAN_STATS_KEY() {
		return SCAN_STATS_KEY;
	}

}
