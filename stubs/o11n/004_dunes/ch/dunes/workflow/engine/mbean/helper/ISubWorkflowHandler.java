// Stand-in for the workflow engine's handler of a running sub-workflow.
package ch.dunes.workflow.engine.mbean.helper;

public interface ISubWorkflowHandler {
    void terminate();
}
