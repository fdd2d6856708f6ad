package ch.dunes.model.workflow;

/**
 * Model object type registered for dunes URI conversion under "WorkflowCategory".
 */
public class WorkflowCategory
{
}
