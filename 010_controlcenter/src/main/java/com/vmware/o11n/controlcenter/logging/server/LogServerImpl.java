/*
 * Receives log4j events over localhost TCP connections and keeps the newest ones in a fixed-size
 * circular buffer for readers to page through. afterPropertiesSet creates the buffer. When bind is
 * set, it also opens the server socket, with an accept loop on its own thread that starts one
 * SocketNode worker thread per connection. Workers forward events to onEvent, which appends the
 * event and advances the shared counter under the buffer's lock. getStream and getTail hand the
 * buffer and the counter's current value to a LogStreamImpl.
 */
package com.vmware.o11n.controlcenter.logging.server;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class LogServerImpl implements InitializingBean, LogServer, DisposableBean {
    
    private static final Logger log = LoggerFactory.getLogger(LogServerImpl.class);
    
    private int port = 8238;
    private int maxBufferSize = 1000;
    
    private Buffer eventBuffer;
    /**
     * Sequence number of the newest event, -1 while none has arrived; after 100 events it is 99.
     */
    private AtomicInteger globalCounter = new AtomicInteger(-1);
    private ServerSocket serverSocket;
    private boolean bind = true;
    
    @Override
    public void afterPropertiesSet() throws Exception {
        // Capacity is fixed here, so setMaxBufferSize must be called before this; once the buffer
        // is full, each new event evicts the oldest one.
        eventBuffer = new CircularFifoBuffer(maxBufferSize);
        if (bind) {
            serverSocket = new ServerSocket(port, 3, InetAddress.getByName("localhost"));
            new Thread(new Runnable() {
                public void run() {
                    // Closing the socket in destroy makes accept throw; the catch logs it and this
                    // check then ends the loop.
                    while (!serverSocket.isClosed()) {
                        try {
                            Socket socket = serverSocket.accept();
                            SocketNode worker = new SocketNode(socket) {
                                @Override
                                protected void onEvent(LoggingEvent event) {
                                    LogServerImpl.this.onEvent(event);
                                }
                            };
                            new Thread(worker, "Logging acceptor thread" + socket.getLocalPort())
                                    .start();
                        }
                        catch (Exception e) {
                            log.debug("cannot connect", e);
                        }
                    }
                }
            }, "Logging server thread").start();
        }
    }
    
    public void onEvent(LoggingEvent event) {
        synchronized (eventBuffer) {
            eventBuffer.add(event);
            globalCounter.incrementAndGet();
        }
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }
    
    @Override
    public void setMaxBufferSize(int maxBufferSize) {
        this.maxBufferSize = maxBufferSize;
    }
    
    @Override
    public LogStream getStream(int since, int maxCount) {
        return new LogStreamImpl(eventBuffer, since, maxCount, globalCounter.get(),
                maxBufferSize);
    }
    
    @Override
    public LogStream getTail(int maxCount) {
        // Starts at the maxCount newest events: with the counter at 99 and maxCount 10, since is
        // 90, giving events 90 to 99; with fewer events than maxCount, since clamps to 0.
        int since = globalCounter.get() + 1 - maxCount;
        if (since < 0) {
            since = 0;
        }
        return getStream(since, maxCount);
    }

    @Override
    public void destroy() throws Exception {
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    public boolean isBind() {
        return bind;
    }

    public void setBind(boolean bind) {
        this.bind = bind;
    }
}
