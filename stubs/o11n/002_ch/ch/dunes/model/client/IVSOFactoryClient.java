// Stand-in for the client-side connection to the server's object factory: the factory as reached from a client.
package ch.dunes.model.client;

import ch.dunes.model.IVSOFactory;

public interface IVSOFactoryClient extends IVSOFactory
{
}
