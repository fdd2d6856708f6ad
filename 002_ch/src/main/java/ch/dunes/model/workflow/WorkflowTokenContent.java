package ch.dunes.model.workflow;

import ch.dunes.model.dunes.IDunesObjectContent;

import java.io.Serializable;

/**
 * The attribute stacks of a workflow token as XML. Sensitive values inside the XML are already
 * encrypted one by one when the stacks are written (WorkflowTokenHelper), so the stored
 * ("encrypted") form and the XML are the same text.
 */
public class WorkflowTokenContent implements IDunesObjectContent, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String id;
	private String workflowTokenId;
	private String xmlAttributeStacks;

	public WorkflowTokenContent(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public String getWorkflowTokenId()
	{
		return workflowTokenId;
	}

	public void setWorkflowTokenId(String workflowTokenId)
	{
		this.workflowTokenId = workflowTokenId;
	}

	public String getXmlAttributeStacks()
	{
		return xmlAttributeStacks;
	}

	public void setXmlAttributeStacks(String xmlAttributeStacks)
	{
		this.xmlAttributeStacks = xmlAttributeStacks;
	}

	public String getEncryptedXmlAttributeStacks()
	{
		return xmlAttributeStacks;
	}

	public void setEncryptedXmlAttributeStacks(String encrypted)
	{
		this.xmlAttributeStacks = encrypted;
	}
}
