// Stand-in for the scripting engine's action runner: there is no scripting engine here, so every run fails.
package ch.dunes.scripting.server.util;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

import javax.management.MBeanException;

public class ServerActionHelper {
    public static StringRepresentation executeServerAction(IVSOFactory factory, IUserToken user, ScriptModule module, String script,
            StringRepresentation[] args, int timeoutInSec, boolean withAuthorization, String name)
            throws DunesServerException, UnsupportedTypeException, ConvertorException, MBeanException {
        throw new DunesServerException("No scripting engine available to run '" + name + "'");
    }
}
