/*
 * Sorts incoming pull-operation records into buffered batches and later flushes them to the
 * star-schema store. addInsightsrecordOperation routes each record by its operationType: team
 * moves go into one of two map lists, and revision records are handed to the
 * InsightsRevisionService built in the constructor. savePullOperations is called once a batch has
 * been added; it writes revisions first, then the two move lists, and clears the move lists so the
 * instance can take the next batch. The lists are plain ArrayLists shared by all calls, with no
 * locking.
 */
package com.calvitra.vtinsights.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.vtinsights.InsightsStarSchemaStore;
import com.calvitra.vtinsights.pulloperatons.MoveScansBetweenTeams;
import com.calvitra.vtinsights.utils.InsightsJsonParserUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection of helper and normilization services to help transform vt-jobs pull-operations for Insights into an internal model
 * that is more database specific
 * 1. Revision support
 * 2. Move User and moveAllScansForUser support
 */
public class InsightsPullOperationService {
	private static final Logger LOGGER = LoggerFactory.getLogger(InsightsPullOperationService.class);

	/**
	 * Each entry is a MoveScansBetweenTeams converted to a map keyed by property name, such as
	 * userName, oldTeamId and newTeamId, which the store and the log lines read.
	 */
	private List<Map<String, Object>> moveOps = new ArrayList<>();
	private List<Map<String, Object >> moveOpAllScansForUser = new ArrayList<>();
	InsightsRecordTransformationHelper helper;
	private InsightsRevisionService revisionService;
	public InsightsPullOperationService(InsightsRecordTransformationHelper transfromHelper) {
		this.helper = transfromHelper;
		//revision support
		this.revisionService = new InsightsRevisionService(helper);
	}

	/**
	 * The record needs operation_data, account_id and user_name, since the JSONObject getters
	 * throw when any of them is missing. An operationType that matches no branch is ignored.
	 */
	public void addInsightsrecordOperation(JSONObject recordObj, String productType) throws Exception {
		JSONObject insightsOperation = recordObj.getJSONObject("operation_data");
		Long accountId = recordObj.getLong("account_id");
		String userName = recordObj.getString("user_name");
		//Records with an "operationType" carry their data in "operationDetails"
		if (insightsOperation.has("operationType")) {
			JSONObject insightsOperationDetails = insightsOperation.getJSONObject("operationDetails");
			String operationType = (String) insightsOperation.get("operationType");
			if (operationType.equalsIgnoreCase("MoveScansBetweenTeams")) {
				// Parsing and then converting to a map gives the store a plain key/value row.
				// accountId and userName come from the outer record and replace anything given in
				// the details.
				MoveScansBetweenTeams moveOp = (MoveScansBetweenTeams) InsightsJsonParserUtil.readFromString(insightsOperationDetails.toString(), MoveScansBetweenTeams.class);
				moveOp.setAccountId(accountId);
				moveOp.setUserName(userName);
				ObjectMapper mapObject = new ObjectMapper();
				@SuppressWarnings("unchecked")
				Map<String, Object> mapObj = mapObject.convertValue(moveOp, new TypeReference<Map<String, Object>>() {
				});
				moveOps.add(mapObj);
			} else if (operationType.equalsIgnoreCase("MoveAllUserScansToTeam")) {
				MoveScansBetweenTeams moveOp = (MoveScansBetweenTeams) InsightsJsonParserUtil.readFromString(insightsOperationDetails.toString(), MoveScansBetweenTeams.class);
				moveOp.setAccountId(accountId);
				moveOp.setUserName(userName);
				ObjectMapper mapObject = new ObjectMapper();
				@SuppressWarnings("unchecked")
				Map<String, Object> mapObj = mapObject.convertValue(moveOp, new TypeReference<Map<String, Object>>() {
				});
				moveOpAllScansForUser.add(mapObj);
			} else if (operationType.equalsIgnoreCase("RevisedScan")) {//revision support

				// Revision records stay buffered in the revision service until savePullOperations
				// runs.
				revisionService.addRevisedFactScan(recordObj, productType);

			} else if (operationType.equalsIgnoreCase("UnbindFromRevision")) {//revision support

				revisionService.doUnbindFromRevision(recordObj, productType);

			}
		}else{
			//Maintain Support for older version which has no "operationType"
			MoveScansBetweenTeams moveOp = (MoveScansBetweenTeams) InsightsJsonParserUtil.readFromString(insightsOperation.toString(), MoveScansBetweenTeams.class);
			moveOp.setAccountId(accountId);
			moveOp.setUserName(userName);
			ObjectMapper mapObject = new ObjectMapper();
			Map<String, Object> mapObj = mapObject.convertValue(moveOp, new TypeReference<Map<String, Object>>(){});
			// An old team id of 0, which includes an absent one, means every scan of the user
			// moves. For example, {newTeamId: 7} goes to moveOpAllScansForUser, while {oldTeamId:
			// 3, newTeamId: 7} goes to moveOps.
			if(moveOp.getOldTeamId() == 0){
				// add record to move all scans for a user
				moveOpAllScansForUser.add(mapObj);
			}else{
				//add record to move scans between Teams for a user
				moveOps.add(mapObj);
			}
		}
	}

	/**
	 * Revision rows are saved before the move batches. Each move list is written only when it is
	 * non-empty and is cleared after its store call returns, so an exception from the store leaves
	 * its entries buffered.
	 */
	public void savePullOperations(InsightsStarSchemaStore store) {
		//revision
		revisionService.saveRevisionServiceElemets(store);

		if (!moveOps.isEmpty()) {
			store.moveScansBetweenTeamsForUser(moveOps);
			//Log all move operations
			moveOps.forEach((op) -> {
				LOGGER.info("Moved all scans from user {} from team {} to {}", op.get("userName"), op.get("oldTeamId"), op.get("newTeamId"));
			});
			moveOps.clear();
		}

		if (!moveOpAllScansForUser.isEmpty()) {
			store.moveAllScansForUserToNewTeam(moveOpAllScansForUser);
			//Log all move operations
			moveOpAllScansForUser.forEach((op) -> {
				LOGGER.info("Moved all scans from user {} to team {} in account {}", op.get("userName"), op.get("newTeamId"), op.get("accountId"));
			});
			moveOpAllScansForUser.clear();
		}
	}

	/**
	 * Returns the live list rather than a copy, so any change the caller makes affects the next
	 * save.
	 */
	public List<Map<String, Object>> getMoveOps() {
		return moveOps;
	}

	public List<Map<String, Object>> getMoveOpAllScansForUser() {
		return moveOpAllScansForUser;
	}

	public InsightsRevisionService getRevisionService() {
		return revisionService;
	}

}
