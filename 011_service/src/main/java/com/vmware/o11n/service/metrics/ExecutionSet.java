package com.vmware.o11n.service.metrics;

import java.io.Serializable;
import java.util.List;

/**
 * The workflow runs in one state. Serializable, as the workflow gauges hand it to JMX clients.
 */
public class ExecutionSet implements Serializable {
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
