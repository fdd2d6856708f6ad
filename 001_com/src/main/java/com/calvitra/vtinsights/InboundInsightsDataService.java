/*
 * Pulls new insights data from readabilityService, starting after the last record id held by the
 * sync store, and loads its sections into the insights database. One InsightsDataSync row is saved
 * per run to describe the outcome. postRequestForReadabilityInfo fetches the JSON and either hands
 * it to parseResponseEntity or records a no-data row, while a fetch IOException records an error
 * row. parseResponseEntity streams the payload and sends the Thresholds, Teams, Users and Scans
 * arrays to their services in the order they appear. It then records a completed or error row and
 * refreshes the materialized view in every case.
 */
package com.calvitra.vtinsights;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.calvitra.vtinsights.domain.InsightsDataSync;
import com.calvitra.vtinsights.domain.InsightsDataSyncStore;
import com.calvitra.vtinsights.domain.InsightsRecordViewStore;
import com.calvitra.vtinsights.service.ReadabilityService;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class InboundInsightsDataService {

	private static final Logger LOGGER = LoggerFactory.getLogger(InboundInsightsDataService.class);

	public static final String ERROR = "Error";

	@Autowired
	private InsightsDataSyncStore cronJobStore;

	@Autowired
	private RecordTransformationService transformService;

    @Autowired
	private InsightsAccountsService insightsAccService;

	@Autowired
	private InsightsStarSchemaStore starSchStore;

	@Autowired
	private InsightsTeamService teamService;

	@Autowired
	private InsightsRecordViewStore irvDao;

    @Autowired
	private ReadabilityService readabilityService;

	/**
	 * This is the batch size passed to the scan parser, read from configuration.
	 */
	@Value("${insights.scan_storing_batch_size}")
	private int batchLimit;

    public void postRequestForReadabilityInfo() {

		LOGGER.info("Starting pull from Readability for Insights.");

		final long start = System.currentTimeMillis();

		// Every path that fails or finds no data records this same id rather than a newer one.
		final Long lastRecordIdPulled = cronJobStore.getLastPulledReadabilityRecordId();

        try {

			Optional<String> insightsJson = readabilityService.getLatestInsightsData(lastRecordIdPulled);

			// An empty Optional means there is nothing new: a row with status "No data available",
			// zero scans and zero duration is saved, and nothing is parsed.
			insightsJson.ifPresentOrElse(json -> parseResponseEntity(json, start, lastRecordIdPulled), () ->
					createInsightsDataSyncJobForNoData("No data available", start, lastRecordIdPulled,
					"No data available", "No accounts defined. Message from Readability"));

        } catch (IOException e) {

			// The stack trace is turned into text so that it can be stored in the sync row's
			// message.
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			InsightsDataSync cronJob = InsightsDataSync.builder()
					.lastRetrievedReadabilityRecordId(lastRecordIdPulled)
					.status(ERROR)
					.message("Error while sending query Readability box. "
							+ "Stack  trace ->\n" + exceptionAsString)
					.scansRetrieved(0)
					.timeStarted(new Timestamp(start))
					.retrievalDuration(0L)
					.status(ERROR)
					.message("Error while sending query Writer box. "
							+ "Stack  trace ->\n" + exceptionAsString)
					.readabilityPull(true)
					.docsPull(false)
					.build();
			long cronJobId = cronJobStore.save(cronJob).getId();

			LOGGER.error("Error while sending cron job {} to query Writer box "
					+ "({}). Stack  trace ->\n", cronJobId, "http://127.0.0.1:8080/readability/data/getLatestInsightsRecords");
        }
    }

	/**
	 * Any exception, whether from parsing or from the called services, lands in the catch. There
	 * an error row is saved with the starting id and zero scans, but sections already stored
	 * earlier in the loop are not undone.
	 */
	private void parseResponseEntity(final String insightsJson, final long start, final Long lastRecordIdPulled) {

		int numberOfScans = 0;
		Long newlastRecordIdPulled = null;

		// MappingJsonFactory gives the parser an ObjectCodec, which readValueAsTree in
		// extractJsonArray needs; a parser from a plain JsonFactory would throw there.
		try (JsonParser jsonParser = new MappingJsonFactory().createParser(insightsJson)) {
			// The loop ends once the parser closes at end of input. Field names match
			// case-insensitively wherever the loop reaches them, since each handled array is
			// consumed whole before the next token is read.
			while (!jsonParser.isClosed()) {
				JsonToken currentToken = jsonParser.nextToken();

				if (JsonToken.FIELD_NAME.equals(currentToken) && jsonParser.currentName().equalsIgnoreCase("Thresholds")) {
					LOGGER.info("Processing and storing Accounts and Thresholds...");
					final long startTime = System.currentTimeMillis();
					insightsAccService.processNewAccountThresholds(extractJsonArray(jsonParser));
					final long endTime = System.currentTimeMillis();
					LOGGER.info("Processing and storing Accounts and Threshold took {}ms", endTime - startTime);
				}

				if (JsonToken.FIELD_NAME.equals(currentToken) && jsonParser.currentName().equalsIgnoreCase("Teams")) {
					LOGGER.info("Processing and storing Teams info...");
					final long startTime = System.currentTimeMillis();
					teamService.saveTeams(extractJsonArray(jsonParser));
					final long endTime = System.currentTimeMillis();
					LOGGER.info("Processing and storing of Teams info took {}ms", endTime - startTime);
				}

				if (JsonToken.FIELD_NAME.equals(currentToken) && jsonParser.currentName().equalsIgnoreCase("Users")) {
					LOGGER.info("Processing User JSON...");
					final long startTime = System.currentTimeMillis();
					List<Map<String, Object>> result = transformService.userJsonArrayToStarSchemaRecord(extractJsonArray(jsonParser));
					LOGGER.info("Storing Users...");
					starSchStore.batchStoreUserInUserDimensionTable(result);
					LOGGER.info("Checking Deleted Users for correct user emails...");
					starSchStore.updateDeletedUsersUserEmail();
					final long endTime = System.currentTimeMillis();
					LOGGER.info("Processing and storing users took {}ms", endTime - startTime);
				}

				if (JsonToken.FIELD_NAME.equals(currentToken) && jsonParser.currentName().equalsIgnoreCase("Scans")) {
					LOGGER.info("Processing Scan JSON object..");
					// The Scans handler gets the live parser instead of an extracted array, so
					// reading the scan array is left to that service. Its result supplies the
					// newest record id and the scan count.
					RecordTransformationService.RecordTransformationServiceResults result = transformService.manageScanPayloadParsing(jsonParser, "vtReadability", starSchStore, this.batchLimit);
					newlastRecordIdPulled = result.getNewlastRecordIdPulled();
					numberOfScans = result.getNumberOfScans();
				}
			}

			long endTime = System.currentTimeMillis();	 // get cron job end time
			// store InsightsDataSync cron job
			InsightsDataSync cronJob = InsightsDataSync.builder()
				.lastRetrievedReadabilityRecordId((newlastRecordIdPulled == null) ? lastRecordIdPulled : newlastRecordIdPulled)
				.scansRetrieved(numberOfScans)
				.timeStarted(new Timestamp(start))
				.retrievalDuration((endTime - start))
				.status("Completed")
				.readabilityPull(true)
				.docsPull(false)
				.build();
			// Without a Scans section the starting id is kept. Starting from 500, a scan result
			// reporting 620 saves 620, while a payload with no Scans saves 500.
			cronJobStore.save(cronJob).getId();

			LOGGER.info("Succesfully pulled and stored {} scans", numberOfScans);

		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			long endTime = System.currentTimeMillis();	 // get cron job end time
			InsightsDataSync cronJob = InsightsDataSync.builder()
					.lastRetrievedReadabilityRecordId(lastRecordIdPulled)
					.scansRetrieved(0)
					.timeStarted(new Timestamp(start))
					.retrievalDuration((endTime - start))
					.status(ERROR)
					.message("Error while parsing payload from Readability box. "
							+ "Stack  trace ->\n " + exceptionAsString)
					.readabilityPull(true)
					.docsPull(false)
					.build();
			long cronJobId = cronJobStore.save(cronJob).getId();
			LOGGER.error("Error while parsing payload for cron job {}. Stack  trace ->\n", cronJobId);
			LOGGER.warn("Cancelling job.");
			return;
		} finally {
			// This runs on both success and failure, even after the catch returns.
			irvDao.refreshMaterializedView();
			LOGGER.info("Successfully refreshed materialized view");
		}

	}



    // create an Insights Data Sync cron job
	private void createInsightsDataSyncJobForNoData(String messageContent, long start, Long lastRecordIdPulled,
													String status, String message) {
		// The argument order differs from createInsightsDataSyncJob: messageContent comes first
		// here and last there. The saved message is message, then " -> ", then messageContent, so
		// the no-data call stores status "No data available" and a message ending in " -> No data
		// available".
		createInsightsDataSyncJob(start, lastRecordIdPulled, status, message, messageContent);
		LOGGER.warn("No accounts defined. Message from Readability -> {}", messageContent);
	}

	// create an Insights Data Sync cron job
	private void createInsightsDataSyncJob(long start, Long lastRecordIdPulled, String status, String message,
										   String messageContent) {
		InsightsDataSync cronJob = InsightsDataSync.builder()
				.lastRetrievedReadabilityRecordId(lastRecordIdPulled)
				.lastRetrievedDocsRecordId(null)
				.scansRetrieved(0)
				.timeStarted(new Timestamp(start))
				.retrievalDuration(0L)
				.status(status)
				.message(message + " -> " + messageContent)
				.readabilityPull(true)
				.docsPull(false)
				.build();
		cronJobStore.save(cronJob);
	}

	/**
	 * After the field name, nextToken moves to the array start and readValueAsTree reads the whole
	 * value, leaving the parser on its closing token so the main loop carries on after it. The
	 * tree is re-serialized into an org.json JSONArray, which throws if the value is not an array.
	 */
	private JSONArray extractJsonArray(JsonParser jsonParser) throws IOException {
		jsonParser.nextToken(); // move past the field name to the start of its value
		JsonNode jsonNode = jsonParser.readValueAsTree();
		return new JSONArray(jsonNode.toString());
    }


}
