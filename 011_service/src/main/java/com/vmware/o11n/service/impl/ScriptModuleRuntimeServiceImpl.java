/*
 * Runs a stored script action on the server and loads actions by module and name or by id.
 * executeServerAction hands the action's script text to ServerActionHelper, labelled
 * module/action, and turns any exception into a DunesServerException (or NotAuthorizedException
 * for conversion authorization failures) whose message names the action. The two lookup methods
 * return a two-element array, the ScriptModule first and its content second, which a caller can
 * pass as sm and smContent to the execute methods; getAndRegisterServerAction also registers the
 * module with the given factory.
 */
package com.vmware.o11n.service.impl;

import ch.dunes.model.AlreadyRegisteredException;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.NotAuthorizedConvertionException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.scripting.server.util.ServerActionHelper;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.NotAuthorizedException;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.service.IScriptModuleManagementService;
import com.vmware.o11n.service.workflow.runtime.IScriptModuleRuntimeService;

import javax.management.MBeanException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * This service let you run and call registered action
 *
 */
@Service
public class ScriptModuleRuntimeServiceImpl implements IScriptModuleRuntimeService {
	private static final Logger log = LoggerFactory.getLogger(ScriptModuleRuntimeServiceImpl.class);
	
	
	/**
	 * Source of ScriptModule records and their content for both lookup methods.
	 */
	@Autowired
	private IScriptModuleManagementService scriptModuleManagementService;
	
	@Override
	public StringRepresentation executeServerAction(ScriptModule sm, ScriptModuleContent smContent, String moduleName, 
			IUserToken vcoUserToken, String actionName, StringRepresentation[] args, 
			int timeoutInSec, boolean withAuthorization, IVSOFactory factory) throws DunesServerException {		
		try {		
			// The last argument joins module and action with a slash, e.g. module "com.example"
			// and action "sum" give "com.example/sum". smContent must be non-null; a null here
			// raises NullPointerException, which the final catch reports as a
			// DunesServerException.
			return ServerActionHelper.executeServerAction(factory, vcoUserToken, sm, smContent.getScript(), args, timeoutInSec, withAuthorization, moduleName+"/"+actionName);
		} 
		catch (DunesServerException ex) { //to catch exceptions from execution and handle them	
			log.warn("Unable to execute action " + ex.getClass() + ": " + ex.getMessage());
			log.debug(ex.getMessage(), ex);
		
			throw new DunesServerException("Action '" + actionName + "' in module '" + moduleName + "' failed : " + ex.getMessage());
		} 
		catch (UnsupportedTypeException ex) {
			log.warn("Unable to execute action (Unsupported type)" + ex.getClass() + ": " + ex.getMessage());
			log.debug(ex.getMessage(), ex);
		
			throw new DunesServerException("Action '" + actionName + "' in module '" + moduleName + "' failed : Unsupported type (" + ex.getMessage() + ")");
		} 
		catch (ConvertorException ex) {
			log.warn("Unable to execute action (Convertor error)" + ex.getClass() + ": " + ex.getMessage());
			log.debug(ex.getMessage(), ex);
			Throwable cause = ex.getCause();
			// The authorization failure may be the exception itself or its direct cause; either
			// case becomes NotAuthorizedException instead of DunesServerException.
			if (ex instanceof NotAuthorizedConvertionException || (cause != null && cause instanceof NotAuthorizedConvertionException)){
				throw new NotAuthorizedException("Action '" + actionName + "' in module '" + moduleName + "' failed : Convertor error (" + ex.getMessage() + ")");
			}
			throw new DunesServerException("Action '" + actionName + "' in module '" + moduleName + "' failed : Convertor error (" + ex.getMessage() + ")");
		} 
		catch (MBeanException ex) { //to catch exceptions from scripting, to retrieve the right message from the inner exception
			// The wrapped target exception holds the script's own message; the MBeanException's
			// message is used only when no target is set.
			String errMsg = (ex.getTargetException() != null? ex.getTargetException().getMessage(): ex.getMessage());
			
			log.warn("Unable to execute action (MBeanException). Error message: " + errMsg, ex);
			
			// Unlike the other branches, this message joins module and action with a dot.
			throw new DunesServerException("Action '" + moduleName+"."+actionName + "' failed. Error message: " + errMsg);
		} 
		catch (Exception ex) { //fail safe
			log.warn("Unable to execute action " + ex.getClass() + ": " + ex.getMessage());
			log.debug(ex.getMessage(), ex);
		
			throw new DunesServerException("Action '" + actionName + "' in module '" + moduleName + "' failed : " + ex.getMessage());
		}
	}
	
	@Override
	public StringRepresentation executeServerActionPriviliged(ScriptModule sm, ScriptModuleContent smContent, String actionId, 
			IUserToken userToken, StringRepresentation[] args, int timeoutInSec, boolean withAuthorization, IVSOFactory factory) throws DunesServerException {		
		// Module name comes from the module's category and action name from the module itself;
		// execution then goes through executeServerAction with the same timeout and authorization
		// flag.
		return executeServerAction(sm, smContent, sm.getScriptModuleCategory().getName(), userToken, sm.getName(), args, timeoutInSec, withAuthorization, factory);
	}
	

	
	@Override
	@Transactional(readOnly=true)
	public DunesObject[] getServerAction(String moduleName, String actionName) throws DunesServerException {
		// A null module means no action of that name exists in that module; it is reported as an
		// exception, not a null return.
		ScriptModule sm = scriptModuleManagementService.getScriptModule(moduleName, actionName);
		if (sm == null) { //not found
			throw new DunesServerException("Action '" + actionName + "' not found in module '" + moduleName + "'");
		}
		
		ScriptModuleContent smContent = scriptModuleManagementService.getScriptModuleContent(sm);
		if (smContent == null) { //no content!
			throw new DunesServerException("action has no content");
		}
		
		// Callers read index 0 as the ScriptModule and index 1 as its content.
		return new DunesObject[] {sm, smContent};
	}
	
	@Override
	@Transactional(readOnly=true)
	public DunesObject[] getAndRegisterServerAction(String actionId, IVSOFactory factory) throws DunesServerException {
		ScriptModule sm = scriptModuleManagementService.getScriptModuleById(actionId);
		if (sm == null) { //not found
			throw new DunesServerException("Action '" + actionId + "' not found");
		}
		
		ScriptModuleContent smContent = scriptModuleManagementService.getScriptModuleContent(sm);
		if (smContent == null) { //no content!
			throw new DunesServerException("action has no content");
		}
		try {
			 // Registration with the factory happens inside the read-only transaction; an
			 // AlreadyRegisteredException is only logged at debug level, so repeated calls still
			 // return the pair.
			 sm.register(factory);
		} catch (AlreadyRegisteredException e) {
			//it was already registered from this JVM
			log.debug(e.getMessage(), e);
		}
		return new DunesObject[] {sm, smContent};
	}
}
