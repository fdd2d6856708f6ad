/*
 * Tests SharedFactoryCenter with a stub key factory that keys users by principal and a stub
 * session manager whose validity answer each test can flip. Each test gets a fresh center from
 * start and destroys it in stop. The tests expect factories bound under PREFIX plus principal,
 * access type and a flag, for example "/dunes/VSOFactoryClient/alice-internal-false". They also
 * expect a factory to be reused while its session is valid, retain and release to be counted, and
 * a double bind to fail.
 */
package ch.dunes.model.connection;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.dunes.login.DelegatableUserToken;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.session.ISessionManager;
import com.vmware.o11n.security.session.SessionKeyFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SharedFactoryCenterTest {

	private static final String PREFIX = "/dunes/VSOFactoryClient/";

	/** Session check answer of the session manager. */
	private boolean sessionValid = true;

	private SharedFactoryCenter center;

	/**
	 * Runs before start constructs the first center, so the properties are set before
	 * SharedFactoryCenter is first used.
	 */
	@BeforeAll
	static void fastRelease() {
		// read once when SharedFactoryCenter is loaded: release right away, check every 50 ms
		System.setProperty("vco.connection.shared.factory.release_timeout", "0");
		System.setProperty("vco.connection.shared.factory.check_release_period_in_msec", "50");
	}

	@BeforeEach
	void start() throws Exception {
		SessionKeyFactory keys = new SessionKeyFactory() {
			public Object createPrincipalKey(IUserToken user, AccessPointType accessType) {
				return user.getPrincipal();
			}
		};
		ISessionManager sessions = new ISessionManager() {
			public boolean areEquivalent(IUserToken user, IVcoUserToken sessionToken) {
				return sessionValid;
			}

			public IVcoUserToken loadTokenForSession(String sessionId) {
				return null;
			}

			public DelegatableUserToken<? extends IUserToken> delegateTokenFor(String sessionId) {
				return null;
			}

			public void forceUserSessionRelease(String sessionId) {
			}
		};
		center = new SharedFactoryCenter(keys, sessions);
		center.afterPropertiesSet();
	}

	@AfterEach
	void stop() throws Exception {
		center.destroy();
	}

	private static IUserToken user(final String name) {
		return new IUserToken() {
			public Object getPrincipal() {
				return name;
			}
		};
	}

	/**
	 * Polls up to 100 times at 20 ms, about 2 s, until the name's bound state matches unbound. On
	 * timeout it returns quietly and the caller's assertion decides.
	 */
	private static void waitFor(boolean unbound, SharedFactoryCenter center, String name) throws InterruptedException {
		for (int i = 0; i < 100 && (center.findFactory(name) == null) != unbound; i++) {
			Thread.sleep(20);
		}
	}

	@Test
	void factoryIsReusedForTheSameUserAndReconnectedWhenItsSessionIsNoLongerValid() throws Exception {
		SharedVSOFactoryClient first = center.findFactory(user("alice"), AccessPointType.internal);
		assertNotNull(first);
		assertSame(first, center.findFactory(PREFIX + "alice-internal-false"));
		assertSame(first, center.findFactory(user("alice"), AccessPointType.internal));
		// The extra flags (true, false) must give a factory distinct from the default one.
		assertNotSame(first, center.findFactory(user("alice"), AccessPointType.internal, true, false));

		// areEquivalent now answers false, so the next lookup must build a new factory and bind it
		// under the same name.
		sessionValid = false;
		SharedVSOFactoryClient second = center.findFactory(user("alice"), AccessPointType.internal);
		assertNotSame(first, second);
		assertSame(second, center.findFactory(PREFIX + "alice-internal-false"));

		// The session-id form binds under the id in place of a principal.
		assertNotNull(center.findFactory("session-1", AccessPointType.internal, false, false));
		assertNotNull(center.findFactory(PREFIX + "session-1-internal-false"));
	}

	@Test
	void retainedFactoryStaysBoundUntilReleased() throws Exception {
		SharedVSOFactoryClient client = center.findFactory(user("bob"), AccessPointType.internal);
		String name = PREFIX + "bob-internal-false";
		// Two retains and one release leave one holder. Even after 200 ms, well past the 50 ms
		// check period, the factory must stay bound.
		client.retain();
		client.retain();
		client.release();
		Thread.sleep(200);
		assertSame(client, center.findFactory(name));

		// The last release must unbind the factory and clear its user.
		client.release();
		waitFor(true, center, name);
		assertNull(center.findFactory(name));
		assertNull(client.getVSOUser());
	}

	@Test
	void releasingAnUnknownNameKeepsBoundFactories() throws Exception {
		SharedVSOFactoryClient client = center.findFactory(user("carol"), AccessPointType.internal);
		// An unknown name must not disturb other bindings.
		center.releaseFactoryName(PREFIX + "nobody-internal-false");
		Thread.sleep(200);
		assertSame(client, center.findFactory(PREFIX + "carol-internal-false"));
	}

	@Test
	void bindingTwiceUnderOneNameFails() throws Exception {
		SharedVSOFactoryClient client = center.findFactory(user("dave"), AccessPointType.internal);
		// The name is already taken by the lookup above, so binding it again must throw.
		assertThrows(DunesServerException.class, () -> center.bindFactory(PREFIX + "dave-internal-false", client));
		center.unbindFactory(PREFIX + "dave-internal-false");
		assertNull(center.findFactory(PREFIX + "dave-internal-false"));
	}
}
