/*
 * Contract for browsing the plug-in inventory: finding objects of a type by query or id, following
 * named relations from a parent object, checking for children, and reading type metadata such as
 * attributes, relations, events and image data. It also covers module information, query support
 * per module, invalidation for a plug-in or one object, running plug-in commands and closing SDK
 * sessions. Each lookup comes as a pair, one form taking a QuerySpec and one without.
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

import java.util.List;

/**
 * The plug-in inventory, for the user of the current security context.
 */
public interface ISdkModuleService {
    /**
     * The finder calls that return objects take a ConvertorContext; the child check and the
     * invalidation methods take none.
     */
    DunesQueryResult find(String type, String query, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException, DunesServerException;

    DunesQueryResult find(String type, String query, QuerySpec qs, ConvertorContext context)
            throws SDKNoSuchTypeException, SDKFinderException, DunesServerException;

    Object findForId(String type, String id, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException, DunesServerException;

    Object findForId(String type, String id, QuerySpec qs, ConvertorContext context) throws SDKNoSuchTypeException, SDKFinderException, DunesServerException;

    List<FinderResult> findRelation(String parentType, String parentId, String relation, ConvertorContext context)
            throws SDKNoSuchTypeException, SDKFinderException, DunesServerException;

    List<FinderResult> findRelation(String parentType, String parentId, String relation, QuerySpec qs, ConvertorContext context)
            throws SDKNoSuchTypeException, SDKFinderException, DunesServerException;

    /**
     * Answers with an int rather than a boolean.
     */
    int hasChildrenInRelation(String parentType, String parentId, String relation) throws SDKNoSuchTypeException, SDKFinderException, DunesServerException;

    int hasChildrenInRelation(String parentType, String parentId, String relation, QuerySpec qs)
            throws SDKNoSuchTypeException, SDKFinderException, DunesServerException;

    boolean hasQuerySupport(String moduleName) throws SDKNoSuchTypeException, SDKFinderException, DunesServerException;

    /**
     * Invalidation works at two scopes: a whole plug-in by name, or a single object by type and
     * id.
     */
    void invalidateSDKPlugin(String plugin) throws SDKNoSuchTypeException, SDKFinderException, DunesServerException;

    void invalidateSDKObject(String type, String id) throws SDKNoSuchTypeException, SDKFinderException, DunesServerException;

    String[] getAvailableTypes() throws DunesServerException;

    /**
     * Takes a flag for whether hidden types are listed; getAvailableTypes takes none.
     */
    String[] getAvailableTypesEx(boolean showHiddenTypes) throws DunesServerException;

    FinderAttribute[] getAttributesForType(String type) throws SDKNoSuchTypeException, DunesServerException;

    SDKTypeRelation[] getRelationsForType(String type) throws SDKNoSuchTypeException, DunesServerException;

    FinderEvent[] getEventsForType(String type) throws SDKNoSuchTypeException, DunesServerException;

    byte[] getImageDataForType(String type) throws SDKNoSuchTypeException, DunesServerException;

    ModuleInfo[] getAllModuleInfo() throws DunesServerException;

    /**
     * Declares SDKModuleExecuteCommandException instead of the type and finder exceptions of the
     * lookup methods.
     */
    void executePluginCommand(String moduleName, String cmd) throws SDKModuleExecuteCommandException, DunesServerException;

    void destroySDKSession(String sessionId) throws DunesServerException;
}
