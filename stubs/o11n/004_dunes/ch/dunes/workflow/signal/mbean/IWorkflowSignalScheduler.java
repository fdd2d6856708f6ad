// Stand-in for the workflow engine's scheduler of waiting workflows (timers and signals).
package ch.dunes.workflow.signal.mbean;

public interface IWorkflowSignalScheduler {
}
