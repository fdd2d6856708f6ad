/*
 * Holds an action's script text as its own object, with an owner string beside it. It shares the
 * action's id, and its parent handle points back at the action through that id.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;

/**
 * Script of an action; its id is the action's id.
 */
public class ScriptModuleContent extends DunesObject implements IDunesObjectContent
{
	private static final long serialVersionUID = 1L;

	public String script;
	public String obfuscationOwner;


	public ScriptModuleContent(IObjectFactory factory, String id)
	{
		super(factory, id);
	}


	/** contents carry no name of their own */
	@Override
	public String getName()
	{
		return null;
	}


	@Override
	public String getDunesObjectName()
	{
		return "ScriptModuleContent";
	}


	@Override
	public ModelObjectHandle getParentObjectHandle()
	{
		// This content's own id is used as the action's id, which holds only because both objects
		// carry the same id.
		return new ModelObjectHandle(ScriptModule.OBJECT_NAME, getId());
	}


	public String getScript()
	{
		return script;
	}


	public void setScript(String value)
	{
		script = value;
	}


	public String getObfuscationOwner()
	{
		return obfuscationOwner;
	}


	public void setObfuscationOwner(String value)
	{
		obfuscationOwner = value;
	}
}
