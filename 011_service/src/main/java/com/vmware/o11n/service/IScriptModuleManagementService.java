/*
 * Declares lookups of a stored action, by module and action name or by id, and a separate read of
 * its script content.
 */
package com.vmware.o11n.service;

import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.util.DunesServerException;

/**
 * Stored actions (script modules) and their scripts.
 */
public interface IScriptModuleManagementService {
    ScriptModule getScriptModule(String moduleName, String actionName) throws DunesServerException;

    ScriptModule getScriptModuleById(String id) throws DunesServerException;

    ScriptModuleContent getScriptModuleContent(ScriptModule module) throws DunesServerException;
}
