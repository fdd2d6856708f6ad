// Stand-in for the scripting engine's action runner: runs the action's script with Rhino, its parameters bound
// by name to the arguments' string values, and returns the result as a string of the action's result type.
package ch.dunes.scripting.server.util;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

import java.util.Iterator;

import javax.management.MBeanException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ServerActionHelper {
    public static StringRepresentation executeServerAction(IVSOFactory factory, IUserToken user, ScriptModule module, String script,
            StringRepresentation[] args, int timeoutInSec, boolean withAuthorization, String name)
            throws DunesServerException, UnsupportedTypeException, ConvertorException, MBeanException {
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            Iterator<ScriptModuleParameter> parameters = module.getParameters().iterator();
            for (int i = 0; args != null && i < args.length && parameters.hasNext(); i++) {
                ScriptableObject.putProperty(scope, parameters.next().getName(), args[i] == null ? null : args[i].getValue());
            }
            Object result = cx.evaluateString(scope, "(function() {\n" + script + "\n})()", name, 0, null);
            return new StringRepresentation(module.getResultType(), result == null || result instanceof org.mozilla.javascript.Undefined ? null : Context.toString(result));
        } catch (RhinoException e) {
            throw new DunesServerException(e.getMessage());
        } finally {
            Context.exit();
        }
    }
}
