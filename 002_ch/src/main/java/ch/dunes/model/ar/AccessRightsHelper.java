package ch.dunes.model.ar;

import ch.dunes.model.ModelObjectHandle;

/**
 * Access-rights rules that do not depend on stored entries.
 */
public class AccessRightsHelper
{
	/**
	 * True when the required rights leave nothing to check: an empty set of rights characters
	 * passes on any object.
	 */
	public static boolean hasPassthroughRights(ModelObjectHandle handle, char[] rights)
	{
		return rights == null || rights.length == 0;
	}
}
