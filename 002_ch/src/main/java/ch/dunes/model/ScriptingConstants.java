package ch.dunes.model;

public final class ScriptingConstants
{
	/** version of the scripting API written into exported documents (api-version) */
	public static final String SCRIPTING_VERSION = "1.0";


	private ScriptingConstants()
	{
	}


	public static String getScriptingVersion()
	{
		return SCRIPTING_VERSION;
	}
}
