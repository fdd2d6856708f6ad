package ch.dunes.model;

import java.io.Serializable;

/**
 * A typed value in its string form, as passed to and returned from server actions.
 */
public class StringRepresentation implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String type;
	private final String value;

	public StringRepresentation(String type, String value)
	{
		this.type = type;
		this.value = value;
	}

	public String getType()
	{
		return type;
	}

	public String getValue()
	{
		return value;
	}
}
