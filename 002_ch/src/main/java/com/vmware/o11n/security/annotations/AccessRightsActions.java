package com.vmware.o11n.security.annotations;

/**
 * Actions checked against an object's access rights. Each action is granted by any of its rights
 * characters in an access-rights entry: r (view), i (inspect), x (execute), c (edit), a (admin).
 */
public enum AccessRightsActions
{
	None(new char[0]),
	View(new char[] { 'r' }),
	Inspect(new char[] { 'i' }),
	Execute(new char[] { 'x' }),
	Edit(new char[] { 'c' }),
	Admin(new char[] { 'a' });

	private final char[] rights;


	private AccessRightsActions(char[] rights)
	{
		this.rights = rights;
	}


	public char[] getRights()
	{
		return rights.clone();
	}
}
