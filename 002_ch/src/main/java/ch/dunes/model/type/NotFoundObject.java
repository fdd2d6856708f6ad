package ch.dunes.model.type;

import java.io.Serializable;

/**
 * Stands for an object whose lookup failed; keeps the original string so it can be written back
 * unchanged.
 */
public class NotFoundObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final String type;
	private final String originalStringRepresentation;


	public NotFoundObject(String type, String originalStringRepresentation)
	{
		this.type = type;
		this.originalStringRepresentation = originalStringRepresentation;
	}


	public String getOriginalStringRepresentation()
	{
		return originalStringRepresentation;
	}
}
