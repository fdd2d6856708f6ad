/*
 * Keeps one connected factory client per name in a static map that all instances share, and
 * retires idle clients. A lookup builds the name from the user's principal key or a session id,
 * plus the access type and the JMS flag. When no client is bound under that name, the lookup
 * creates one and connects it, and the client binds itself on success. Callers retain and release
 * names, and a background thread drops names that have been idle past a timeout with no retains
 * left. The thread starts in afterPropertiesSet, so retainFactoryName and releaseFactoryName need
 * that call to have run first.
 */
package ch.dunes.model.connection;

import ch.dunes.util.DunesServerException;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.session.ISessionManager;
import com.vmware.o11n.security.session.SessionKeyFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

class SharedFactoryCenter implements ISharedFactoryCenter, InitializingBean, DisposableBean {

    private Logger log = LoggerFactory.getLogger(SharedFactoryCenter.class);

    /**
     * Read once, when the class loads. A value that does not parse as a long throws at that point.
     * The value is the idle time in milliseconds that a name must reach before it can be released.
     */
    private static final long RELEASE_TIMEOUT = Long.parseLong(System.getProperty(
            "vco.connection.shared.factory.release_timeout", "600000")); // default: 10 minutes

    /**
     * Sleep between two release scans, in milliseconds. It also bounds how long the thread takes
     * to notice stopPool.
     */
    private static final long CHECK_RELEASE_PERIOD_IN_MSEC = Long
            .parseLong(System
                    .getProperty("vco.connection.shared.factory.check_release_period_in_msec", "30000")); // default: 30 seconds

    // factory name >> shared factory
    private static Map<String, SharedVSOFactoryClient> factories = new ConcurrentHashMap<String, SharedVSOFactoryClient>();

    /**
     * Stays null until afterPropertiesSet runs. Until then, retainFactoryName and
     * releaseFactoryName throw NullPointerException.
     */
    private ReleasePoolThread releaseThreadPool = null;

    private final SessionKeyFactory sessionKeyFactory;

    private final ISessionManager sessionManager;

    public SharedFactoryCenter(SessionKeyFactory sessionKeyFactory, ISessionManager sessionManager) {
        this.sessionKeyFactory = sessionKeyFactory;
        this.sessionManager = sessionManager;
    }

    /**
     * Delegates to the pool thread's count for the name. The pool also takes its own lock on the
     * release table.
     */
    public synchronized void retainFactoryName(String factoryName) {
        this.releaseThreadPool.retain(factoryName);
    }

    public synchronized void releaseFactoryName(String factoryName) {
        this.releaseThreadPool.release(factoryName);
    }

    /**
     * Same as the four-argument lookup with both JMS and caching off.
     */
    public SharedVSOFactoryClient findFactory(IUserToken user, AccessPointType accessType)
            throws DunesServerException, LoginException {
        return findFactory(user, accessType, false, false);
    }

    public SharedVSOFactoryClient findFactory(IUserToken user, AccessPointType accessPointType, boolean withJms,
            boolean withCaching) throws DunesServerException, LoginException {
        // Connects and binds a client under the name if needed, so the lookup below finds it. A
        // null user gives a null name, and the lookup then returns null.
        String factoryName = getFactoryNameForUser(user, accessPointType, withJms, withCaching);
        return findFactory(factoryName);
    }

    public SharedVSOFactoryClient findFactory(String sessionId, AccessPointType accessPointType, boolean withJms,
            boolean withCaching) throws DunesServerException, LoginException {
        String factoryName = getFactoryNameForUser(sessionId, accessPointType, withJms, withCaching);
        return findFactory(factoryName);
    }

    /**
     * Unlike rebindFactory, this refuses a name that already has a client. The check and the put
     * share one lock on the map so that they cannot interleave with another bindFactory call.
     */
    public void bindFactory(String factoryName, SharedVSOFactoryClient factoryClient) throws DunesServerException {
        synchronized (SharedFactoryCenter.factories) {
            if (SharedFactoryCenter.factories.get(factoryName) != null) {
                throw new DunesServerException("There is already a factory bound to this name: '" + factoryName + "'");
            }
            SharedFactoryCenter.factories.put(factoryName, factoryClient);
        }
    }

    /**
     * The null guard is needed because ConcurrentHashMap.get throws on a null key.
     */
    public SharedVSOFactoryClient findFactory(String factoryName) {
        return factoryName == null ? null : SharedFactoryCenter.factories.get(factoryName);
    }

    /**
     * Overwrites whatever is bound under the name. SharedVSOFactoryClient.connect binds this way.
     */
    public void rebindFactory(String factoryName, SharedVSOFactoryClient factoryClient) {
        SharedFactoryCenter.factories.put(factoryName, factoryClient);
    }

    public void unbindFactory(String factoryName) {
        SharedFactoryCenter.factories.remove(factoryName);
    }

    /**
     * withCaching is not part of the name. Two lookups that differ only in caching therefore share
     * one client, and the caching setting it was created with stays. Example: username u1, an
     * access type named FOO and withJms true give /dunes/VSOFactoryClient/u1-foo-true.
     */
    private static String computeName(String username, AccessPointType accessType, boolean withJms) {
        return "/dunes/VSOFactoryClient/" + username + "-" + accessType.name().toLowerCase() + "-" + withJms;
    }

    /**
     * Synchronized so that the lookup and the create for a name cannot interleave within this
     * instance. When connecting fails, the failure is thrown and no name is returned.
     */
    private synchronized String getFactoryNameForUser(IUserToken user, AccessPointType accessType, boolean withJms,
            boolean withCaching) throws DunesServerException, LoginException {
        if (user == null) {
            return null;
        }

        // String.valueOf turns a null principal key into the text "null" rather than failing.
        String name = SharedFactoryCenter.computeName(String.valueOf(this.sessionKeyFactory.createPrincipalKey(user,
                accessType)), accessType, withJms);
        SharedVSOFactoryClient ret = findFactory(name);
        if (ret == null) {
            createAndBindFactory(name, user, accessType, withJms, withCaching);
        } else {
            // If a RemoteException occurs, sessionToken stays null and the equivalence check below
            // runs with that null token.
            IVcoUserToken sessionToken = null;
            String session = null;
            try {
                session = ret.getSessionID();
                sessionToken = this.sessionManager.loadTokenForSession(session);
            } catch (RemoteException e) {
                this.log.warn("Failed to retrieve authentication token." + e.getMessage());
            }
            // The bound client is reused only while its server session still belongs to an
            // equivalent user.
            if (this.sessionManager.areEquivalent(user, sessionToken)) {
                return name;
            }
            this.log.warn("Failed to verify shared factory[{}]'s session[{}]. Reconnecting.", name, session);
            // The new client rebinds the same name on connect, which replaces the old entry in the
            // map. The old client is not disconnected here.
            createAndBindFactory(name, user, accessType, withJms, withCaching);
        }
        return name;
    }

    /**
     * Unlike the user-token variant, any client already bound under the name is returned without
     * checking its session.
     */
    private synchronized String getFactoryNameForUser(String sessionId, AccessPointType accessType, boolean withJms,
            boolean withCaching) throws DunesServerException, LoginException {
        if (sessionId == null) {
            return null;
        }

        // The session id takes the place of the principal key in the name.
        String name = SharedFactoryCenter.computeName(sessionId, accessType, withJms);
        SharedVSOFactoryClient ret = findFactory(name);
        if (ret == null) {
            createAndBindFactory(name, sessionId, accessType, withJms, withCaching);
        }
        return name;
    }

    /**
     * Runs on the release thread, under the pool lock. doRelease unbinds and then disconnects.
     */
    private void releaseNameAndDisconnectFactory(String factoryName) {
        // The name is looked up again, so the client released is whichever one is bound under it
        // now.
        SharedVSOFactoryClient factory = findFactory(factoryName);
        if (factory != null) {
            factory.doRelease();
        } else {
            this.log.warn("Try to release a Shared Factory that is not bound : " + factoryName);
        }

    }

    private void createAndBindFactory(String name, IUserToken user, AccessPointType accessType, boolean withJms,
            boolean withCaching) throws DunesServerException, LoginException {
        // Passing this lets the client call back into rebindFactory and unbindFactory.
        SharedVSOFactoryClient factory = new SharedVSOFactoryClient(name, accessType, withJms, this);
        // The cache flag is set before connecting, so it is in place when the client first becomes
        // visible in the map.
        factory.setCacheEnabled(withCaching);
        // Connection errors propagate, a remote one as DunesServerException. bind runs only after a
        // successful connect, so a failed attempt leaves the map unchanged.
        try {
            factory.connect(user);
        } catch (RemoteException e) {
            throw new DunesServerException("Cannot connect and bind shared Policy Factory : " + e, e);
        }

    }

    private void createAndBindFactory(String name, String sessionId, AccessPointType accessType, boolean withJms,
            boolean withCaching) throws DunesServerException, LoginException {
        SharedVSOFactoryClient factory = new SharedVSOFactoryClient(name, accessType, withJms, this);
        factory.setCacheEnabled(withCaching);
        // Same order as the user-token variant: connect binds only on success, and a
        // RemoteException is wrapped in DunesServerException.
        try {
            factory.connect(sessionId);
        } catch (RemoteException e) {
            throw new DunesServerException("Cannot connect and bind shared Policy Factory : " + e, e);
        }
    }

    /**
     * Use count and time of last use for one name. Every change goes through its synchronized
     * methods, so the release scan reads a consistent pair.
     */
    private class RetainToken {
        private int count = 0;
        private long lastOperation;
        private final String name;

        RetainToken(String name) {
            this.name = name;
        }

        public synchronized void retain() {
            this.lastOperation = System.currentTimeMillis();
            this.count++;
        }

        public synchronized void release() {
            this.lastOperation = System.currentTimeMillis();
            // Extra releases can push the count below zero. shouldRelease treats any count at or
            // below zero as unused.
            this.count--;
        }

        /**
         * Example with the default timeout of 600000 ms: after a last operation at time t, the
         * check returns false until t+600000. From then on it returns true only if the count is at
         * most zero.
         */
        public synchronized boolean shouldRelease() {
            long timeSinceLastUse = System.currentTimeMillis() - this.lastOperation;
            if (timeSinceLastUse < RELEASE_TIMEOUT) {
                return false;
            }
            return this.count <= 0;
        }
    }

    private class ReleasePoolThread extends Thread {
        /**
         * Maps a factory name to its token. Holding this table's monitor orders retain, release
         * and each scan against one another.
         */
        private final Hashtable<String, RetainToken> releasePool = new Hashtable<String, RetainToken>();

        private volatile boolean running = true;

        private ReleasePoolThread() {
            super("Shared Factory release pool");
        }

        /**
         * Each pass sleeps first and then scans. An interrupt during the sleep ends the loop just
         * as stopPool does.
         */
        public void run() {
            SharedFactoryCenter.this.log.debug("Release pool started");
            while (this.running) {
                try {
                    Thread.sleep(CHECK_RELEASE_PERIOD_IN_MSEC);
                    checkRelease();
                } catch (InterruptedException e) {
                    this.running = false;
                }
            }
            SharedFactoryCenter.this.log.debug("Release pool stopped");
        }

        /**
         * Only sets the flag and does not interrupt. The thread exits after its current sleep and
         * one more scan, which is up to CHECK_RELEASE_PERIOD_IN_MSEC later.
         */
        public void stopPool() {
            SharedFactoryCenter.this.log.debug("Stopping release pool");
            this.running = false;
        }

        /**
         * Tokens are removed under the lock, and each factory is later disconnected under it only
         * if no new token for its name appeared meanwhile. A retain arriving after the removal
         * starts a fresh token for the name and keeps the factory bound.
         */
        private void checkRelease() {
            // Scans in two phases. The first phase removes expired tokens under the lock. The
            // second phase releases their factories one at a time.
            List<RetainToken> tokensToRelease = new ArrayList<RetainToken>();
            synchronized (this.releasePool) {
                Iterator<RetainToken> iterator = this.releasePool.values().iterator();
                while (iterator.hasNext()) {
                    RetainToken token = iterator.next();
                    if (token.shouldRelease()) {
                        tokensToRelease.add(token);
                        iterator.remove();
                    }
                }
            }
            if (!tokensToRelease.isEmpty()) {
                for (RetainToken token : tokensToRelease) {
                    synchronized (this.releasePool) {
                        // A retain made after the removal has put a new token under the name, so
                        // that factory stays bound.
                        if (this.releasePool.containsKey(token.name)) {
                            continue;
                        }
                        // Runs while holding the table lock, so retain and release calls for every
                        // name wait until this unbind and disconnect finish.
                        SharedFactoryCenter.this.releaseNameAndDisconnectFactory(token.name);
                    }
                }

            }

        }

        /**
         * The first retain of a name creates its token. Because retain() is called at once,
         * lastOperation is set before any scan can read it.
         */
        private void retain(String factoryName) {

            synchronized (this.releasePool) {
                RetainToken token = this.releasePool.get(factoryName);
                if (token == null) {
                    token = new RetainToken(factoryName);
                    this.releasePool.put(factoryName, token);
                }
                token.retain();
            }

        }

        /**
         * A name whose token was already removed by a scan, or was never retained, only logs a
         * warning. No token is created for it.
         */
        private void release(String factoryName) {
            synchronized (this.releasePool) {
                RetainToken token = this.releasePool.get(factoryName);
                if (token != null) {
                    token.release();
                } else {
                    SharedFactoryCenter.this.log.warn("Try to release a non-existing factory : " + factoryName);
                }
            }
        }
    }

    /**
     * Stops only the scan thread. Clients still bound in the static map are neither unbound nor
     * disconnected.
     */
    public void destroy() throws Exception {
        this.releaseThreadPool.stopPool();
    }

    /**
     * Spring calls this after construction. Before this, retainFactoryName and releaseFactoryName
     * fail because the pool is null.
     */
    public void afterPropertiesSet() throws Exception {
        this.releaseThreadPool = new ReleasePoolThread();
        this.releaseThreadPool.start();
    }
}
