package ch.dunes.model.ejb.client.sessions;

import ch.dunes.model.webcontrol.IVSOWebControlFactory;

/**
 * Interface for an object that constructs the WebControls for the UI.
 */
public interface VSOWebControlFactory extends IVSOWebControlFactory
{
}
