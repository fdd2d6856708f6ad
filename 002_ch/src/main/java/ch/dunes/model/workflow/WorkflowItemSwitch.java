package ch.dunes.model.workflow;

import java.util.List;

/**
 * Goes to the item of the first condition element that holds.
 */
public class WorkflowItemSwitch extends WorkflowItem
{
	private static final long serialVersionUID = 1L;

	public List<ConditionElement> conditions;


	public WorkflowItemSwitch(String name)
	{
		super(name);
	}


	public List<ConditionElement> getConditions()
	{
		return conditions;
	}
}
