/*
 * Declares how stored actions are looked up and run on the server, addressed either by module name
 * and action name or by action id. Each run takes the ScriptModule with its content, the caller's
 * IUserToken, arguments and result as StringRepresentation values, a timeout in seconds and an
 * authorization flag.
 */
package com.vmware.o11n.service.workflow.runtime;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

/**
 * Runs stored actions on the server.
 */
public interface IScriptModuleRuntimeService {
    StringRepresentation executeServerAction(ScriptModule sm, ScriptModuleContent smContent, String moduleName, IUserToken userToken,
            String actionName, StringRepresentation[] args, int timeoutInSec, boolean withAuthorization, IVSOFactory factory)
            throws DunesServerException;

    StringRepresentation executeServerActionPriviliged(ScriptModule sm, ScriptModuleContent smContent, String actionId, IUserToken userToken,
            StringRepresentation[] args, int timeoutInSec, boolean withAuthorization, IVSOFactory factory) throws DunesServerException;

    /**
     * The action and its content.
     */
    DunesObject[] getServerAction(String moduleName, String actionName) throws DunesServerException;

    /**
     * Looks the action up by id rather than by module and action name, and takes an IVSOFactory as
     * the run methods do.
     */
    DunesObject[] getAndRegisterServerAction(String actionId, IVSOFactory factory) throws DunesServerException;
}
