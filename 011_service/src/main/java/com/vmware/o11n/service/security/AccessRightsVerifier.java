/*
 * Answers access questions about one object handle for one user token: whether a given action is
 * allowed, whether the user owns the object, and the complete set of rights to hand to a client.
 */
package com.vmware.o11n.service.security;

import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ar.ClientObjectAccessRights;

import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.auth.IVcoUserToken;

/**
 * Decides what a user may do with an object.
 */
public interface AccessRightsVerifier {
    boolean hasRights(ModelObjectHandle handle, IVcoUserToken userToken, AccessRightsActions action);

    boolean isOwner(ModelObjectHandle handle, IVcoUserToken userToken);

    ClientObjectAccessRights collectAccessRights(ModelObjectHandle handle, IVcoUserToken userToken);
}
