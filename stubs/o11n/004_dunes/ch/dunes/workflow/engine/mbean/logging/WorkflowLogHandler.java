// Stand-in for the workflow engine's writer of workflow run logs.
package ch.dunes.workflow.engine.mbean.logging;

public interface WorkflowLogHandler {
}
