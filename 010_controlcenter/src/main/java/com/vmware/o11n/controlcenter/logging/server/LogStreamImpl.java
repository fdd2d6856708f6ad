/*
 * Computes, once and lazily, the slice of the shared event buffer that a reader asked for. It maps
 * global sequence numbers to positions in the buffer, which holds at most the newest maxBufferSize
 * events. get() caches its list and sets from and next, which the getters expose only after that.
 */
package com.vmware.o11n.controlcenter.logging.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.Buffer;
import org.apache.log4j.spi.LoggingEvent;

public class LogStreamImpl implements LogStream {
    
    private Buffer eventBuffer;
    private int since;
    private int maxCount;
    private int global;
    private int maxBufferSize;
    private int from;
    private int next;
    private List<LoggingEvent> events;
    
    public LogStreamImpl(Buffer eventBuffer, int since, int maxCount, int global,
            int maxBufferSize) {
        super();
        this.eventBuffer = eventBuffer;
        this.since = since;
        this.maxCount = maxCount;
        this.global = global;
        this.maxBufferSize = maxBufferSize;
    }
    
    @Override
    public List<LoggingEvent> get() {
        if (events != null) {
            return events;
        }
        int s;
        // if server was just started
        if (global == -1) {
            s = 0;
            from = 0;
        }
        // if client requested logs from the future
        else if (since > global) {
            s = 0;
            from = global + 1;
            next = global + 1;
        }
        // client is way behind and should start from oldest in buffer
        else if (global - since >= maxBufferSize) {
            s = 0;
            from = global - maxBufferSize + 1;
        }
        // global has been wrapped
        else if (global >= maxBufferSize) {
            // The oldest buffered event is global - maxBufferSize + 1, so this is since's offset
            // from it: size 1000, global 1500 and since 1200 give 699.
            s = (maxBufferSize - (global - since) - 1);
            from = since;
        }
        else {
            // Nothing has been evicted yet, so the offset equals since.
            s = since % maxBufferSize;
            from = since;
        }
        List<LoggingEvent> res = new ArrayList<LoggingEvent>();
        // With no events yet (global -1), a non-negative since also returns here, leaving next at
        // 0.
        if (since > global) {
            events = res;
            return res;
        }
        int i;
        synchronized (eventBuffer) {
            i = s;
            Iterator it = eventBuffer.iterator();
            while (it.hasNext() && i > 0) {
                i--;
                it.next();
            }
            for (i = 0; it.hasNext() && i < maxCount; i++) {
                res.add((LoggingEvent) it.next());
            }
        }
        // next is the since a reader passes for the following page: from 501 with 100 events
        // copied gives 601.
        next = from + i;
        events = res;
        return res;
    }
    
    @Override
    public int getFrom() {
        if (events == null) {
            throw new IllegalStateException("must call get() first");
        }
        return from;
    }

    @Override
    public int getNext() {
        if (events == null) {
            throw new IllegalStateException("must call get() first");
        }
        return next;
    }
}
