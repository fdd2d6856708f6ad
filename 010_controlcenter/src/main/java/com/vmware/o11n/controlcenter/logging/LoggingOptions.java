/*
 * A mutable bean carrying the logging settings that are read from and written to the log4j file:
 * the root level name, the Log Insight switch and its parameters, and the rolling file size in MB
 * and file count. clone hands off to Cloner instead of super.clone, so it declares no checked
 * exception.
 */
package com.vmware.o11n.controlcenter.logging;

import com.vmware.o11n.controlcenter.logging.edit.LogInsightParameters;
import com.vmware.o11n.controlcenter.util.Cloner;

public class LoggingOptions implements Cloneable {
    /**
     * Null when the file defines no LOGINSIGHT appender.
     */
    private LogInsightParameters logInsightParameters;
    private boolean logInsightEnabled;
    /**
     * Whole megabytes; the edit session writes values below 1 as 5.
     */
    private long maxFileSizeMb;
    /**
     * The edit session writes values below 1 as 10.
     */
    private int maxFileCount;
    private String globalLevel;
    
    public LoggingOptions() {
    }
    
    
    public LogInsightParameters getLogInsightParameters() {
        return logInsightParameters;
    }
    
    public void setLogInsightParameters(LogInsightParameters logInsightParameter) {
        this.logInsightParameters = logInsightParameter;
    }
    
    public boolean isLogInsightEnabled() {
        return logInsightEnabled;
    }
    
    public void setLogInsightEnabled(boolean logInsightEnabled) {
        this.logInsightEnabled = logInsightEnabled;
    }
    
    public long getMaxFileSizeMb() {
        return maxFileSizeMb;
    }
    
    public void setMaxFileSizeMb(long maxFileSize) {
        this.maxFileSizeMb = maxFileSize;
    }
    
    public int getMaxFileCount() {
        return maxFileCount;
    }
    
    public void setMaxFileCount(int maxFileCount) {
        this.maxFileCount = maxFileCount;
    }
    
    public String getGlobalLevel() {
        return globalLevel;
    }
    
    public void setGlobalLevel(String globalLevel) {
        this.globalLevel = globalLevel;
    }
    
    @Override
    public LoggingOptions clone() {
        return Cloner.clone(this);
    }
}
