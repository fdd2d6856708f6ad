/*
 * Holds one sub-workflow token's attribute stacks as an XML string, linked to its SubWorkflowToken
 * through subWorkflowTokenId. It is not a DunesObject, so it has no factory.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.dunes.IDunesObjectContent;

import java.io.Serializable;

/**
 * The attribute stacks of a sub-workflow token as XML.
 */
public class SubWorkflowTokenContent implements IDunesObjectContent, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The id is fixed at construction, while the link to the token is set separately.
	 */
	private final String id;
	private String subWorkflowTokenId;
	private String xmlAttributeStacks;

	public SubWorkflowTokenContent(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public String getSubWorkflowTokenId()
	{
		return subWorkflowTokenId;
	}

	public void setSubWorkflowTokenId(String subWorkflowTokenId)
	{
		this.subWorkflowTokenId = subWorkflowTokenId;
	}

	public String getXmlAttributeStacks()
	{
		return xmlAttributeStacks;
	}

	public void setXmlAttributeStacks(String xmlAttributeStacks)
	{
		this.xmlAttributeStacks = xmlAttributeStacks;
	}
}
