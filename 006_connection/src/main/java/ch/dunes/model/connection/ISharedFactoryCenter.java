/*
 * Contract for a registry of shared factory clients keyed by name. Callers get a client for a user
 * token or a session id, count the uses of a name with retain and release, and replace or drop the
 * client held under a name.
 */
package ch.dunes.model.connection;

import ch.dunes.util.DunesServerException;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;

import javax.security.auth.login.LoginException;

public interface ISharedFactoryCenter {
	void retainFactoryName(String factoryName);

	void releaseFactoryName(String factoryName);

	SharedVSOFactoryClient findFactory(IUserToken user, AccessPointType accessType) throws DunesServerException,
	        LoginException;

	SharedVSOFactoryClient findFactory(IUserToken user, AccessPointType accessType, boolean withJms,
	        boolean withCaching) throws DunesServerException, LoginException;

	public SharedVSOFactoryClient findFactory(String sessionId, AccessPointType accessPointType, boolean withJms,
	        boolean withCaching) throws DunesServerException, LoginException;

	void rebindFactory(String factoryName, SharedVSOFactoryClient sharedFactoryClient);

	void unbindFactory(String factoryName);
}
