/*
 * A mutable holder for the host, protocol, facility and threshold of the LOGINSIGHT appender. All
 * are plain strings, null until set, with no checks on their values.
 */
package com.vmware.o11n.controlcenter.logging.edit;

/**
 * Params of the LOGINSIGHT syslog appender.
 */
public class LogInsightParameters {
    private String host;
    private String protocol;
    private String facility;
    /**
     * Kept as text; nothing here checks that it names a valid level.
     */
    private String threshold;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getFacility() {
        return facility;
    }

    public void setFacility(String facility) {
        this.facility = facility;
    }

    public String getThreshold() {
        return threshold;
    }

    public void setThreshold(String threshold) {
        this.threshold = threshold;
    }
}
