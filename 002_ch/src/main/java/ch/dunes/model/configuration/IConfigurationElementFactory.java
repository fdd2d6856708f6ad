/*
 * Factory reached remotely for configuration elements: it fetches an element's folder or content
 * and stores an element together with its content. Each call may throw RemoteException or
 * DunesServerException.
 */
package ch.dunes.model.configuration;

import ch.dunes.model.IObjectFactory;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

/**
 * Loads and stores configuration elements' folders and contents.
 */
public interface IConfigurationElementFactory extends IObjectFactory
{
	ConfigurationElementCategory getConfigurationElementCategory(ConfigurationElement element) throws RemoteException, DunesServerException;

	ConfigurationElementContent getConfigurationElementContent(ConfigurationElement element) throws RemoteException, DunesServerException;

	void updateConfigurationElementWithContent(ConfigurationElement element, ConfigurationElementContent content) throws RemoteException, DunesServerException;
}
