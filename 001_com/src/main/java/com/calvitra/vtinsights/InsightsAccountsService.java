/*
 * Turns an array of account threshold events into stored account rows and threshold settings, and
 * re-scores an account's fact_scan KPIs when its thresholds hash changes. Each array element is
 * streamed with Jackson, converted to an org.json object, and split two ways: the account id and
 * anonymise flag are queued for one bulk account save at the end, while the remaining keys form
 * the thresholds JSON, whose MD5 hash is compared with the stored one. Only a changed hash
 * triggers the star schema update and the hash rewrite.
 */
package com.calvitra.vtinsights;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.calvitra.vtinsights.domain.InsightsAccountThresholdSettingsStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InsightsAccountsService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(InsightsAccountsService.class);
	private static final String ANON_USER_NAMES = "anon_user_names";
	private static final String ACCOUNT_ID = "account_id";

	@Autowired
	public InsightsAccountStore accountStore;
	@Autowired
	public InsightsAccountThresholdSettingsStore insightsThresholdDao;
	@Autowired
	public InsightsStarSchemaStore starSchemaStore;

	/**
	 * Each element must carry account_id and anon_user_names, since getLong and getBoolean throw
	 * when either is missing, and that aborts the whole batch before any account is saved.
	 */
	public void processNewAccountThresholds(JSONArray recordedThresholdArray) throws IOException {
		List<Map<String, Object>> accountsToSave = new ArrayList<>();
		JsonFactory jfactory = new MappingJsonFactory();
		try (JsonParser jParser = jfactory.createParser(recordedThresholdArray.toString())) {
			JsonToken token = jParser.nextToken(); // Opening [
			// Input that does not start with an array is skipped, but saveNewAccounts still runs
			// with an empty list.
			if (token == JsonToken.START_ARRAY) {
				while (token != JsonToken.END_ARRAY) {
					token = jParser.nextToken();
					if (token == JsonToken.START_OBJECT) {
						// Reading the object as a tree advances the parser past it, so the loop
						// resumes at the next element or the closing bracket.
						JsonNode jsonNode = jParser.readValueAsTree();
						JSONObject thresholdObj = new JSONObject(jsonNode.toString());

						long accountId = thresholdObj.getLong(ACCOUNT_ID);
						boolean anonUserNames = thresholdObj.getBoolean(ANON_USER_NAMES);
						// Insert new accounts
						Map<String, Object> objectMap = new HashMap<>();
						objectMap.put("accountID", accountId);
						objectMap.put("anonimiseUserNames", anonUserNames);
						accountsToSave.add(objectMap);
						// Handle the threshold data
						Iterator<String> keys = thresholdObj.keys();
						JSONObject threhsolds = new JSONObject();

						while (keys.hasNext()) {
							String key = keys.next();
							// Keys are excluded case-insensitively, so
							// {"account_id":7,"anon_user_names":true,"team_id":3,"lix_good":40}
							// leaves only {"lix_good":40} to be stored and hashed.
							if (!key.equalsIgnoreCase(ACCOUNT_ID) && !key.equalsIgnoreCase(ANON_USER_NAMES) && !key.equalsIgnoreCase("team_id")) {
								threhsolds.put(key, thresholdObj.get(key));
							}
						}
						String newHash = DigestUtils.md5Hex(threhsolds.toString());
						//Check if the data changed.
						 accountStore.saveAccountThresholds(accountId, threhsolds.toString(), newHash);
						 String exsistingHash = accountStore.getStoredThresholdHashForAccountId(accountId);
						 // Hex digests are compared ignoring case, so only a real change in the
						 // thresholds text triggers the fact_scan re-score and the hash update
						 // after it.
						 if (!exsistingHash.equalsIgnoreCase(newHash)) {
							 LOGGER.info("Kicking off KPI update on fact_scan table for account_id -> {}", accountId);
							 starSchemaStore.updateKPIsInFactScanForAccount(accountId);
							// If the threshold values have changed, then update the stored thresholds hash.
							 accountStore.updateMd5HashForThresholdsById(newHash, accountId);
						 }
					}
				}
			}
		}
		// All accounts collected from the array are saved in one call, after every threshold has
		// been processed.
		accountStore.saveNewAccounts(accountsToSave);
	}

	/**
	 * Fills the caller's threhsolds object with the same filtered keys as
	 * processNewAccountThresholds and returns the MD5 hex of its JSON text, so both paths give the
	 * same hash for the same input.
	 */
	protected String populateThresholdObjReturningHash(JSONObject thresholdObj, JSONObject threhsolds) {
		Iterator<String> keys;
		keys = thresholdObj.keys();
		//Loop through the keys in the threshold object and copy them into a new obj.
		//This will be used to calculate a hash from the values, since we don't save ANON_USER_NAMES, or ACCOUNT_ID from the event we can use
		//this to test if the thresholds have changed.
		while (keys.hasNext()) {
			String key = keys.next();
			if (!key.equalsIgnoreCase(ACCOUNT_ID) && !key.equalsIgnoreCase(ANON_USER_NAMES) && !key.equalsIgnoreCase("team_id")) {
				threhsolds.put(key, thresholdObj.get(key));
			}
		}
		return DigestUtils.md5Hex(threhsolds.toString());
	}


}
