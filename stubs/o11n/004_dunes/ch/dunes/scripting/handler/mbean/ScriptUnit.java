// Stand-in for the scripting engine's unit of work: a script with its inputs; there is no engine, so running it ends in an error.
package ch.dunes.scripting.handler.mbean;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.scripting.common.ScriptProperty;
import ch.dunes.scripting.server.script.MainScriptingObject;
import ch.dunes.vso.sdk.api.IUserToken;

public class ScriptUnit {
    private String errorMessage;

    public ScriptUnit(IUserToken user, String script, ScriptProperty[] inputs, String[] outputNames) {
    }

    public ScriptUnit(IUserToken user, String script, ScriptProperty[] inputs, String[] outputNames, String moduleName, String functionName) {
    }

    public void executeScript(MainScriptingObject scope, IVSOFactoryClient factory) {
        errorMessage = "No scripting engine available";
    }

    public boolean hasError() {
        return errorMessage != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public ScriptProperty[] getOutputs() {
        return new ScriptProperty[0];
    }
}
