// Stand-in for the workflow debugger of the engine.
package com.vmware.o11n.service.workflow.runtime;

public interface IDebugger {
}
