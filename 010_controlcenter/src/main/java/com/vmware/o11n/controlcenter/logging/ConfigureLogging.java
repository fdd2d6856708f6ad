/*
 * Wraps one logging change as an action. After Spring injects the editor, afterPropertiesSet opens
 * an edit session, reads its settings into initial and clones them into updated. update swaps in
 * new options and clears the error state. commit pushes every field of updated into the session
 * and saves the file after a backup. The session exists only after afterPropertiesSet, so parse
 * and commit depend on it having run.
 */
package com.vmware.o11n.controlcenter.logging;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.o11n.controlcenter.actions.AbstractAction;
import com.vmware.o11n.controlcenter.logging.edit.Log4jEditSession;
import com.vmware.o11n.controlcenter.logging.edit.Log4jXmlEditor;

import java.io.IOException;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class ConfigureLogging extends AbstractAction implements InitializingBean {
    @Autowired
    @JsonIgnore
    private Log4jXmlEditor xmlEditor;
    
    @JsonIgnore
    private Log4jEditSession session;
    private LoggingOptions initial;
    private LoggingOptions updated;
    
    public ConfigureLogging() {}
    
    @Override
    public void commit() throws IOException {
        session.setLogInsightEnabled(updated.isLogInsightEnabled());
        session.setLevel(updated.getGlobalLevel());
        // configureLogInsight rejects null, so updated must carry Log Insight parameters; parse
        // leaves them null when the file has no LOGINSIGHT appender.
        session.configureLogInsight(updated.getLogInsightParameters());
        session.setMaxFileCount(updated.getMaxFileCount());
        session.setMaxFileSizeMb(updated.getMaxFileSizeMb());
        session.backupAndSave();
    }
    
    @Override
    public void afterPropertiesSet() throws Exception {
        session = xmlEditor.newSession();
        initial = parse();
        updated = initial.clone();
    }
    
    private LoggingOptions parse() {
        LoggingOptions res = new LoggingOptions();
        res.setGlobalLevel(session.getLevel());
        res.setLogInsightEnabled(session.isLogInsightEnabled());
        res.setLogInsightParameters(session.getLogInsightParameters());
        res.setMaxFileCount(session.getMaxFileCount());
        res.setMaxFileSizeMb(session.getMaxFileSizeMb());
        return res;
    }
    
    public void update(LoggingOptions updated) {
        // The whole object is replaced, not merged field by field.
        this.updated = updated;
        test();
    }
    
    private void test() {
        clearError();
    }
    
    public LoggingOptions getInitial() {
        return initial;
    }
    
    public LoggingOptions getUpdated() {
        return updated;
    }
}
