package com.vmware.o11n.service.metrics;

import ch.dunes.model.workflow.WorkflowToken;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;

/**
 * One live workflow run: its state, the size of its stored content and the CPU time its threads
 * used. CPU time of a thread counts from startResourceTracking; snapshots add the time used since
 * the previous snapshot, so the total also grows while the run is still going.
 */
public class ExecutionEntry implements Serializable {
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    private final String tokenId;
    private String workflowName;
    private String state;
    private long tokenSize;
    private long cpuTimeNanos;
    /** thread id -> CPU time of the thread already counted */
    private final Map<Long, Long> trackedThreads = new HashMap<Long, Long>();

    public ExecutionEntry(WorkflowToken token) {
        this.tokenId = token.getId();
        update(token);
    }

    /**
     * The state is kept interned, so it is identical to the state literals used for grouping.
     */
    public synchronized void update(WorkflowToken token) {
        this.workflowName = token.getName();
        this.state = token.getGlobalState() == null ? null : token.getGlobalState().intern();
    }

    public synchronized void startResourceTracking(Thread thread) {
        trackedThreads.put(thread.getId(), cpuTime(thread.getId()));
    }

    public synchronized void endResourceTracking(Thread thread) {
        count(thread.getId());
        trackedThreads.remove(thread.getId());
    }

    public synchronized void snapshotResourceUsageTracking() {
        for (Long threadId : trackedThreads.keySet()) {
            count(threadId);
        }
    }

    public synchronized void updateTokenSize(long size) {
        this.tokenSize = size;
    }

    private void count(long threadId) {
        Long counted = trackedThreads.get(threadId);
        long now = cpuTime(threadId);
        if (counted != null && now >= counted) {
            cpuTimeNanos += now - counted;
            trackedThreads.put(threadId, now);
        }
    }

    /**
     * -1 when the JVM does not measure thread CPU time or the thread is gone.
     */
    private static long cpuTime(long threadId) {
        try {
            return THREADS.getThreadCpuTime(threadId);
        } catch (UnsupportedOperationException e) {
            return -1;
        }
    }

    public String getTokenId() {
        return tokenId;
    }

    public synchronized String getWorkflowName() {
        return workflowName;
    }

    public synchronized String getState() {
        return state;
    }

    public synchronized long getTokenSize() {
        return tokenSize;
    }

    public synchronized long getCpuTimeMillis() {
        return cpuTimeNanos / 1000000L;
    }
}
