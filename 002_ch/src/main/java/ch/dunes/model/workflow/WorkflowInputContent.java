package ch.dunes.model.workflow;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IDunesObjectContent;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.Presentation;

import java.util.List;

/**
 * What a user interaction shows and asks for: current attribute values, the parameters to fill
 * in and their presentation; stored as XML (sensitive values encrypted).
 */
public class WorkflowInputContent extends DunesObject implements IDunesObjectContent
{
	private static final long serialVersionUID = 1L;

	public List<WorkflowTokenAttribute> attributes;
	public List<ScriptModuleParameter> parameters;
	public Presentation presentation;
	private String workflowInputId;
	private String xmlContent;


	public WorkflowInputContent(String id)
	{
		super(id);
	}


	public WorkflowInputContent(IObjectFactory factory, String id)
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
		return "WorkflowInputContent";
	}


	public String getWorkflowInputId()
	{
		return workflowInputId;
	}


	public void setWorkflowInputId(String value)
	{
		workflowInputId = value;
	}


	public String getXmlContent()
	{
		return xmlContent;
	}


	public void setXmlContent(String value)
	{
		xmlContent = value;
	}


	/**
	 * Writes attributes, parameters and presentation into the stored XML, encrypting sensitive
	 * values.
	 */
	public void storeXml()
	{
		xmlContent = new XmlWorkflowInputContentWriter(true).writeAsXml(this);
	}
}
