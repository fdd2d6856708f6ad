package ch.dunes.model.workflow;

/**
 * A decision made by running another object (reference) and testing its result (condition).
 */
public class WorkflowItemDecisionActivity extends WorkflowItem
{
	private static final long serialVersionUID = 1L;

	public String altOutName;
	public ReferenceElement<?> referenceElement;
	public ConditionElement conditionElement;


	public WorkflowItemDecisionActivity(String name)
	{
		super(name);
	}


	public String getAltOutName()
	{
		return altOutName;
	}


	public ReferenceElement<?> getReferenceElement()
	{
		return referenceElement;
	}


	public ConditionElement getConditionElement()
	{
		return conditionElement;
	}
}
