package ch.dunes.model.workflow;

import java.util.List;

/**
 * A decision made from condition elements, combined by the comparator (0: all must hold, 1: any).
 */
public class WorkflowItemGenericCondition extends WorkflowItem
{
	private static final long serialVersionUID = 1L;

	public String altOutName;
	public int comparator;
	public List<ConditionElement> conditions;


	public WorkflowItemGenericCondition(String name)
	{
		super(name);
	}


	public String getAltOutName()
	{
		return altOutName;
	}


	public int getComparator()
	{
		return comparator;
	}


	public List<ConditionElement> getConditions()
	{
		return conditions;
	}
}
