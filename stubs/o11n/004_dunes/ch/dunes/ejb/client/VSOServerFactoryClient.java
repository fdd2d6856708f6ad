// Stand-in for the server's remote factory client: policy lookups and state changes on the server; no server is reachable here.
package ch.dunes.ejb.client;

import ch.dunes.model.dunes.Policy;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

import java.rmi.RemoteException;
import java.util.Map;

public class VSOServerFactoryClient {
    public Policy getPolicyForId(String policyId) throws RemoteException, DunesServerException {
        throw new RemoteException("No server connection");
    }

    public Map<String, String> getAllPolicyStates() throws RemoteException, DunesServerException {
        throw new RemoteException("No server connection");
    }

    public void startPolicy(Policy policy, IUserToken user) throws RemoteException, DunesServerException {
        throw new RemoteException("No server connection");
    }

    public void stopPolicy(Policy policy, IUserToken user) throws RemoteException, DunesServerException {
        throw new RemoteException("No server connection");
    }

    public void updatePolicyState(Policy policy, String state) throws RemoteException, DunesServerException {
        throw new RemoteException("No server connection");
    }
}
