/*
 * Finds a script module by its category and action names, possibly failing remotely.
 */
package ch.dunes.model.dunes;

import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

public interface IDunesObjectFinder
{
	Object getScriptModule(String categoryName, String actionName) throws RemoteException, DunesServerException;
}
