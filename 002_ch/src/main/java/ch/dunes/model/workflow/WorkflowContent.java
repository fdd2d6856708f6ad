package ch.dunes.model.workflow;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IDunesObjectContent;

/**
 * Stored XML of a workflow (see XmlWorkflowContentWriter); its id is the workflow's id.
 */
public class WorkflowContent extends DunesObject implements IDunesObjectContent
{
	private static final long serialVersionUID = 1L;

	public String xmlContent;


	public WorkflowContent(IObjectFactory factory, String id)
	{
		super(factory, id);
	}


	/** contents carry no name of their own */
	@Override
	public String getName()
	{
		return null;
	}


	@Override
	public String getDunesObjectName()
	{
		return "WorkflowContent";
	}


	public String getXmlContent()
	{
		return xmlContent;
	}


	public void setXmlContent(String value)
	{
		xmlContent = value;
	}
}
