package ch.dunes.model.workflow;

import java.io.Serializable;

/**
 * One test of a condition or switch item: variable, its type, comparator, the value compared
 * with, and a label.
 */
public class ConditionElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String variable;
	public String type;
	public String comparator;
	public String comparison;
	public String conditionLabel;


	public String getVariable()
	{
		return variable;
	}


	public String getType()
	{
		return type;
	}


	public String getComparator()
	{
		return comparator;
	}


	public String getComparison()
	{
		return comparison;
	}


	public String getConditionLabel()
	{
		return conditionLabel;
	}
}
