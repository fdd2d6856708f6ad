/*
 * Lets an object hold its separately stored content: get or set it, load it through a factory, or
 * save it.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

public interface IDunesObjectContentHolder
{
	IDunesObjectContent getDunesObjectContent();

	void setDunesObjectContent(IDunesObjectContent content);

	void loadContent(IObjectFactory factory);

	void saveContent() throws RemoteException, DunesServerException;
}
