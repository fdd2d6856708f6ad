package ch.dunes.scripting.handler.mbean;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.login.DelegatableUserToken;
import ch.dunes.model.IServerModeChecker;
import ch.dunes.util.security.AccessPointType;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.workflow.engine.mbean.notification.jms.DunesObjectJMSNotificationHelper;

import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.auth.ITokenValidationProvider;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.services.ISsoConfigurationService;
import com.vmware.o11n.security.services.ISsoRuntimeService;
import com.vmware.o11n.security.session.ISessionManager;
import com.vmware.o11n.security.session.ISessionRegistry;
import com.vmware.o11n.security.session.SessionKeyFactory;
import com.vmware.o11n.service.IScriptModuleManagementService;
import com.vmware.o11n.service.cluster.IClusterFailoverService;
import com.vmware.o11n.service.sdk.IScriptingSDK;
import com.vmware.o11n.service.support.AuthenticationHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Doubles of the host's pieces for a server started by Bootstrap in a test: session keys are the
 * principal's name, a user's session always matches, every other host service answers with
 * nothing. The database is the o11n test database in its own schema, created for the run.
 */
@Configuration
public class TestHost {
    static final String SCHEMA = "engine_test";

    static void properties() throws Exception {
        Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/o11n", "postgres", "postgres");
        try {
            connection.createStatement().execute("create schema if not exists " + SCHEMA);
        } finally {
            connection.close();
        }
        System.setProperty("database.url", "jdbc:postgresql://localhost:5432/o11n?currentSchema=" + SCHEMA);
        System.setProperty("hibernate.hbm2ddl.auto", "create-drop");
        System.setProperty("com.vmware.o11n.server-continue-on-error", "true");
        System.setProperty("ch.dunes.authentication.provider", "demo");
        System.setProperty("ch.dunes.ldap.demo", "true");
        System.setProperty("com.vmware.o11n.instance-id", "node-2");
        System.setProperty("com.vmware.o11n.host-configuration", EngineConfiguration.class.getName() + "," + TestHost.class.getName());
    }

    @SuppressWarnings("unchecked")
    static <T> T nothing(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                Class<?> r = method.getReturnType();
                if (r == boolean.class) {
                    return false;
                }
                if (r.isPrimitive() && r != void.class) {
                    return 0;
                }
                return r == java.util.Collection.class || r == java.util.List.class ? Collections.emptyList() : null;
            }
        });
    }

    @Bean
    public SessionKeyFactory sessionKeyFactory() {
        return new SessionKeyFactory() {
            @Override
            public Object createPrincipalKey(IUserToken user, AccessPointType accessType) {
                return user.getPrincipal();
            }
        };
    }

    @Bean
    public ISessionManager sessionManager() {
        return new ISessionManager() {
            @Override
            public boolean areEquivalent(IUserToken user, IVcoUserToken sessionToken) {
                return true;
            }

            @Override
            public IVcoUserToken loadTokenForSession(String sessionId) {
                return null;
            }

            @Override
            public DelegatableUserToken<? extends IUserToken> delegateTokenFor(String sessionId) {
                return null;
            }

            @Override
            public void forceUserSessionRelease(String sessionId) {
            }
        };
    }

    @Bean
    public VcoSecurityService securityService() {
        return nothing(VcoSecurityService.class);
    }

    @Bean
    public DunesObjectJMSNotificationHelper notificationHelper() {
        return new DunesObjectJMSNotificationHelper();
    }

    @Bean
    public KeyStoreManager keyStoreManager() {
        return new KeyStoreManager();
    }

    @Bean
    public AuthenticationHelper authenticationHelper() {
        return new AuthenticationHelper();
    }

    @Bean
    public IServerModeChecker serverModeChecker() {
        return nothing(IServerModeChecker.class);
    }

    @Bean
    public ISsoConfigurationService ssoConfigurationService() {
        return nothing(ISsoConfigurationService.class);
    }

    @Bean
    public ISsoRuntimeService ssoRuntimeService() {
        return nothing(ISsoRuntimeService.class);
    }

    @Bean
    public IScriptModuleManagementService scriptModuleManagementService() {
        return nothing(IScriptModuleManagementService.class);
    }

    @Bean
    public ISessionRegistry sessionRegistry() {
        return nothing(ISessionRegistry.class);
    }

    @Bean
    public ITokenValidationProvider tokenValidationProvider() {
        return nothing(ITokenValidationProvider.class);
    }

    @Bean
    public IScriptingSDK scriptingSDK() {
        return nothing(IScriptingSDK.class);
    }

    @Bean
    public IClusterFailoverService clusterFailoverService() {
        return nothing(IClusterFailoverService.class);
    }
}
