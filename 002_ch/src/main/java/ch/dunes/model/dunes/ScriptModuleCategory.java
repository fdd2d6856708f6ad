package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Module (category) grouping actions under a name such as "net".
 */
public class ScriptModuleCategory extends DunesObject
{
	private static final long serialVersionUID = 1L;

	public String name;
	public List<ScriptModule> scriptModules = new ArrayList<ScriptModule>();


	public ScriptModuleCategory(IObjectFactory factory, String id)
	{
		super(factory, id);
	}


	@Override
	public String getName()
	{
		return name;
	}


	@Override
	public String getDunesObjectName()
	{
		return "ScriptModuleCategory";
	}


	/**
	 * The first action of this module with exactly this name, or null.
	 */
	public ScriptModule getScriptModuleWithName(String aName)
	{
		for (ScriptModule sm : scriptModules)
		{
			if (aName.equals(sm.getName()))
			{
				return sm;
			}
		}
		return null;
	}
}
