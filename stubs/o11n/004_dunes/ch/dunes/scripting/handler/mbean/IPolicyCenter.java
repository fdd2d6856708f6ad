// Stand-in for the policy engine's control interface: start, stop and reset policies and share their watched objects.
package ch.dunes.scripting.handler.mbean;

import ch.dunes.model.dunes.Policy;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;
import ch.dunes.vso.sdk.api.IUserToken;

public interface IPolicyCenter {
    Policy startPolicy(String policyId, IUserToken user) throws DunesServerException;

    Policy stopPolicy(String policyId, IUserToken user) throws DunesServerException;

    Policy stopPolicy(String policyId, String reason, IUserToken user) throws DunesServerException;

    void resetPolicy(String policyId, IUserToken user) throws DunesServerException;

    PolicyItemHandler findPolicyItem(URI uri);

    PolicyItemHandler retainOrCreatePolicyItem(URI uri);

    void releaseOrDestroyPolicyItem(URI uri);

    Object getAttribute(Policy policy, String name);

    void setAttribute(Policy policy, String name, Object value);
}
