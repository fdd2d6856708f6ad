package com.vmware.o11n.security.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import ch.dunes.util.security.PasswordTokenUtils;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.security.VcoSecurityService;
import com.vmware.o11n.security.auth.IVcoUserToken;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TokenHelperTest {
    private final List<String> calls = new ArrayList<String>();
    private final IVcoUserToken sessionToken = (IVcoUserToken) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { IVcoUserToken.class }, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return "toString".equals(method.getName()) ? "session token" : null;
                }
            });

    /** a security service that knows one session, "s-1", and records the logins */
    private final VcoSecurityService security = (VcoSecurityService) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { VcoSecurityService.class }, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if ("loadTokenForSession".equals(method.getName())) {
                        return "s-1".equals(args[0]) ? sessionToken : null;
                    }
                    if ("authenticate".equals(method.getName())) {
                        IUserToken user = (IUserToken) args[0];
                        calls.add("authenticate " + user.getPrincipal() + " " + args[1]);
                        return sessionToken;
                    }
                    throw new UnsupportedOperationException(method.getName());
                }
            });

    @Test
    void aPasswordCarryingASessionUsesThatSession() {
        assertSame(sessionToken, TokenHelper.userTokenFrom("jdoe", PasswordTokenUtils.prepare("s-1"), security, false));
        assertEquals(0, calls.size());
    }

    @Test
    void aPlainPasswordIsAuthenticated() {
        TokenHelper.userTokenFrom("jdoe", "secret", security, false);
        TokenHelper.userTokenFrom("jdoe", "secret", security);
        assertEquals("[authenticate jdoe false, authenticate jdoe true]", calls.toString());
    }

    @Test
    void anUnknownSessionFallsBackToALogin() {
        TokenHelper.userTokenFrom("jdoe", PasswordTokenUtils.prepare("gone"), security, false);
        assertEquals(1, calls.size());
    }
}
