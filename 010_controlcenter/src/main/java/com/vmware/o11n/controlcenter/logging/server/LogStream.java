/*
 * A read window of log events with its start and next positions.
 */
package com.vmware.o11n.controlcenter.logging.server;

import java.util.List;

import org.apache.log4j.spi.LoggingEvent;

public interface LogStream {
    int getNext();
    int getFrom();
    List<LoggingEvent> get();
}
