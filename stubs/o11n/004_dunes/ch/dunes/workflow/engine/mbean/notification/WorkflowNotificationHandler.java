// Stand-in for the workflow engine's notifier of workflow run changes.
package ch.dunes.workflow.engine.mbean.notification;

public interface WorkflowNotificationHandler {
}
