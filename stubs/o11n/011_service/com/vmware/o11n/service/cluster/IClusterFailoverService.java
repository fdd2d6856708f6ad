// Stand-in for the cluster fail-over service of the host: the user interactions whose node is gone.
package com.vmware.o11n.service.cluster;

import ch.dunes.model.workflow.WorkflowInput;

import java.util.Collection;

public interface IClusterFailoverService {
    Collection<WorkflowInput> getWorkflowInputsOrphaned();
}
