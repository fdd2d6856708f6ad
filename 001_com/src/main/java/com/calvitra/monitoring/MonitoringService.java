/*
 * Records scan metrics in InfluxDB as points. Each point is tagged with the local host name and
 * the scan type and carries the scan id. Completed scans write a scan_info point with the timings
 * the caller supplies, and failed scans write a bare scan_error point. Both methods are @Async, so
 * callers going through the Spring proxy do not wait for the write. Nothing is written unless
 * influxdb.enabled is true, and every failure is logged rather than thrown.
 */
package com.calvitra.monitoring;

import com.calvitra.domain.Scan;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBIOException;
import org.influxdb.dto.Point;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class MonitoringService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MonitoringService.class);
    private static final String HOST = "host";

    /**
     * The bean is optional. If influxdb.enabled is true but no InfluxDB bean exists, the write
     * fails and the final catch only logs it.
     */
    @Autowired(required=false)
    private InfluxDB influxDB;
    /**
     * The placeholder has no default, so the property must be defined for the bean to be created.
     */
    @Value("${influxdb.enabled}") private boolean influxEnabled;

    @Async
    public void createScanRequestInfoPoint(Scan scan, long queuedTime, long processingTime, long totalTime){

        if (influxEnabled) {
            try {
                // The host name is looked up for every point, which is why UnknownHostException
                // has its own catch.
                Point point = Point.measurement("scan_info")
                        .time(System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                        .tag(HOST, InetAddress.getLocalHost().getHostName())
                        .tag("scanType", scan.getScanType().toString())
                        .addField("scanId", scan.getId())
                        .addField("total_time", totalTime)
                        .addField("queue_time", queuedTime)
                        .addField("processing_time", processingTime)
                        .build();
                influxDB.write(point);
            } catch (UnknownHostException e) {
                LOGGER.error("Failed to add scan_info point due to issue getting Host Name : {}", e.getMessage());
            } catch (InfluxDBIOException ex) {
                LOGGER.error("Failed to connect to InfluxDb : {}", ex.getMessage());
            } catch (Exception ex) {
                LOGGER.error("Failed to add scan_info point due to unexpected error : {}",ex.getMessage());
            }
        }
    }

    @Async
    public void createScanRequestErrorPoint(Scan scan){

        if (influxEnabled) {
            try {
                Point point = Point.measurement("scan_error")
                        .time(System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                        .tag(HOST, InetAddress.getLocalHost().getHostName())
                        .tag("scanType", scan.getScanType().toString())
                        .addField("scanId", scan.getId())
                        .build();
                influxDB.write(point);
            } catch (UnknownHostException e) {
                LOGGER.error("Failed to add scan_info point due to issue getting Host Name");
            } catch (InfluxDBIOException ex) {
                LOGGER.error("Failed to connect to InfluxDb");
            } catch (Exception ex) {
                LOGGER.error("Failed to add scan_info point due to unexpected error : {}",ex.getMessage());
            }
        }
    }
}
