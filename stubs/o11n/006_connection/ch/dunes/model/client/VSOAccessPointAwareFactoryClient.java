// Stand-in for the remote factory client of the server: keeps the connection state and the registered objects locally, no server is contacted.
package ch.dunes.model.client;

import ch.dunes.model.AlreadyRegisteredException;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.users.VSOUser;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSOAccessPointAwareFactoryClient implements IVSOFactoryClient {

    protected Logger log = LoggerFactory.getLogger(getClass());

    private final Map<String, DunesObject> registered = new ConcurrentHashMap<String, DunesObject>();

    private VSOUser vsoUser;
    private String sessionId;

    /**
     * The caching flag, access type and JMS client are all ignored in this stub, so nothing is
     * cached and no notifications arrive.
     */
    public VSOAccessPointAwareFactoryClient(boolean withCaching, AccessPointType accessType, InVMJmsClient jmsClient) {
    }

    protected void connectInternal(String url, IUserToken user) throws RemoteException, LoginException,
            DunesServerException {
        this.vsoUser = new VSOUser(user, String.valueOf(user.getPrincipal()), null, null, false);
        checkCredential(this.vsoUser);
    }

    protected void connectInternal(String url, String sessionId) throws RemoteException, LoginException,
            DunesServerException {
        this.sessionId = sessionId;
    }

    public void disconnect() {
        this.vsoUser = null;
        this.sessionId = null;
    }

    public Object getProxy() {
        throw new UnsupportedOperationException("stand-in: no remote server proxy");
    }

    public String getSessionID() throws RemoteException {
        return this.sessionId;
    }

    public VSOUser getVSOUser() {
        return this.vsoUser;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
    }

    public void setNotificationEnabled(boolean notificationEnabled) {
    }

    /**
     * This accepts every user in this stub, so connecting with a user token never fails a
     * credential check.
     */
    protected void checkCredential(VSOUser user) throws LoginException {
    }

    protected boolean disableKeepAlive() {
        return false;
    }

    public Object findForId(String type, String id, ConvertorContext context) throws RemoteException, DunesServerException {
        return registered.get(type + ':' + id);
    }

    public void registerObject(DunesObject object) throws AlreadyRegisteredException {
        if (registered.putIfAbsent(object.getDunesObjectName() + ':' + object.getId(), object) != null) {
            throw new AlreadyRegisteredException(object.getDunesObjectName() + " " + object.getId());
        }
    }
}
