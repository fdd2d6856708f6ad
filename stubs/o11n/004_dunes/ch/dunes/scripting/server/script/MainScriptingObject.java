// Stand-in for the scripting engine's root scope of one script run: Rhino's standard objects and Java access (no server objects).
package ch.dunes.scripting.server.script;

import ch.dunes.model.client.IVSOFactoryClient;

import com.vmware.o11n.service.logging.ILoggingService;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainScriptingObject extends ImporterTopLevel {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(MainScriptingObject.class);

    private final String identifier;

    public MainScriptingObject(IVSOFactoryClient factory, ILoggingService loggingService, String identifier, int timeoutInSec) {
        super(Context.getCurrentContext());
        this.identifier = identifier;
    }

    public void exit() {
        log.debug("Script run ended : {}", identifier);
    }
}
