// Stand-in for the server's LogInsight appender: log4j's SyslogAppender with the params the control center writes into
// log4j.xml (Host, as host or host:port, default port 514; Protocol UDP or TCP; Facility; Threshold). Over UDP log4j
// sends each event as a datagram; over TCP each event is one line "<priority>message" on a kept connection.
package com.vmware.o11n.host;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.net.SyslogAppender;
import org.apache.log4j.spi.LoggingEvent;

public class LogInsightAppender extends SyslogAppender {
    private String protocol = "UDP";
    private Socket socket;
    private Writer tcp;

    public void setHost(String host) {
        setSyslogHost(host);
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public synchronized void append(LoggingEvent event) {
        if (!"TCP".equalsIgnoreCase(protocol)) {
            super.append(event);
            return;
        }
        try {
            if (tcp == null) {
                String host = getSyslogHost();
                int colon = host.lastIndexOf(':');
                socket = colon < 0 ? new Socket(host, 514) : new Socket(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
                tcp = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            }
            String message = layout.format(event);
            tcp.write("<" + (getFacility(getFacility()) | event.getLevel().getSyslogEquivalent()) + ">" + message
                    + (message.endsWith("\n") ? "" : "\n"));
            tcp.flush();
        } catch (IOException e) {
            errorHandler.error("Cannot send to syslog host " + getSyslogHost() + " over TCP: " + e);
            disconnect();
        }
    }

    @Override
    public synchronized void close() {
        super.close();
        disconnect();
    }

    private void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already gone
        }
        socket = null;
        tcp = null;
    }
}
