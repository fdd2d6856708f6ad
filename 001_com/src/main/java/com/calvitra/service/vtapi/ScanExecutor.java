/*
 * Starts scan submissions through ApiSenderWorker in three ways: fire-and-forget on the
 * apiExecutor pool, as an @Async method returning a future, or on the caller's thread. Each way
 * loads the requesting user's Thresholds first. The class also reports which of the session user's
 * scans are still in "Queued" status, and which one is last in that list.
 */
package com.calvitra.service.vtapi;

import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanStore;
import com.calvitra.domain.ScanType;
import com.calvitra.domain.SessionDetails;
import com.calvitra.domain.Thresholds;
import com.calvitra.domain.ThresholdsStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserStore;
import com.calvitra.managers.ScanServiceManager;
import com.calvitra.monitoring.MonitoringService;
import com.calvitra.service.ApiService;
import com.calvitra.service.RevisionService;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class ScanExecutor {

    private TaskExecutor executor;

    @Autowired
    private ScanStore scanDao;

    @Autowired
    private ApiService apiService;

    @Autowired
    private SessionDetails authService;

    @Autowired
    private ThresholdsStore thresholdDao;

    @Autowired
    private ScanServiceManager scanServiceManager;

    @Autowired
    private UserStore userDao;

    @Autowired
    private RevisionService revService;

    @Autowired
    private MonitoringService scanInfoService;

    @Autowired
    public ScanExecutor(@Qualifier("apiExecutor") TaskExecutor executor) {
        this.executor = executor;
    }

    /***
     * Uses the thresholdDao in order to find the Thresholds used by the User who requests a Scan
     * @param newScan the scan to submit
     */
    public void fireApiSender(Scan newScan){

        // The scan must already have a user, whose thresholds are read before the worker is
        // queued. The method returns as soon as the task is handed to the executor.
        Thresholds thresholds = thresholdDao.findByUserId(newScan.getUser().getId());
        this.executor.execute(new ApiSenderWorker(apiService, newScan, scanServiceManager, thresholds, revService, scanInfoService));
    }

    /**
     * Runs on apiExecutor only when called through the Spring proxy; a call from inside this class
     * runs synchronously.
     */
    @Async("apiExecutor")
    public CompletableFuture<Scan> fireApiSenderFuture(Long scanId, Long userId) {
        // Scan and user are reloaded by id; a missing id throws NoSuchElementException before
        // anything is submitted.
        Scan scan = scanDao.findById(scanId).orElseThrow();
        User user = userDao.findById(userId).orElseThrow();
        scan.setUser(user);
        Thresholds thresholds = thresholdDao.findByUserId(userId);

        ApiSenderWorker apiSender =
                new ApiSenderWorker(apiService, scan, scanServiceManager, thresholds, revService, scanInfoService);

        // An EMAIL scan is submitted as DOC, and the returned scan keeps the changed type.
        if (scan.getScanType() == ScanType.EMAIL) {
            scan.setScanType(ScanType.DOC);
        }

        // submitScan catches failures from sending and fetching, so a failed scan still completes
        // the future with the scan object.
        apiSender.submitScan(scan, thresholds);
        return CompletableFuture.completedFuture(scan);
    }

    /**
     * Same submission as fireApiSender, but on the calling thread, which waits until the results
     * are fetched or the scan is marked failed.
     */
    public void fireApiSenderBlocking(Scan newScan){

        Thresholds thresholds = thresholdDao.findByUserId(newScan.getUser().getId());
        ApiSenderWorker apiSender =
                new ApiSenderWorker(apiService, newScan, scanServiceManager, thresholds, revService, scanInfoService);

        apiSender.submitScan(newScan, thresholds);
    }

    public List<Scan> getRunningScans() {
        // Order is whatever the store returns for the session user's "Queued" scans.
        return scanDao.findByUserIdAndStatus(authService.getSessionUser().getId(), "Queued");
    }

    public boolean hasScanRunning() {
        return !getRunningScans().isEmpty();
    }

    public Long getLastScanId() {
        List<Scan> scans = getRunningScans();
        // Takes the last element of that list, or null when nothing is queued.
        return scans.isEmpty() ? null : scans.get(scans.size() - 1).getId();
    }

    public Optional<Scan> getLastScanInProcess() {
        List<Scan> scans = getRunningScans();
        // Same choice as getLastScanId, but returns the scan itself and uses an empty Optional
        // instead of null.
        return scans.isEmpty() ? Optional.empty() : Optional.of(scans.get(scans.size() - 1));
    }

}
