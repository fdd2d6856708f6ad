package com.vmware.o11n.service.metrics;

import java.util.List;

/**
 * The workflow runs in one state.
 */
public class ExecutionSet {
    private final List<ExecutionEntry> executions;

    public ExecutionSet(List<ExecutionEntry> executions) {
        this.executions = executions;
    }

    public int getCount() {
        return executions.size();
    }

    public List<ExecutionEntry> getExecutions() {
        return executions;
    }
}
