/*
 * Serializable record for one note: the position and size of its box on the schema, its colour
 * string and its text. Fields are public and have getters but no setters, so callers assign them
 * directly.
 */
package ch.dunes.model.workflow;

import java.io.Serializable;

/**
 * A text note placed on the workflow schema.
 */
public class WorkflowNote implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int graphX;
	public int graphY;
	public int graphWidth;
	public int graphHeight;
	public String itemColor;
	public String text;


	public int getGraphX()
	{
		return graphX;
	}


	public int getGraphY()
	{
		return graphY;
	}


	public int getGraphWidth()
	{
		return graphWidth;
	}


	public int getGraphHeight()
	{
		return graphHeight;
	}


	public String getItemColor()
	{
		return itemColor;
	}


	public String getText()
	{
		return text;
	}
}
