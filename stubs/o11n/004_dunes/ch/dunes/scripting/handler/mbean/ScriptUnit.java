// Stand-in for the scripting engine's unit of work: runs a script, or an action function, in Rhino with the inputs as variables and reads the wanted values back.
package ch.dunes.scripting.handler.mbean;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.scripting.common.ScriptProperty;
import ch.dunes.scripting.server.script.MainScriptingObject;
import ch.dunes.vso.sdk.api.IUserToken;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class ScriptUnit {
    private final String script;
    private final ScriptProperty[] inputs;
    private final String[] outputNames;
    private final String functionName;
    private final String actionName;
    private ScriptProperty[] outputs = new ScriptProperty[0];
    private String errorMessage;

    public ScriptUnit(IUserToken user, String script, ScriptProperty[] inputs, String[] outputNames) {
        this(user, script, inputs, outputNames, null, null);
    }

    /**
     * The user is ignored in this stub, so the script runs with no user behind it.
     */
    public ScriptUnit(IUserToken user, String script, ScriptProperty[] inputs, String[] outputNames, String functionName, String actionName) {
        this.script = script;
        this.inputs = inputs != null ? inputs : new ScriptProperty[0];
        this.outputNames = outputNames != null ? outputNames : new String[0];
        this.functionName = functionName;
        this.actionName = actionName;
    }

    /**
     * A script sees its inputs as global variables and returns the globals named as outputs; an
     * action is the body of a function whose parameters are the inputs, and returns its result
     * under the first output name ("result" when none is given).
     */
    public void executeScript(MainScriptingObject scope, IVSOFactoryClient factory) {
        // The factory argument is not used here, so the script sees only what the scope holds and
        // no server objects.
        Context cx = Context.getCurrentContext();
        try {
            if (functionName == null) {
                for (ScriptProperty input : inputs) {
                    scope.put(input.getName(), scope, Context.javaToJS(input.getValue(), scope));
                }
                cx.evaluateString(scope, script, "script", 1, null);
                outputs = new ScriptProperty[outputNames.length];
                for (int i = 0; i < outputNames.length; i++) {
                    outputs[i] = new ScriptProperty(outputNames[i], null, toJava(scope.get(outputNames[i], scope)));
                }
            } else {
                StringBuilder source = new StringBuilder("function ").append(functionName).append('(');
                Object[] args = new Object[inputs.length];
                for (int i = 0; i < inputs.length; i++) {
                    source.append(i > 0 ? "," : "").append(inputs[i].getName());
                    args[i] = Context.javaToJS(inputs[i].getValue(), scope);
                }
                source.append(") {\n").append(script).append("\n}");
                cx.evaluateString(scope, source.toString(), actionName, 0, null);
                Function function = (Function) scope.get(functionName, scope);
                Object result = function.call(cx, scope, scope, args);
                outputs = new ScriptProperty[] { new ScriptProperty(outputNames.length > 0 ? outputNames[0] : "result", null, toJava(result)) };
            }
        } catch (RhinoException e) {
            errorMessage = e.getMessage();
        }
    }

    private static Object toJava(Object value) {
        if (value == Scriptable.NOT_FOUND || value instanceof Undefined) {
            return null;
        }
        return Context.jsToJava(value, Object.class);
    }

    public boolean hasError() {
        return errorMessage != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public ScriptProperty[] getOutputs() {
        return outputs;
    }
}
