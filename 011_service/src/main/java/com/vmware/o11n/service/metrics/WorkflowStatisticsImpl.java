/*
 * Tracks one ExecutionEntry for each active workflow token id. update creates or refreshes an
 * entry, and markExecutionCompleted removes it. As a CachedGauge, getValue returns a map grouping
 * the entries by state, which loadValue rebuilds at most once per timeout. Resource tracking calls
 * (start, end, snapshot, token size) find the entry by token id and pass the work on to it. Calls
 * for unknown ids are ignored, except start, which creates the entry first.
 */
package com.vmware.o11n.service.metrics;

import ch.dunes.model.workflow.WorkflowToken;

import com.codahale.metrics.CachedGauge;
import com.codahale.metrics.Clock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class WorkflowStatisticsImpl extends CachedGauge<Map<String, ExecutionSet>> implements WorkflowStatistics {
    /**
     * Keyed by token id. The concurrent map lets the updater thread iterate it while workflow
     * threads add and remove entries.
     */
    private final Map<String, ExecutionEntry> workflowStates = new ConcurrentHashMap<>();

    protected WorkflowStatisticsImpl(Clock clock, long timeout, TimeUnit timeoutUnit) {
        // For example, a timeout of 10 seconds means getValue recomputes the grouping at most once
        // every 10 seconds and otherwise returns the cached map.
        super(clock, timeout, timeoutUnit);
    }

    @Override
    public void update(WorkflowToken workflowToken) {
        String tokenId = workflowToken.getId();
        ExecutionEntry entry = workflowStates.get(tokenId);
        // An existing entry is updated in place. Otherwise a new entry is built from the token and
        // stored under its id.
        if (entry != null) {
            entry.update(workflowToken);
        } else {
            entry = new ExecutionEntry(workflowToken);
            workflowStates.put(tokenId, entry);
        }
    }

    @Override
    public void markExecutionCompleted(String tokenId) {
        // Removing an unknown id does nothing.
        workflowStates.remove(tokenId);
    }

    @Override
    public Map<String, ExecutionSet> getWorkflowStates() {
        // The map can be up to one cache timeout out of date.
        return getValue();
    }

    private List<ExecutionEntry> newList() {
        return new ArrayList<>(100);
    }

    @Override
    protected Map<String, ExecutionSet> loadValue() {
        List<ExecutionEntry> running = newList();
        List<ExecutionEntry> suspended = newList();
        List<ExecutionEntry> interaction = newList();
        // group the current entries by workflow state while holding the map's lock
        synchronized (workflowStates) {
            for (Iterator<ExecutionEntry> iterator = workflowStates.values().iterator(); iterator.hasNext();) {
                ExecutionEntry entry = iterator.next();
                String state = entry.getState();
                // States are compared with ==, so an entry is counted only when its state is the
                // same String instance as one of these literals. Entries in any other state are
                // left out of all three groups.
                if (state == "running") {
                    running.add(entry);
                } else if (state == "waiting-signal") {
                    suspended.add(entry);
                } else if (state == "waiting") {
                    interaction.add(entry);
                }
            }
        }
        // The map always holds all three keys, possibly with empty sets, so a lookup by one of
        // these states never returns null.
        Map<String, ExecutionSet> result = new HashMap<>(3);
        result.put("running", new ExecutionSet(Collections.unmodifiableList(running)));
        result.put("waiting-signal", new ExecutionSet(Collections.unmodifiableList(suspended)));
        result.put("waiting", new ExecutionSet(Collections.unmodifiableList(interaction)));
        return Collections.unmodifiableMap(result);
    }

    public void startResourceUsageTracking(WorkflowToken workflowToken, Thread thread) {
        // first update it -> this will create it if it does not exist yet
        update(workflowToken);
        String tokenId = workflowToken.getId();
        ExecutionEntry entry = workflowStates.get(tokenId);
        if (entry != null) {
            entry.startResourceTracking(thread);
        }
    }

    public void endResourceUsageTracking(WorkflowToken workflowToken, Thread thread) {
        String tokenId = workflowToken.getId();
        ExecutionEntry entry = workflowStates.get(tokenId);
        if (entry != null) {
            // If the token was already marked completed, its entry is gone and the end call is
            // ignored.
            entry.endResourceTracking(thread);
        }
    }

    @Override
    public void snapshotResourceUsageTracking() {
        // Iteration is weakly consistent, so entries added or removed during a pass may or may not
        // be snapshotted.
        for (ExecutionEntry entry : workflowStates.values()) {
            entry.snapshotResourceUsageTracking();
        }
    }

    @Override
    public void updateTokenSize(String workflowTokenId, long size) {
        ExecutionEntry entry = workflowStates.get(workflowTokenId);
        // The size is recorded only for a token that is still tracked.
        if (entry != null) {
            entry.updateTokenSize(size);
        }
    }
}
