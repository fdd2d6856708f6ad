package ch.dunes.model.debugger;

import java.io.Serializable;

/**
 * Options of a workflow debug run.
 */
public class DebugOptions implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean debugEnabled;

	public boolean isDebugEnabled()
	{
		return debugEnabled;
	}
}
