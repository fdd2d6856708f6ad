/*
 * Factory client that connects to the server at the local bind address and port and registers
 * itself in a shared factory center under a fixed name. connect logs in with a user token or a
 * session id and then rebinds the name to this client, so a failed connect leaves the center
 * unchanged. retain and release only forward the name to the center's use count. When the center's
 * release thread finds the name idle, it calls doRelease, which unbinds and then disconnects.
 * retainLock keeps a connect-and-bind from overlapping the unbind in doRelease.
 */
package ch.dunes.model.connection;

import ch.dunes.model.IAuthenticationFactory;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.client.InVMJmsClient;
import ch.dunes.model.client.VSOAccessPointAwareFactoryClient;
import ch.dunes.model.users.VSOUser;
import ch.dunes.net.NetworkPort;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;

import java.rmi.RemoteException;

import javax.naming.NamingException;
import javax.security.auth.login.LoginException;

/**
 * Factory client shared between callers, registered in an {@link ISharedFactoryCenter} under its factory name.
 */
public final class SharedVSOFactoryClient extends VSOAccessPointAwareFactoryClient {

    /**
     * Serializes connect with bind against the unbind in doRelease, so the center never sees a
     * half-done pair.
     */
    private final Object retainLock = new Object();

    private final String factoryName;

    private String url;

    private ISharedFactoryCenter sharedFactoryCenter;

    SharedVSOFactoryClient(String factoryName, AccessPointType accessType, boolean withJms,
            ISharedFactoryCenter sharedFactoryCenter) {
        super(false, accessType, new InVMJmsClient());
        // set notifications
        setNotificationEnabled(withJms);
        this.factoryName = factoryName;
        // Recover Server name & port
        String localServer = System.getProperty("server.bind.address");
        int port = NetworkPort.getJbossServerPort();
        this.url = localServer + ":" + port;

        this.sharedFactoryCenter = sharedFactoryCenter;
    }

    void connect(IUserToken user) throws RemoteException, LoginException, DunesServerException {
        this.log.debug("<< connecting shared factory !");
        // Connect and bind run under one lock. An exception from connectInternal skips bind, so
        // the name stays unbound.
        synchronized (this.retainLock) {
            super.connectInternal(this.url, user);
            bind();
        }
    }

    void connect(String sessionId) throws RemoteException, LoginException, DunesServerException {
        this.log.debug("<< connecting shared factory !");
        synchronized (this.retainLock) {
            super.connectInternal(this.url, sessionId);
            bind();
        }
    }

    String getFactoryName() {
        return this.factoryName;
    }

    /**
     * A NullPointerException from the center, for example before its release thread exists, is
     * logged instead of thrown.
     */
    public void retain() {
        try {
            this.sharedFactoryCenter.retainFactoryName(getFactoryName());
        } catch (NullPointerException e) {
            log.error("Cannot retain shared factory : " + getFactoryName() + " reason : " + e, e);
        }

    }

    /**
     * Mirrors retain. The center only lowers the count, and the disconnect happens later on its
     * release thread.
     */
    public void release() {
        try {
            this.sharedFactoryCenter.releaseFactoryName(getFactoryName());
        } catch (NullPointerException e) {
            log.error("Cannot release shared factory : " + getFactoryName() + " reason : " + e, e);
        }

    }

    /**
     * The unbind runs under retainLock. The disconnect runs after the lock is left, so a connect
     * waiting on the lock is not held up by it.
     */
    void doRelease() {
        synchronized (this.retainLock) {
            this.log.debug("<< release : " + this.getVSOUser().getInputUserToken().getPrincipal());
            try {
                unbind();
            } catch (Exception e) {
                this.log.error("<< Unable to unbind, factory will not be disconnected : " + e);
            }

        }
        try {
            this.log.debug("<< Disconnecting Shared Factory !");
            disconnect();
        } catch (Exception e) {
            this.log.warn("Unable to disconnect a shared connection factory !");
        }

        this.log.debug("<< Unbinding Shared Factory !");
    }

    void bind() {
        this.sharedFactoryCenter.rebindFactory(getFactoryName(), this);
    }

    void unbind() throws NamingException {
        this.sharedFactoryCenter.unbindFactory(getFactoryName());
    }

    /**
     * Overridden with an empty body, so this method raises no LoginException for any user.
     */
    protected void checkCredential(VSOUser user) throws LoginException {
    }

    protected boolean disableKeepAlive() {
        return true;
    }

    /**
     * Casts the proxy to IAuthenticationFactory. A proxy of another type makes this call throw
     * ClassCastException.
     */
    public boolean isOwnedByUser(IAccessRightsOwner target, VSOUser user) throws RemoteException {
        return ((IAuthenticationFactory) this.getProxy()).isOwnedByUser(target, user);
    }
}
