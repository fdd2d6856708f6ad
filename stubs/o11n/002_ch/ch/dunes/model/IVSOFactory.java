// Stand-in for the server's object-factory facade: looks up model and plug-in objects by type and id, and holds registered objects.
package ch.dunes.model;

import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

public interface IVSOFactory extends IObjectFactory
{
	Object findForId(String type, String id, ConvertorContext context) throws RemoteException, DunesServerException;

	void registerObject(DunesObject object) throws AlreadyRegisteredException;
}
