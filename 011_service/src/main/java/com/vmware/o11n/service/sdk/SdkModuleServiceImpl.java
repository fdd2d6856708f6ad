/*
 * Service that passes SDK finder, relation, invalidation and plugin-command calls on to the
 * injected scripting SDK, tied to the caller's session. Calls that need a session take the session
 * id from the current security context. Before forwarding, they make sure the SDK has a session
 * under that id, creating one with the user's token if none is active. Type-metadata lookups,
 * module info and session destruction skip that step and are forwarded without any session id.
 */
package com.vmware.o11n.service.sdk;

import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKModuleExecuteCommandException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.sdk.SDKTypeRelation;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.query.QuerySpec;

import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.support.SecurityContextHolder;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SdkModuleServiceImpl implements ISdkModuleService {

    @Autowired
    private IScriptingSDK scriptingSDK;

    @Override
    public DunesQueryResult find(String type, String query, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
        // Every session-bound method, including this one, resolves and if needed creates the SDK
        // session before the call is forwarded; an exception from session creation stops the call.
        return scriptingSDK.find(getActiveUserSessionId(), type, query, context);
    }

    @Override
    public DunesQueryResult find(String type, String query, QuerySpec qs, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
        // The QuerySpec overloads match their plain counterparts apart from passing the spec on to
        // the SDK unchanged.
        return scriptingSDK.find(getActiveUserSessionId(), type, query, qs, context);
    }

    @Override
    public Object findForId(String type, String id, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
        return scriptingSDK.findForId(getActiveUserSessionId(), type, id, context);
    }

    @Override
    public Object findForId(String type, String id, QuerySpec qs, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
        return scriptingSDK.findForId(getActiveUserSessionId(), type, id, qs, context);
    }

    @Override
    public List<FinderResult> findRelation(String parentType, String parentId, String relation, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
        return scriptingSDK.findRelation(getActiveUserSessionId(), parentType, parentId, relation, context);
    }

    @Override
    public List<FinderResult> findRelation(String parentType, String parentId, String relation, QuerySpec qs, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
        return scriptingSDK.findRelation(getActiveUserSessionId(), parentType, parentId, relation, qs, context);
    }

    @Override
    public int hasChildrenInRelation(String parentType, String parentId, String relation) throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
        // Returns the SDK's int result as is.
        return scriptingSDK.hasChildrenInRelation(getActiveUserSessionId(), parentType, parentId, relation);
    }

    @Override
    public int hasChildrenInRelation(String parentType, String parentId, String relation, QuerySpec qs) throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
        return scriptingSDK.hasChildrenInRelation(getActiveUserSessionId(), parentType, parentId, relation, qs);
    }

    @Override
    public boolean hasQuerySupport(String moduleName) throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
        return scriptingSDK.hasQuerySupport(getActiveUserSessionId(), moduleName);
    }

    @Override
    public void invalidateSDKPlugin(String plugin) throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
        // The invalidation methods also go through session setup, so invalidating for a caller
        // without an active SDK session creates one first.
        scriptingSDK.invalidateSDKPlugin(getActiveUserSessionId(), plugin);
    }

    @Override
    public void invalidateSDKObject(String type, String id) throws SDKNoSuchTypeException, SDKFinderException, DunesServerException {
        scriptingSDK.invalidateSDKObject(getActiveUserSessionId(), type, id);
    }

    @Override
    public String[] getAvailableTypes() throws DunesServerException {
        // Type listing and the metadata lookups below take no session, so they need no security
        // context and never create an SDK session.
        return scriptingSDK.getAvailableTypes();
    }

    @Override
    public String[] getAvailableTypesEx(boolean showHiddenTypes) throws DunesServerException {
        // Maps onto the SDK's boolean overload of getAvailableTypes under a different method name.
        return scriptingSDK.getAvailableTypes(showHiddenTypes);
    }

    @Override
    public FinderAttribute[] getAttributesForType(String type) throws SDKNoSuchTypeException, DunesServerException {
        return scriptingSDK.getAttributesForType(type);
    }

    @Override
    public SDKTypeRelation[] getRelationsForType(String type) throws SDKNoSuchTypeException, DunesServerException {
        return scriptingSDK.getRelationsForType(type);
    }

    @Override
    public FinderEvent[] getEventsForType(String type) throws SDKNoSuchTypeException, DunesServerException {
        return scriptingSDK.getEventsForType(type);
    }

    @Override
    public byte[] getImageDataForType(String type) throws SDKNoSuchTypeException, DunesServerException {
        return scriptingSDK.getImageDataForType(type);
    }

    @Override
    public ModuleInfo[] getAllModuleInfo() throws DunesServerException {
        return scriptingSDK.getAllModuleInfo();
    }

    @Override
    public void executePluginCommand(String moduleName, String cmd) throws SDKModuleExecuteCommandException, DunesServerException {
        // The command runs under the caller's session, set up first like the finder calls.
        scriptingSDK.executePluginCommand(getActiveUserSessionId(), moduleName, cmd);
    }

    @Override
    public void destroySDKSession(String sessionId) throws DunesServerException {
        // Uses the given session id instead of the one in the security context and does not check
        // whether that session exists.
        scriptingSDK.destroySDKSession(sessionId);
    }

    private IVcoUserToken getVcoUserToken() {
        return SecurityContextHolder.currentSecurityConext().getUserToken();
    }

    private String getSessionId() {
        return SecurityContextHolder.currentSecurityConext().getSessionId();
    }

    /**
     * Session setup must run before the id is returned, so every forwarded call finds an SDK
     * session already present under this id.
     */
    private String getActiveUserSessionId() throws DunesServerException {
        String sessionId = getSessionId();
        createSdkSessionIfNeeded(sessionId);
        return sessionId;
    }

    private void createSdkSessionIfNeeded(String sessionId) throws DunesServerException {
        // Creates a session only when none is active for this id, so repeated calls in one session
        // reuse it; the token comes from the same security context as the id.
        if (!scriptingSDK.hasActiveSession(sessionId)) {
            scriptingSDK.createSDKSession(sessionId, getVcoUserToken().getToken());
        }
    }

}
