package ch.dunes.model.workflow;

import java.io.Serializable;

/**
 * A chain of object ids written "id1/id2/id3", outermost first (e.g. the workflow execution stack
 * of a token: root workflow first).
 */
public class IdStack implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final char SEPARATOR = '/';

	private final String stack;

	public IdStack(String stack)
	{
		if (stack == null) {
			throw new IllegalArgumentException("Id stack is null");
		}
		this.stack = stack;
	}

	public String getFirstStackId()
	{
		int index = stack.indexOf(SEPARATOR);
		return index < 0 ? stack : stack.substring(0, index);
	}

	@Override
	public String toString()
	{
		return stack;
	}
}
