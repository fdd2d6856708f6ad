// Stand-in for the server's factory facade for actions, policies and version histories: loads and stores them.
package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

public interface IDunesObjectFactory extends IObjectFactory
{
	ScriptModuleCategory getScriptModuleCategory(ScriptModule scriptModule) throws RemoteException, DunesServerException;

	ScriptModuleContent getScriptModuleContent(ScriptModule scriptModule) throws RemoteException, DunesServerException;

	void updateScriptModuleWithContent(ScriptModule scriptModule, ScriptModuleContent content) throws RemoteException, DunesServerException;

	void updatePolicyWithContent(PolicyGeneric policy, PolicyContent content) throws RemoteException, DunesServerException;

	VersionHistory getVersionHistory(String dunesObjectId) throws RemoteException, DunesServerException;

	String getVersionHistoryItemContent(String dunesObjectId, String version) throws RemoteException, DunesServerException;
}
