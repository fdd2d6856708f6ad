/*
 * Keeps two in-memory registries of scans, queued and processing, keyed by scan id with a string
 * that the info methods label as the email. It also changes the stored state of a scan through the
 * ScanStore. Callers record a scan with scanAdded and later with scanProcessing, and scanRemoved
 * drops the id from both maps. Nothing here moves an entry from queued to processing, so one id
 * can be in both maps until it is removed. cancelScan and markScanAsFailed each load the scan, set
 * a status and message, clear its whitelist and watch words, and save it.
 */
package com.calvitra.managers;

import com.calvitra.domain.Scan;
import com.calvitra.domain.ScanStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScanServiceManager {

    @Autowired
    private ScanStore scanDao;

    /**
     * ConcurrentHashMap lets the add and remove calls run alongside the count and info reads
     * without locking; the info loops see a weakly consistent snapshot.
     */
    private Map<Long, String> queuedScans = new ConcurrentHashMap<>();
    private Map<Long, String> processingScans = new ConcurrentHashMap<>();

    /**
     * Cancels a scan whatever its current status, unlike markScanAsFailed, and returns false only
     * when the store finds no scan for the id.
     */
    public boolean cancelScan(Long scanId) {
        Scan scan = scanDao.findScanById(scanId);

        if (scan != null) {
            scan.setStatus("Cancelled");
            scan.setWhitelist(null);
            scan.setWatchWords(null);
            scan.setErrorMessage("Scan cancelled by JMX");
            scanDao.save(scan);
        }

        return scan != null;
    }

    public void scanAdded(Long scanId, String scanInfo){
        queuedScans.put(scanId, scanInfo);
    }

    public void scanProcessing(Long scanId, String scanInfo){
        processingScans.put(scanId, scanInfo);
    }

    /**
     * An id that is in neither map leaves both maps unchanged.
     */
    public void scanRemoved(Long scanId){
        if (queuedScans.containsKey(scanId)){
            queuedScans.remove(scanId);
        }

        if (processingScans.containsKey(scanId)){
            processingScans.remove(scanId);
        }
    }

    public int getQueuedScansCount(){
        return queuedScans.size();
    }

    public int getProcessingScansCount(){
        return processingScans.size();
    }

    public String getQueuedScansInfo(){

        StringBuilder sb = new StringBuilder();

        // Iteration follows hash order, not id order. An empty map yields an empty string.
        for (Map.Entry<Long, String> pair : queuedScans.entrySet() ) {
            // A separator goes only before the second and later entries. For example, entries 1→a
            // and 2→b give "ScanId:1 - Email:a", a line break, then "ScanId:2 - Email:b".
            if (!sb.toString().isEmpty()){
                sb.append(System.getProperty("line.separator"));
            }
            sb.append("ScanId:" + String.valueOf(pair.getKey()) + " - Email:" + pair.getValue());
        }
        return sb.toString();
    }

    public String getProcessingScansInfo(){

        StringBuilder sb = new StringBuilder();

        for (Map.Entry<Long, String> pair : processingScans.entrySet() ) {
            if (!sb.toString().isEmpty()){
                sb.append(System.getProperty("line.separator"));
            }
            sb.append("ScanId:" + String.valueOf(pair.getKey()) + " - Email:" + pair.getValue());
        }
        return sb.toString();

    }

    public boolean isScanCancelled(Long scanId){
       return scanDao.isScanCancelled(scanId);
    }

    public boolean markScanAsFailed(Long scanId, String errorMessage){

        Scan scan = scanDao.findScanById(scanId);

        // Only a scan still in "Queued" becomes "Error". A missing scan, or one in any other
        // status such as "Cancelled", is left untouched and the method returns false.
        if (scan != null && "Queued".equals(scan.getStatus())) {

            scan.setStatus("Error");
            scan.setWhitelist(null);
            scan.setWatchWords(null);
            scan.setErrorMessage(errorMessage);
            scanDao.save(scan);
            return true;
        }
        return false;

    }

}
