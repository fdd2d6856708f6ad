/*
 * Runs one scan end to end against the analysis API, usually on an executor thread. submitScan
 * registers the scan with ScanServiceManager and sends it. It fetches results unless the scan was
 * cancelled or got no API id, then deregisters it and records queue and processing times with
 * MonitoringService. On any failure it instead removes the revision, marks the scan failed,
 * deregisters it and records an error point.
 */
package com.calvitra.service.vtapi;

import com.calvitra.domain.Scan;
import com.calvitra.domain.Thresholds;
import com.calvitra.managers.ScanServiceManager;
import com.calvitra.monitoring.MonitoringService;
import com.calvitra.service.ApiService;
import com.calvitra.service.RevisionService;
import com.calvitra.utils.LoggerUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiSenderWorker implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiSenderWorker.class);
    /**
     * Retry limit passed to both the send and the result fetch.
     */
    private static final int MAX_ATTEMPTS = 5;

    private ApiService apiService;
    private Scan newScan;
    private Thresholds scanSettings;
    private ScanServiceManager scanServiceManager;
    private RevisionService revService;
    private MonitoringService monitoringService;

    public ApiSenderWorker(ApiService apiService, Scan newScan, ScanServiceManager scanServiceManager, Thresholds settings,
                           RevisionService revService, MonitoringService monitoringService) {
        this.apiService = apiService;
        this.scanSettings = settings;
        this.newScan = newScan;
        this.scanServiceManager = scanServiceManager;
        this.revService = revService;
        this.monitoringService = monitoringService;
    }

    @Override
    public void run() {
        // Submits the scan and thresholds that were given to the constructor.
        submitScan(newScan, scanSettings);
    }

    /****
     * Sends a Scan request to the API and fetches its results
     * @param scan the scan to submit
     * @param scanSettings the thresholds to apply to the scan
     */
    public void submitScan(Scan scan, Thresholds scanSettings) {
        try {
            LOGGER.debug("ScanId: {}. User UseId: {}. Started at {}", scan.getId(), scan.getUser().getId(), new Date());

            String email = scan.getUser().getUserEmail();
            scanServiceManager.scanAdded(scan.getId(), email);
            Instant startQueue = Instant.now();
            // The scan returned by the API service replaces the local one, so later steps use its
            // ids.
            scan = apiService.sendScanToApi(scan, MAX_ATTEMPTS, scanSettings);
            scanServiceManager.scanProcessing(scan.getId(), email);
            Instant startProcessing = Instant.now();

            // Results are fetched only when the API assigned an id and the scan was not cancelled
            // in the meantime; in both cases the scan is deregistered afterwards.
            if (scan.getApiScanId() != null && !scanServiceManager.isScanCancelled(scan.getId())) {
                apiService.getResultScanFromApi(scan.getId(), MAX_ATTEMPTS);
            }

            scanServiceManager.scanRemoved(scan.getId());
            Instant end = Instant.now();
            // Example: a 2000 ms send and a 3000 ms result fetch give 2000 queue, 3000 processing
            // and 5000 total milliseconds.
            monitoringService.createScanRequestInfoPoint(scan,
                    Duration.between(startQueue, startProcessing).toMillis(),
                    Duration.between(startProcessing, end).toMillis(),
                    Duration.between(startQueue, end).toMillis());
        } catch (Exception e) {
            // Each cleanup step has its own try, so a failed revision removal or status update
            // does not skip the deregistration and the error point.
            try {
                revService.removeRevision(scan.getId());
            } catch (Exception e1) { LoggerUtils.logScanError(scan, this.getClass()); }
            try {
                scanServiceManager.markScanAsFailed(scan.getId(), e.getMessage());
            } catch (Exception ex) {
                LOGGER.error("ScanId: {}. Could not mark failed scan as Error", scan.getId(), ex);
            }
            scanServiceManager.scanRemoved(scan.getId());
            monitoringService.createScanRequestErrorPoint(scan);
            LoggerUtils.logScanError(scan, this.getClass());
        }
        finally {
            LOGGER.debug("ScanId: {}. User UseId: {}. Finished at {}", scan.getId(), scan.getUser().getId(), new Date());
        }
    }

}
