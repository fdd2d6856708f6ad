package com.vmware.o11n.controlcenter.logging.server;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.Socket;

import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the serialized log4j events a socket appender sends over one connection and hands each
 * to onEvent, until the peer closes the connection. Only the classes an event is made of are read.
 */
public abstract class SocketNode implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(SocketNode.class);

    private static final ObjectInputFilter EVENT_CLASSES = ObjectInputFilter.Config.createFilter(
            "org.apache.log4j.spi.LoggingEvent;org.apache.log4j.spi.LocationInfo;"
                    + "org.apache.log4j.spi.ThrowableInformation;java.util.Hashtable;java.util.Map$Entry;java.lang.*;!*");

    private final Socket socket;

    public SocketNode(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        try (Socket s = socket;
                ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()))) {
            in.setObjectInputFilter(EVENT_CLASSES);
            while (true) {
                onEvent((LoggingEvent) in.readObject());
            }
        }
        catch (EOFException e) {
            log.debug("logging client closed the connection");
        }
        catch (Exception e) {
            log.debug("cannot read logging events", e);
        }
    }

    protected abstract void onEvent(LoggingEvent event);
}
