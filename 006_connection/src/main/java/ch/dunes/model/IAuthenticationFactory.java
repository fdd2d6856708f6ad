package ch.dunes.model;

import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.users.VSOUser;

import java.rmi.RemoteException;

/**
 * Server-side ownership check of a model object.
 */
public interface IAuthenticationFactory {
    boolean isOwnedByUser(IAccessRightsOwner target, VSOUser user) throws RemoteException;
}
