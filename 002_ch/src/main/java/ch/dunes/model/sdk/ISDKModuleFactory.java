/*
 * Declares the remotely callable contract for plugin (SDK) modules. It covers finding objects of a
 * type by module and type name, following relations between them, and invalidating a whole plugin
 * or one of its types. It also describes the available types with their attributes, relations,
 * events and images, and lists module information. Each method carries a VSOMethodId. The four
 * query-spec overloads reuse the same ids as their plain counterparts, so an id alone does not
 * identify one overload.
 */
package ch.dunes.model.sdk;

import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerMode;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.query.QuerySpec;

import com.vmware.o11n.security.annotations.AdminRestricted;

import java.rmi.RemoteException;
import java.util.List;

public interface ISDKModuleFactory {

    /**
     * Each lookup names a module and one of its types. Along with the remote and server failures,
     * it declares SDKNoSuchTypeException and SDKFinderException.
     */
    @VSOMethodId( "find" )
    @VSOAllowedServerMode
    public DunesQueryResult find(String moduleId, String typeName, ConvertorContext context)
      throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException;

    @VSOMethodId( "findForId" )
    @VSOAllowedServerMode
    public Object findForId(String moduleId, String typeName, ConvertorContext context)
      throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException;

    @VSOMethodId( "findRelation" )
    @VSOAllowedServerMode
    public List findRelation(String moduleId, String typeName, String relation, ConvertorContext context)
      throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException;

    /**
     * Returns an int rather than a boolean. Unlike the find methods, it takes no ConvertorContext.
     */
    @VSOMethodId( "hasChildrenInRelation" )
    @VSOAllowedServerMode
    public int hasChildrenInRelation(String moduleId, String typeName, String relation)
      throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException;

    /**
     * The invalidate methods return nothing. invalidateSDKPlugin covers a whole module, while
     * invalidateSDKObject narrows the call to one type within it.
     */
    @VSOMethodId( "invalidateSDKPlugin" )
    @VSOAllowedServerMode
    public void invalidateSDKPlugin(String moduleId)
      throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException;

    @VSOMethodId( "invalidateSDKObject" )
    @VSOAllowedServerMode
    public void invalidateSDKObject(String moduleId, String typeName)
      throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException;

    /**
     * getAvailableTypes, getAvailableTypesEx and getAllModuleInfo take no type, and they declare
     * only RemoteException and DunesServerException.
     */
    @VSOMethodId( "getAvailableTypes" )
    @VSOAllowedServerMode
    public String[] getAvailableTypes()
      throws RemoteException, DunesServerException;
    
    /**
     * Same listing as getAvailableTypes, with the filterViewableTypes flag added.
     */
    @VSOMethodId( "getAvailableTypesEx" )
    @VSOAllowedServerMode
    public String[] getAvailableTypesEx(boolean filterViewableTypes)
      throws RemoteException, DunesServerException;

    /**
     * The per-type description methods key on a single type string with no moduleId. They declare
     * SDKNoSuchTypeException but not SDKFinderException.
     */
    @VSOMethodId( "getAttributesForType" )
    @VSOAllowedServerMode
    public FinderAttribute[] getAttributesForType(String type)
            throws SDKNoSuchTypeException, RemoteException, DunesServerException;
    
    @VSOMethodId( "getRelationsForType" )
    @VSOAllowedServerMode
    public SDKTypeRelation[] getRelationsForType(String type)
            throws SDKNoSuchTypeException, RemoteException, DunesServerException;

    @VSOMethodId( "getEventsForType" )
    @VSOAllowedServerMode
    public FinderEvent[] getEventsForType(String type)
            throws SDKNoSuchTypeException, RemoteException, DunesServerException;

    @VSOMethodId( "getImageDataForType" )
    @VSOAllowedServerMode
    public byte[] getImageDataForType(String type)
            throws SDKNoSuchTypeException, RemoteException, DunesServerException;

    @VSOMethodId( "getAllModuleInfo" )
    @VSOAllowedServerMode
    public ModuleInfo[] getAllModuleInfo()
            throws RemoteException, DunesServerException;
    
    
    /**
     * The only method here whose VSOAllowedServerMode lists modes, SERVER and PLAYER. It is also
     * the only one marked AdminRestricted and the only one declaring
     * SDKModuleExecuteCommandException.
     */
    @VSOMethodId( "executePluginCommand" )
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
    @AdminRestricted
    public void executePluginCommand(String pluginName, String command)
            throws SDKModuleExecuteCommandException, RemoteException, DunesServerException;


    
    
    // variants with query spec
    @VSOMethodId( "find" )
    @VSOAllowedServerMode
    public DunesQueryResult find(String moduleId, String typeName, QuerySpec querySpec, ConvertorContext context)
      throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException;

    /**
     * The query-spec overloads insert a QuerySpec before the context (or, for
     * hasChildrenInRelation, as the last argument) and keep the method ids of the plain versions
     * above.
     */
    @VSOMethodId( "findForId" )
    @VSOAllowedServerMode
    public Object findForId(String moduleId, String typeName, QuerySpec querySpec, ConvertorContext context)
      throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException;

    @VSOMethodId( "findRelation" )
    @VSOAllowedServerMode
    public List findRelation(String moduleId, String typeName, String relation, QuerySpec querySpec, ConvertorContext context)
      throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException;

    @VSOMethodId( "hasChildrenInRelation" )
    @VSOAllowedServerMode
    public int hasChildrenInRelation(String moduleId, String typeName, String relation, QuerySpec querySpec)
      throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException;

    /**
     * Takes only a moduleId, so support is reported per module, not per type.
     */
    @VSOMethodId( "hasQuerySupport" )
    @VSOAllowedServerMode
    public boolean hasQuerySupport(String moduleId)
      throws SDKNoSuchTypeException, SDKFinderException, RemoteException, DunesServerException;


}
