package ch.dunes.model.type;

import java.io.Serializable;

/**
 * Where a value conversion runs: inside the server or in a remote client.
 */
public class ConvertorContext implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum Mode
	{
		Server, Remote
	}

	public static final ConvertorContext REMOTE_CONTEXT = new ConvertorContext(Mode.Remote);

	private final Mode mode;


	public ConvertorContext(Mode mode)
	{
		this.mode = mode;
	}


	public Mode getMode()
	{
		return mode;
	}
}
