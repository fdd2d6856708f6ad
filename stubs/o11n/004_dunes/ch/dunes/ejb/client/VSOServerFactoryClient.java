// Stand-in for the server's factory client for policies: keeps the policies it was given and their states in memory, and
// starts or stops them through the policy center as the server would.
package ch.dunes.ejb.client;

import ch.dunes.model.dunes.Policy;
import ch.dunes.scripting.handler.mbean.IPolicyCenter;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VSOServerFactoryClient {
    private final Map<String, Policy> policies = new ConcurrentHashMap<String, Policy>();
    private final IPolicyCenter policyCenter;

    public VSOServerFactoryClient(IPolicyCenter policyCenter) {
        this.policyCenter = policyCenter;
    }

    /**
     * Only policies already passed through startPolicy, stopPolicy or updatePolicyState are known,
     * so any other id gives null here, unlike the server's client, which looks the policy up on
     * the server.
     */
    public Policy getPolicyForId(String policyId) throws RemoteException, DunesServerException {
        return policies.get(policyId);
    }

    public Map<String, String> getAllPolicyStates() throws RemoteException, DunesServerException {
        Map<String, String> states = new HashMap<String, String>();
        for (Policy policy : policies.values()) {
            states.put(policy.getId(), policy.getState());
        }
        return states;
    }

    public void startPolicy(Policy policy, IUserToken user) throws RemoteException, DunesServerException {
        updatePolicyState(policy, "started");
        policyCenter.startPolicy(policy.getId(), user);
    }

    public void stopPolicy(Policy policy, IUserToken user) throws RemoteException, DunesServerException {
        updatePolicyState(policy, "stopping");
        policyCenter.stopPolicy(policy.getId(), user);
    }

    public void updatePolicyState(Policy policy, String state) throws RemoteException, DunesServerException {
        policy.state = state;
        policies.put(policy.getId(), policy);
    }
}
