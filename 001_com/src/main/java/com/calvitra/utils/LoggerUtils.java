/*
 * Static helpers that fetch an SLF4J logger for the caller's class on each call and write error or
 * debug messages, including a fixed five-field alert line for a failed scan.
 */
package com.calvitra.utils;

import com.calvitra.domain.Scan;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerUtils {

    /**
     * The five placeholders are filled in order with scan type, user id, user email, scan id and
     * api scan id.
     */
    public static final String ERROR_MSG_TEMPLATE = "Alert : Scan Failed. Scan type: {}. User id: {}. User email: {}. Scan id: {}. Api scan id {}";

    private LoggerUtils() {
    }

    public static void logScanError(Scan scan, Class<?> clazz) {
        // An exception while reading the scan fields, such as from a scan with no user, is caught
        // and logged here, so it does not reach the caller.
        try {
            LoggerFactory.getLogger(clazz).error(ERROR_MSG_TEMPLATE,
                    scan.getScanType(), scan.getUser().getId(), scan.getUser().getUserEmail(), scan.getId(), scan.getApiScanId());
        } catch (Exception ex) {
            LoggerFactory.getLogger(clazz).error("Error logging scan error", ex);
        }
    }

    public static void logScanError(Scan scan, Class<?> clazz, Exception ex) {
        try {
            LoggerFactory.getLogger(clazz).error(ERROR_MSG_TEMPLATE,
                    scan.getScanType(), scan.getUser().getId(), scan.getUser().getUserEmail(), scan.getId(), scan.getApiScanId(), ex);
        } catch (Exception e) {
            LoggerFactory.getLogger(clazz).error("Error logging scan error", e);
        }
    }

    public static void logAsDebug(String message, Class<?> clazz) {
        logAsDebug(message, null, clazz);
    }

    public static void logAsDebug(String message, Exception ex, Class<?> clazz) {
        Logger logger = LoggerFactory.getLogger(clazz);
        // When debug is off, nothing is logged; with a null exception, the plain message form is
        // used.
        if (logger.isDebugEnabled()) {
            if (ex != null) {
                logger.debug(message, ex);
            } else {
                logger.debug(message);
            }
        }
    }

    public static void logAsError(String message, Exception ex, Class<?> clazz) {
        Logger logger = LoggerFactory.getLogger(clazz);
        if (ex != null) {
            logger.error(message, ex);
        } else {
            logger.error(message);
        }

    }

    public static void logAsError(String message, Class<?> clazz) {
        logAsError(message, null, clazz);
    }

}
