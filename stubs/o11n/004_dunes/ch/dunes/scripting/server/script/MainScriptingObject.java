// Stand-in for the scripting engine's root scope of one script run.
package ch.dunes.scripting.server.script;

import ch.dunes.model.client.IVSOFactoryClient;

import com.vmware.o11n.service.logging.ILoggingService;

public class MainScriptingObject {
    public MainScriptingObject(IVSOFactoryClient factory, ILoggingService loggingService, String identifier, int timeoutInSec) {
    }

    public void exit() {
    }
}
