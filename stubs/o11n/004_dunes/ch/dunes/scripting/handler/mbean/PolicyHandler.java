// Stand-in for the policy engine's per-policy runner: keeps the policy's attributes; no scripting engine runs the policy here.
package ch.dunes.scripting.handler.mbean;

import ch.dunes.model.connection.ISharedFactoryCenter;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.service.logging.ILoggingService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PolicyHandler {
    private final String policyId;
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    public PolicyHandler(ISharedFactoryCenter factoryCenter, String policyId, IUserToken user, String name, PolicyCenterService center,
            ILoggingService loggingService) {
        this.policyId = policyId;
    }

    public void start() throws DunesServerException {
        throw new DunesServerException("No policy engine available to run policy " + policyId);
    }

    public void stop() {
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}
