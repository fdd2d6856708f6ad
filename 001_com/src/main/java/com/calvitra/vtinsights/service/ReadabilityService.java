/*
 * Builds one JSON object for an on-premises account from four store exports: thresholds, teams,
 * users and scan records. Scans cover every record, or only those from a given record id onward.
 * Each store returns a JSON string that is written verbatim as a field value, and the time each
 * write takes is logged. With no on-premises account, nothing is built and the result is empty.
 */
package com.calvitra.vtinsights.service;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.calvitra.domain.AccountInfo;
import com.calvitra.domain.AccountThresholdsStore;
import com.calvitra.domain.InsightsRecordStore;
import com.calvitra.domain.TeamStore;
import com.calvitra.domain.UserStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReadabilityService {

    /**
     * The logger is named after the class found through MethodHandles.lookup().
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getName());

    @Autowired
    public AccountThresholdsStore accountThresholdDao;

    @Autowired
    public UserStore userDao;

    @Autowired
    public AccountInfo accountInfo;

    @Autowired
    public InsightsRecordStore insightsDao;

    @Autowired
    private TeamStore teamDao;

    public static final String GET_LATEST_INSIGHTS_URL = "http://127.0.0.1:8080/readability/data/getLatestInsightsRecords";

    /**
     * A null lastRecordId selects every scan record; otherwise records come from
     * extractrecordsToJsonFromId with that id.
     */
    public Optional<String> getLatestInsightsData(Long lastRecordId) throws IOException {
        boolean noScanId = lastRecordId == null;
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream();) {
            JsonFactory jfactory = new JsonFactory();

            // Only accounts with an on-premises record get data; all others skip to
            // Optional.empty().
            if (accountInfo.getOnPremAccount().isPresent()) {
                try (JsonGenerator jGenerator = jfactory.createGenerator(stream, JsonEncoding.UTF8);) {
                    jGenerator.writeStartObject();

                    jGenerator.writeFieldName("Thresholds");
                    long startTime = System.currentTimeMillis();
                    // writeRawValue inserts the string as given without parsing it, so each store
                    // must return well-formed JSON.
                    jGenerator.writeRawValue(accountThresholdDao.extractAllthresholdsAsJSON());
                    long endTime = System.currentTimeMillis();
                    LOGGER.info("Writing thresholds took {}ms", endTime - startTime);

                    jGenerator.writeFieldName("Teams");
                    startTime = System.currentTimeMillis();
                    String teams = teamDao.extractAllTeamsAsJSON();
                    // A null export is replaced by an empty JSON array, so the Teams field is
                    // always present.
                    jGenerator.writeRawValue(teams == null? "[]" : teams);
                    endTime = System.currentTimeMillis();
                    LOGGER.info("Writing teams took {}ms", endTime - startTime);

                    jGenerator.writeFieldName("Users");
                    startTime = System.currentTimeMillis();
                    String users = userDao.extractAllUsersAsJSON();
                    jGenerator.writeRawValue(users == null? "[]" : users);
                    endTime = System.currentTimeMillis();
                    LOGGER.info("Writing users took {}ms", endTime - startTime);

                    jGenerator.writeFieldName("Scans");
                    startTime = System.currentTimeMillis();
                    // The choice between a full export and an export from an id is made again
                    // here, even though noScanId already holds the result of the null test.
                    String scans = lastRecordId == null ? insightsDao.extractAllRecordsAsJson() : insightsDao.extractrecordsToJsonFromId(lastRecordId);
                    jGenerator.writeRawValue(scans == null? "[]" : scans);
                    if (scans == null) {
                        LOGGER.info("No scans to write");
                    }
                    endTime = System.currentTimeMillis();
                    LOGGER.info("Writing scans from scan_id -> {} took {}ms", noScanId? "not present" : lastRecordId, endTime - startTime);
                }

                // This runs only after the generator's try block has closed it, which flushes
                // buffered output into the stream. No writeEndObject call is made; with Jackson's
                // default auto-close of open content, closing the generator ends the object.
                return Optional.of(stream.toString(StandardCharsets.UTF_8));
            }
        }

        return Optional.empty();
    }
}
