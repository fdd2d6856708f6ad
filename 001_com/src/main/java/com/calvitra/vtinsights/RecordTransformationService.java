/*
 * Streams a JSON array of scan records and splits it. Records flagged `is_data_operation` go to an
 * `InsightsPullOperationService`. All other records become fact-scan argument maps built by the
 * helper, which are written to the store in batches of `batchLimit`. Once the array is read, the
 * last partial batch is flushed, historical fact scans are marked with their team, and pull
 * operations are saved. The result holds the highest `record_id` seen and a scan count.
 * Separately, `userJsonArrayToStarSchemaRecord` turns a user JSON array into user-dimension maps,
 * replacing emails with an MD5 hash when `anon_user_names` is set.
 */
package com.calvitra.vtinsights;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.calvitra.vtinsights.domain.InsightsAccountThresholdSettingsStore;
import com.calvitra.vtinsights.domain.InsightsTeamStore;
import com.calvitra.vtinsights.domain.InsightsUserStore;
import com.calvitra.vtinsights.service.InsightsPullOperationService;
import com.calvitra.vtinsights.service.InsightsRecordTransformationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RecordTransformationService {
	
	private static final String USER_EMAIL = "user_email";

	private static final String RECORD_ID = "record_id";

	private static final Logger LOGGER = LoggerFactory.getLogger(RecordTransformationService.class);

    
    @Autowired
    public InsightsStarSchemaStore store;
    
    @Autowired
    public InsightsAccountThresholdSettingsStore thresholdDao;
    
    @Autowired
    public InsightsUserStore userDao;
    
    @Autowired
    public InsightsTeamStore teamDao;
    
    @Autowired
    InsightsRecordTransformationHelper transfromHelper;
    
    /**
     * Counter shared with `storeBatch`, which logs and increments it. It is reset to 0 at the
     * start of every `manageScanPayloadParsing` call.
     */
    private int batchNumber;
    
    /**
     * Set once per `manageScanPayloadParsing` call. `storeBatch` measures from it, so each logged
     * time is cumulative since the call began, not per batch.
     */
    private Long startTime;
    
    /**
     * Runs in its own transaction on `insightsTransactionManager`, suspending any caller
     * transaction. As with any Spring proxy annotation, this only applies when the method is
     * called through the bean, not via `this`. The `store` parameter shadows the injected field,
     * and every write uses the parameter.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, value = "insightsTransactionManager")
	public RecordTransformationServiceResults manageScanPayloadParsing(JsonParser jParser, String productType, InsightsStarSchemaStore store, int batchLimit) throws Exception {
		
		InsightsPullOperationService pullOperationService = new InsightsPullOperationService(transfromHelper);
	    List<Map<String, Object>> factScanArray = new ArrayList<>();
	    int totalNumberOfScans = 0;
		// -1 is the "nothing seen" marker. It becomes null in the result if no record updates it.
		Long newlastRecordIdPulled = -1L;

		batchNumber = 0;
		
		startTime = System.currentTimeMillis();
 		// Loop through JSON response and add on to queue to batch process them
		if (jParser.nextToken() == JsonToken.START_ARRAY) {
		    while (true) {
		        // Each pass consumes one token. `END_ARRAY` is the only exit, so a stream that
		        // ends without closing the array is not handled here.
		        if (jParser.nextToken() == JsonToken.END_ARRAY) {
		            break;
		        } else {
		            jParser.nextToken();
		            jParser.currentName();

		            JsonNode jsonNode = jParser.readValueAsTree();
		            JSONObject recordObj = new JSONObject(jsonNode.toString());

		            boolean isMoveOpertation = recordObj.getBoolean("is_data_operation");

		            if (isMoveOpertation) {
		                // Keeps a running maximum. For example, ids 7, 3, 9 leave 9.
		                newlastRecordIdPulled = (recordObj.getLong(RECORD_ID) > newlastRecordIdPulled) ? recordObj.getLong(RECORD_ID) : newlastRecordIdPulled;

		                try {
		                    pullOperationService.addInsightsrecordOperation(recordObj, productType);
		                } catch (Exception e) {
		                    LOGGER.error("Error processing move operation", e);
		                    // Rethrown after logging, so one failing operation aborts the whole
		                    // parse and no result is returned.
		                    throw e; 
		                }
		            } else {
		                Long recordId = recordObj.isNull(RECORD_ID) ? null : recordObj.getLong(RECORD_ID);

		                newlastRecordIdPulled = (recordId != null && recordId > newlastRecordIdPulled) ? recordId : newlastRecordIdPulled;

		                // The helper may return null. Such records still advance the last record
		                // id but are neither stored nor counted.
		                Map<String, Object> argMap = transfromHelper.processNewFactScan(productType, recordObj, null);

		                if (argMap != null) {
		                    factScanArray.add(argMap);
		                    totalNumberOfScans++;
		                }
		                // Flushes as soon as the list reaches `batchLimit`. With a limit of 500,
		                // the 500th map triggers a write and the list is emptied. A limit of 0 or
		                // less flushes after every non-operation record, even when nothing was
		                // added.
		                if (factScanArray.size() >= batchLimit) 
		                	storeBatch(store, factScanArray, pullOperationService);

		            }
		        }
		    }
		}

		// Writes the remainder. For example, 1,250 scans with limit 500 give batches 0 and 1 of
		// 500 each, then this final batch of 250.
		if (!factScanArray.isEmpty()) 
			storeBatch(store, factScanArray, pullOperationService);

        
		// Runs only after every fact-scan batch has been written.
		store.markHistoricalFactScansWithTeam();
		pullOperationService.savePullOperations(store);

		RecordTransformationServiceResults result = new RecordTransformationServiceResults();
        result.setNewlastRecordIdPulled(newlastRecordIdPulled == -1 ? null : newlastRecordIdPulled);
        // Adds the revision service's revised-scan count to the newly stored scans. For example,
        // 40 new plus 3 revised reports 43.
        result.setNumberOfScans(totalNumberOfScans + pullOperationService.getRevisionService().getNumberOfRevisedScans());
        
        return result;
	}

	/**
	 * Writes the current batch, then clears the caller's list in place so the same list collects
	 * the next batch. It also saves the pull operations gathered so far, so they are persisted
	 * alongside each batch rather than only at the end.
	 */
	private void storeBatch(InsightsStarSchemaStore store, List<Map<String, Object>> factScanArray,
			InsightsPullOperationService pullOperationService) {
		LOGGER.info("Storing batchNo. {} of scans", batchNumber);
		store.storeReadabilityRecordToFactScan(factScanArray);
		long endTime = System.currentTimeMillis();
		LOGGER.info("Processing and storing batchNo. {} took {}ms", batchNumber, endTime - startTime);
		batchNumber = batchNumber + 1;
		factScanArray.clear(); // Clear the stored batch
		pullOperationService.savePullOperations(store);
	}
	
  
	/**
	 * Re-serialises the `JSONArray` and streams it back through Jackson one element at a time. An
	 * `IOException` is logged and whatever was built so far is returned. `org.json` errors, such
	 * as a missing `anon_user_names` or `user_email` key, are not caught and propagate.
	 */
	public List<Map<String, Object>> userJsonArrayToStarSchemaRecord(JSONArray inboundJson) {
		JsonFactory jfactory = new MappingJsonFactory();
		
		List<Map<String, Object>> dimUsersObjectArray = new ArrayList<>();

		try (JsonParser jParser = jfactory.createParser(inboundJson.toString())) {
		    if (jParser.nextToken() == JsonToken.START_ARRAY) {
		        while(jParser.nextToken() != JsonToken.END_ARRAY) {
			    	JsonNode jsonNode = jParser.readValueAsTree();
		            JSONObject recordObj = new JSONObject(jsonNode.toString());
		            if (recordObj.getBoolean("anon_user_names")) {
			    		   String username = recordObj.getString(USER_EMAIL);
			    		   // Only the stored email is replaced. `clear_text_user_email` is copied
			    		   // through unchanged below.
			    		   recordObj.put(USER_EMAIL, "User: " + hashUserEmail(username));
			    	}
	                Map<String, Object> args = new HashMap<>();
	                args.put("userEmail", recordObj.get(USER_EMAIL));
	                args.put("startDate", recordObj.get("start_date"));
	                args.put("accountID", recordObj.get("account_id"));
	                args.put("anonUsernames", recordObj.get("anon_user_names"));
	                args.put("clearTextEmail", recordObj.get("clear_text_user_email"));
	                args.put("teamID", recordObj.get("team_id"));
	                dimUsersObjectArray.add(args);

		        }
		    }
		} catch (IOException e) {
			LOGGER.error("Error parsing user json array", e);
		}
	    return dimUsersObjectArray;
    }

    protected String hashUserEmail(String username) {
        // Returns the MD5 digest as 32 lowercase hex characters. The same input always gives the
        // same value, so hashed users stay distinguishable from one another.
        return DigestUtils.md5Hex(username);
    }

    /**
     * A non-static inner class, so instances can only be created through an enclosing service
     * instance.
     */
    public class RecordTransformationServiceResults {
    	private Long newlastRecordIdPulled;
    	private int numberOfScans;

    	public Long getNewlastRecordIdPulled() {
    		return newlastRecordIdPulled;
    	}

    	public void setNewlastRecordIdPulled(final Long newlastRecordIdPulled) {
    		this.newlastRecordIdPulled = newlastRecordIdPulled;
    	}

    	public int getNumberOfScans() {
    		return numberOfScans;
    	}

    	public void setNumberOfScans(final int numberOfScans) {
    		this.numberOfScans = numberOfScans;
    	}
    }

}
