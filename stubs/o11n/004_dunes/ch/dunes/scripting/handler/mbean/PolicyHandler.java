// Stand-in for the policy engine's per-policy runner: keeps the policy's attributes while it runs; no policy script is run here.
package ch.dunes.scripting.handler.mbean;

import ch.dunes.model.connection.ISharedFactoryCenter;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.service.logging.ILoggingService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyHandler {
    private static final Logger log = LoggerFactory.getLogger(PolicyHandler.class);

    private final String name;
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    /**
     * Only the name is kept in this stub; the factory center, policy id, user, center and logging
     * service are dropped, so start runs no policy script as the engine's handler does.
     */
    public PolicyHandler(ISharedFactoryCenter factoryCenter, String policyId, IUserToken user, String name, PolicyCenterService center,
            ILoggingService loggingService) {
        this.name = name;
    }

    public void start() {
        log.debug("Policy handler started : {}", name);
    }

    public void stop() {
        attributes.clear();
        log.debug("Policy handler stopped : {}", name);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}
