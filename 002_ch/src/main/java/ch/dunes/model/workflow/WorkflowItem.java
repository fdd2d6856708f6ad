package ch.dunes.model.workflow;

import java.io.Serializable;
import java.util.List;

/**
 * An item of a workflow schema: its name, the items it leads to (out, error), its bindings and
 * its place on the schema.
 */
public abstract class WorkflowItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String name;
	public String displayName;
	public String description;
	public String itemColor;
	public String prototypeId;
	/** next item */
	public String outName;
	/** item run on error */
	public String catchName;
	public String contentMode;
	public String businessStatusChange;
	/** binding receiving the error */
	public String exceptionBindingName;
	public double graphX;
	public double graphY;
	public List<BindingElement> inBinding;
	public List<BindingElement> outBinding;


	protected WorkflowItem(String name)
	{
		this.name = name;
	}


	public String getName()
	{
		return name;
	}


	public String getDisplayName()
	{
		return displayName;
	}


	public String getDescription()
	{
		return description;
	}


	public String getItemColor()
	{
		return itemColor;
	}


	public String getPrototypeId()
	{
		return prototypeId;
	}


	public String getOutName()
	{
		return outName;
	}


	public String getCatchName()
	{
		return catchName;
	}


	public String getContentMode()
	{
		return contentMode;
	}


	public String getBusinessStatusChange()
	{
		return businessStatusChange;
	}


	public String getExceptionBindingName()
	{
		return exceptionBindingName;
	}


	public double getGraphX()
	{
		return graphX;
	}


	public double getGraphY()
	{
		return graphY;
	}


	public List<BindingElement> getInBinding()
	{
		return inBinding;
	}


	public List<BindingElement> getOutBinding()
	{
		return outBinding;
	}
}
