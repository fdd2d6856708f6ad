/*
 * Contract for a log-event server: port and buffer settings, then windowed reads.
 */
package com.vmware.o11n.controlcenter.logging.server;

public interface LogServer {
    void setPort(int port);
    void setMaxBufferSize(int maxBufferSize);
    LogStream getStream(int since, int maxCount);
    LogStream getTail(int maxCount);
}
