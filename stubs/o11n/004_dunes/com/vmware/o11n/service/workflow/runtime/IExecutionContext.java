// Stand-in for the workflow engine's context of one run; identified by its token id.
package com.vmware.o11n.service.workflow.runtime;

public interface IExecutionContext {
    String getExecutionIdentifier();
}
