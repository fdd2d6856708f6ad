package com.vmware.o11n.security.support;

import com.vmware.o11n.security.ServerSecurityContext;

/**
 * The security context of the calling thread.
 */
public class SecurityContextHolder {
    private static final ThreadLocal<ServerSecurityContext> CONTEXT = new ThreadLocal<ServerSecurityContext>();

    /**
     * Null when none is installed.
     */
    public static ServerSecurityContext currentSecurityConext() {
        return CONTEXT.get();
    }

    public static void installSecurityContext(ServerSecurityContext context) {
        CONTEXT.set(context);
    }

    public static void cleanUp() {
        CONTEXT.remove();
    }
}
