// Stand-in for the plug-in host: no plug-in is installed here, so it knows SDK sessions but no inventory type.
package com.vmware.o11n.host;

import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKModuleExecuteCommandException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.sdk.SDKTypeRelation;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.vso.sdk.api.query.QuerySpec;

import com.vmware.o11n.service.sdk.IScriptingSDK;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NoPluginScriptingSDK implements IScriptingSDK {
    private final Set<String> sessions = ConcurrentHashMap.<String>newKeySet();

    public boolean hasActiveSession(String sessionId) {
        return sessions.contains(sessionId);
    }

    public void createSDKSession(String sessionId, Object userToken) {
        sessions.add(sessionId);
    }

    public void destroySDKSession(String sessionId) {
        sessions.remove(sessionId);
    }

    private static SDKNoSuchTypeException noType(String type) {
        return new SDKNoSuchTypeException("No plug-in provides type '" + type + "'");
    }

    public DunesQueryResult find(String sessionId, String type, String query, ConvertorContext context) throws SDKNoSuchTypeException {
        throw noType(type);
    }

    public DunesQueryResult find(String sessionId, String type, String query, QuerySpec qs, ConvertorContext context) throws SDKNoSuchTypeException {
        throw noType(type);
    }

    public Object findForId(String sessionId, String type, String id, ConvertorContext context) throws SDKNoSuchTypeException {
        throw noType(type);
    }

    public Object findForId(String sessionId, String type, String id, QuerySpec qs, ConvertorContext context) throws SDKNoSuchTypeException {
        throw noType(type);
    }

    public List<FinderResult> findRelation(String sessionId, String parentType, String parentId, String relation, ConvertorContext context)
            throws SDKNoSuchTypeException {
        throw noType(parentType);
    }

    public List<FinderResult> findRelation(String sessionId, String parentType, String parentId, String relation, QuerySpec qs,
            ConvertorContext context) throws SDKNoSuchTypeException {
        throw noType(parentType);
    }

    public int hasChildrenInRelation(String sessionId, String parentType, String parentId, String relation) throws SDKNoSuchTypeException {
        throw noType(parentType);
    }

    public int hasChildrenInRelation(String sessionId, String parentType, String parentId, String relation, QuerySpec qs)
            throws SDKNoSuchTypeException {
        throw noType(parentType);
    }

    public boolean hasQuerySupport(String sessionId, String moduleName) {
        return false;
    }

    public void invalidateSDKPlugin(String sessionId, String plugin) {
    }

    public void invalidateSDKObject(String sessionId, String type, String id) throws SDKNoSuchTypeException {
        throw noType(type);
    }

    public String[] getAvailableTypes() {
        return new String[0];
    }

    public String[] getAvailableTypes(boolean showHiddenTypes) {
        return new String[0];
    }

    public FinderAttribute[] getAttributesForType(String type) throws SDKNoSuchTypeException {
        throw noType(type);
    }

    public SDKTypeRelation[] getRelationsForType(String type) throws SDKNoSuchTypeException {
        throw noType(type);
    }

    public FinderEvent[] getEventsForType(String type) throws SDKNoSuchTypeException {
        throw noType(type);
    }

    public byte[] getImageDataForType(String type) throws SDKNoSuchTypeException {
        throw noType(type);
    }

    public ModuleInfo[] getAllModuleInfo() {
        return new ModuleInfo[0];
    }

    public void executePluginCommand(String sessionId, String moduleName, String cmd) throws SDKModuleExecuteCommandException {
        throw new SDKModuleExecuteCommandException("No plug-in '" + moduleName + "' installed");
    }
}
