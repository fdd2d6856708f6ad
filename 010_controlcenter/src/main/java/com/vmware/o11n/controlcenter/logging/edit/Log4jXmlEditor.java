/*
 * Creates Log4jEditSession objects for editing the log4j XML; newSession may throw IOException.
 */
package com.vmware.o11n.controlcenter.logging.edit;

import java.io.IOException;

public interface Log4jXmlEditor {
    public Log4jEditSession newSession() throws IOException;
}
