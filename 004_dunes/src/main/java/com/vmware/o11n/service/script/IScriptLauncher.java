/*
 * Contract for running a script, or one named action function, as a given owner with named inputs,
 * returning the properties named in desiredValues.
 */
package com.vmware.o11n.service.script;

import ch.dunes.model.IVSOFactory;
import ch.dunes.scripting.common.ScriptProperty;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

/**
 * Runs scripts and action functions for a user.
 */
public interface IScriptLauncher {
    ScriptProperty[] executeScript(IVSOFactory factory, IUserToken owner, String script, ScriptProperty[] args, String[] desiredValues)
            throws DunesServerException;

    /**
     * Adds the function name, the action's full name and a script module id to executeScript's
     * arguments.
     */
    ScriptProperty[] executeFunction(IVSOFactory factory, IUserToken owner, String script, ScriptProperty[] args, String[] desiredValues,
            String functionName, String actionFullName, String scriptModuleId) throws DunesServerException;
}
