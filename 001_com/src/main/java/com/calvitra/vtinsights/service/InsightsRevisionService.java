/*
 * Buffers the database rows produced by revision pull operations until they are saved together.
 * addRevisedFactScan and doUnbindFromRevision each parse the revision from operationDetails, queue
 * it as a revision row, and build a fact-scan row through the shared transformation helper.
 * Optional flags add a copy of that row for the original scan and, on unbind, queue the revision
 * for deletion. saveRevisionServiceElemets writes revisions, then fact scans, then deletions.
 */
package com.calvitra.vtinsights.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.vtinsights.InsightsStarSchemaStore;
import com.calvitra.vtinsights.pulloperatons.PullOperationDimRevision;
import com.calvitra.vtinsights.utils.InsightsJsonParserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsightsRevisionService {
  private static final Logger LOGGER = LoggerFactory.getLogger(InsightsRevisionService.class);

  private InsightsRecordTransformationHelper transfromHelper;
  /**
   * Counts revised scans whose fact row was built; the copies made for bound original scans are
   * not counted.
   */
  private int numberOfRevisedScans;
  private List<Map<String, Object>> revisons = new ArrayList<>();
  private List<Map<String, Object >> revisedFactScans = new ArrayList<>();
  private List<Map<String, Object>> deleteRevisions = new ArrayList<>();

  public InsightsRevisionService(InsightsRecordTransformationHelper transfromHelper) {
    this.transfromHelper = transfromHelper;
  }

  /**
   * operationDetails must contain setOriginalScan and revision. The revision row is queued even
   * when no fact row can be built, since processNewFactScan returns null for an unknown user or
   * for an account without thresholds.
   */
  public void addRevisedFactScan(JSONObject recordObj, String productType) throws Exception {
    ObjectMapper mapObject = new ObjectMapper();
    JSONObject insightsOperation = recordObj.getJSONObject("operation_data");
    JSONObject insightsOperationDetails = insightsOperation.getJSONObject("operationDetails");
    boolean bindOriginalScan = insightsOperationDetails.getBoolean("setOriginalScan");
    PullOperationDimRevision revision = getRevisionObject(insightsOperationDetails);
    revisons.add(mapObject.convertValue(revision, new TypeReference<Map<String, Object>>() {
    }));
    Map<String, Object> argMap = createRevisedFactScan(recordObj, productType, revision.getId());
    if (argMap != null) {
      revisedFactScans.add(argMap);
      numberOfRevisedScans++;
      if (bindOriginalScan) {
        // The copy keeps every derived value of the revised scan but points scanId at the original
        // scan. For example, revision 12 with original scan 40 adds a second row with scanId 40
        // and originRevisionId 12, an id the first row already carries.
        HashMap<String, Object> originalScanArgMap = new HashMap<>(argMap);
        AtomicLong reviId = new AtomicLong(revision.getId());
        AtomicLong originalScanId = new AtomicLong(revision.getOriginalScanId());
        // put on keys that already exist only replaces their values, so changing the HashMap
        // inside its own forEach causes no structural change.
        originalScanArgMap.forEach((key, value) ->  {
          if (key.equalsIgnoreCase("originRevisionId")) {
            originalScanArgMap.put(key, reviId.get());
          } else if (key.equalsIgnoreCase("scanId")) {
            originalScanArgMap.put(key, originalScanId.get());
          }
        });

        revisedFactScans.add(originalScanArgMap);
      }
    }
  }

  private Map<String, Object> createRevisedFactScan(JSONObject recordObj, String productType, Long revisionId) {
    return transfromHelper.processNewFactScan(productType, recordObj, revisionId);
  }

  /**
   * Each store call is skipped when its list is empty.
   */
  public void saveRevisionServiceElemets(InsightsStarSchemaStore store) {
    if (!revisons.isEmpty()) {
      store.saveRevision(revisons);
    }

    if (!revisedFactScans.isEmpty()) {
      store.storeReadabilityRecordToFactScan(revisedFactScans);
    }
    if (!deleteRevisions.isEmpty()) {
      store.deleteUnbindedRevision(deleteRevisions);
    }
  }

  public void doUnbindFromRevision(JSONObject recordObj, String productType) throws Exception {
    ObjectMapper mapObject = new ObjectMapper();
    JSONObject insightsOperation = recordObj.getJSONObject("operation_data");
    JSONObject insightsOperationDetails = insightsOperation.getJSONObject("operationDetails");
    boolean deleteWholeRevision = insightsOperationDetails.getBoolean("deleteRevisionObject");
    PullOperationDimRevision revision = getRevisionObject(insightsOperationDetails);
    revisons.add(mapObject.convertValue(revision, new TypeReference<Map<String,Object>>() {}));
    // A null revision id writes the scan's row with no revision attached.
    Map<String, Object> argMap = createRevisedFactScan(recordObj, productType, null);
    if (deleteWholeRevision) {
      deleteRevisions.add(mapObject.convertValue(revision, new TypeReference<Map<String,Object>>() {}));
    }
    if (argMap != null) {
      revisedFactScans.add(argMap);
      if (deleteWholeRevision) {
        // When the whole revision is deleted, the original scan also gets a row with a null
        // originRevisionId and scanId set to the original scan id.
        HashMap<String, Object> originalScanArgMap = new HashMap<>(argMap);
        AtomicLong originalScanId = new AtomicLong(revision.getOriginalScanId());
        originalScanArgMap.forEach((key, value) ->  {
          if (key.equalsIgnoreCase("originRevisionId")) {
            originalScanArgMap.put(key, null);
          } else if (key.equalsIgnoreCase("scanId")) {
            originalScanArgMap.put(key, originalScanId.get());
          }
        });
        revisedFactScans.add(originalScanArgMap);
      }
    }
  }


  /**
   * A parse failure is logged and rethrown, so the calling operation fails before it queues
   * anything for the record.
   */
  private PullOperationDimRevision getRevisionObject(JSONObject insightsOperationDetails) throws Exception {
    PullOperationDimRevision revision = null;
    try {
      revision = (PullOperationDimRevision) InsightsJsonParserUtil.readFromString(insightsOperationDetails.getJSONObject("revision").toString(), PullOperationDimRevision.class);
      return revision;
    } catch (Exception e) {
      LOGGER.error("Error parsing revision object", e);
      throw e;
    }
  }

  public int getNumberOfRevisedScans() {
    return numberOfRevisedScans;
  }

  public List<Map<String, Object>> getRevisons() {
    return revisons;
  }

  public List<Map<String, Object>> getRevisedFactScans() {
    return revisedFactScans;
  }

  public List<Map<String, Object>> getDeleteRevisions() {
    return deleteRevisions;
  }
}
